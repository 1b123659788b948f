/*
 * Enumerates the terminal-services sessions on the local server through WTS API calls and turns
 * each session into one delimited text record. getTSUsersInfo keeps only active sessions and
 * gathers protocol, user, domain, client IPv4 address and a display name. It falls back to
 * registry values when the API reports no usable protocol or address family, and runs a wmic
 * account query for the full name. getTSClientUserNames lists active and disconnected sessions.
 * Both read the session array before finally frees it, and free each returned query buffer once it
 * has been read.
 */
import com.egurkha.util.EgUtilities;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Hashtable;

public class ClientUserDetails {
	/**
	 * Maps "domain#~#user" keys to resolved display names. Being static, it is shared by every
	 * instance. An empty stored value does not count as a hit, so wmic runs again for that user.
	 */
	private static Hashtable userDisplayNameHash = new Hashtable();

    /**
     * Set at class load, so the first cache reset comes a day after the class loads, not a day
     * after the first call.
     */
    private static long lastUserDisplayCheckTime = System.currentTimeMillis();
    
    public ArrayList getTSUsersInfo(){
    	PointerByReference ppSessionInfo = new PointerByReference();
    	IntByReference pCount = new IntByReference();
    	Pointer pp = null;
    	
    	ArrayList outList = new ArrayList();
    	
    	String protocolType = "unknown";
    	String username = "";
    	String domain = "";
    	String clientAddr = "0.0.0.0";
    	
        try {
            // Reserved 0 and version 1 are the values WTSEnumerateSessions requires. On success
            // ppSessionInfo receives one native array, which the finally block frees.
            boolean rc = CustomWtsapi32.INSTANCE.WTSEnumerateSessions(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, 0, 1, ppSessionInfo, pCount);
            if (!rc) {
                return outList;
            }


            pp = ppSessionInfo.getValue();

            if (pp == null) {
                return outList;
            }

            int count = pCount.getValue();

            if (count <= 0) {
                System.out.println("[ClientUserDetails] getTSUsersInfo No sessions found");
                return outList;
            }

            // Overlays count consecutive WTS_SESSION_INFO structures on the native buffer. They
            // are read inside the try, before finally releases pp.
            CustomWtsapi32.WTS_SESSION_INFO sessions[] = (CustomWtsapi32.WTS_SESSION_INFO[]) (new CustomWtsapi32.WTS_SESSION_INFO(pp)).toArray(count);

            int len = sessions.length;

            for (int i = 0; i < len; i++) {
                int sessionId = sessions[i].sessionId;

                // only active sessions (WTSActive)
                if (sessions[i].state != Wtsapi32.WTS_CONNECTSTATE_CLASS.WTSActive) {
                    continue;
                }

                // Reset for each session so that a failed query never carries the previous
                // session's values into this record.
                protocolType = "unknown";
                username = "";
                domain = "";
                clientAddr = "0.0.0.0";
                Pointer ppBuffer = null;

                // These references are reused by the protocol, user and domain queries. Each
                // successful call overwrites the pointer, which is freed before the next query.
                PointerByReference tmpByRef = new PointerByReference();
                IntByReference bytesRef = new IntByReference();
                int protocol = -1;
                // 16 = WTSClientProtocolType
                rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSClientProtocolType, tmpByRef, bytesRef);

                if (rc) {
                    ppBuffer = tmpByRef.getValue();
                    if (ppBuffer != null) {
                        protocol = ppBuffer.getInt(0);
                    }

                    // Codes 0, 1 and 2 map to console, ica and rdp. Any other code, a null buffer
                    // (protocol stays -1) or a failed call leaves "unknown".
                    if (protocol == 0) {
                        protocolType = "console";
                    } else if (protocol == 1) {
                        protocolType = "ica";
                    } else if (protocol == 2) {
                        protocolType = "rdp";
                    } else {
                        protocolType = "unknown";
                    }
                    
                    if (ppBuffer != null) {
                        CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer);
                    }

                }
                
                // When the API gave no known protocol, a per-session key in the 64-bit registry
                // view is tried, e.g. session 3 reads ...\SessionData\3. A non-empty value is
                // lowercased ("ABC" becomes "abc"). A missing key, an empty value or a read error
                // keeps "unknown".
                if (protocolType.equalsIgnoreCase("unknown")) {
                	String regPathStr = "SOFTWARE\\Vmware, inc.\\VMware VDM\\SessionData\\" + sessionId;
                	String regKeyStr = "ViewClient_Protocol";
                	
                	try {
                		if(Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, regPathStr, WinNT.KEY_WOW64_64KEY)){
                			String tempProtocolType = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, regPathStr, regKeyStr, WinNT.KEY_WOW64_64KEY);
                			if(tempProtocolType == null || tempProtocolType.length() == 0){
                				protocolType = "unknown";
                			}else{
                				if (tempProtocolType != null && tempProtocolType.length() > 0) {
                					protocolType = tempProtocolType.toLowerCase();
                				}
                			}
                		}else{
                			protocolType = "unknown";
                		}
                	}catch (Exception ce1) {
                		protocolType = "unknown";
                	}
                }

                // 5 = WTSUserName
            	rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSUserName, tmpByRef, bytesRef);
                // A failed query leaves username as the empty string set at the top of the loop;
                // the domain query below behaves the same way.
                if (rc) {
                    ppBuffer = tmpByRef.getValue();
                    if (ppBuffer != null) {
                    	username = ppBuffer.getWideString(0);

                        CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer);
                    }

                }

                // 7 = WTSDomainName
            	rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSDomainName, tmpByRef, bytesRef);
                if (rc) {
                    ppBuffer = tmpByRef.getValue();
                    if (ppBuffer != null) {
                    	domain = ppBuffer.getWideString(0);

                    	CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer);
                    }

                }
                
            	PointerByReference ppBuffer2 = new PointerByReference();
                IntByReference bytesRef2 = new IntByReference();
            	
                // 23 = WTSClientInfo
                rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSClientInfo, ppBuffer2, bytesRef2);

                if (rc) {
                    Pointer ppBuffer3 = ppBuffer2.getValue();
                    if (ppBuffer3 != null) {
						CustomWtsapi32.WTSCLIENT wtsclient = new CustomWtsapi32.WTSCLIENT(ppBuffer3);
						
						// 2 = AF_INET
						if (wtsclient.ClientAddressFamily.longValue() == 2L) {
							WinDef.USHORT[] bytes = wtsclient.ClientAddress;
							clientAddr = bytes[0].shortValue() + "." + bytes[1].shortValue() + "." + bytes[2].shortValue() + "." + bytes[3].shortValue();
						// 0 = AF_UNSPEC, look up the Citrix session address instead
						}else if (wtsclient.ClientAddressFamily.longValue() == 0L) {
                            String regPathStr = "SOFTWARE\\Citrix\\ICA\\Session\\" + sessionId + "\\Connection" ;
                            String regKeyStr = "ClientAddress";
                            try {
                            	String tempAddress = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, regPathStr, regKeyStr);
                            	if(tempAddress == null || tempAddress.length() == 0){
                            		tempAddress = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, regPathStr, regKeyStr, WinNT.KEY_WOW64_64KEY);
                            		if(tempAddress == null || tempAddress.length() == 0){
                            			clientAddr = "0.0.0.0";
                            		}else{
                            			clientAddr = tempAddress;
                            		}
                            	}else{
                            		clientAddr = tempAddress;
                            	}
							} catch (Exception ce) {
								clientAddr = "0.0.0.0";
							}
                        }

						if (ppBuffer3 != null) {
							CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer3);
						}
					}
                }
                
                // Starts as the login name and is replaced only by a non-empty cached value or a
                // non-empty full name from wmic.
                String displayName = username;
                String namesStr = domain + "#~#" + username;
                String checkResult = (String)userDisplayNameHash.get(namesStr);
                if(checkResult != null && checkResult.length() > 0){
                	displayName = checkResult;
                }else{
                	// Quotes and backslashes in both names are escaped before being placed in the
                	// WQL literal, e.g. O'Brien is sent as O\'Brien.
                	String cmdLine = "wmic useraccount where \"name='" + escapeWqlString(username) + "' and domain='" + escapeWqlString(domain) + "'\" get fullname";
                	ArrayList subList = EgUtilities.createInstance().getExecOutputLines(cmdLine);
            		// Element 0 of the returned list is read as the command's output lines. Fewer
            		// than two elements leaves displayName as the username.
            		if(subList != null && subList.size() >= 2){
            			ArrayList out = (ArrayList)subList.get(0);
           				if(out != null){
           					// Blank lines are dropped and the rest are trimmed. Entry 0 is then
           					// the column heading wmic prints and entry 1 is the full name, so an
           					// account without a full name keeps the username.
           					ArrayList resultsList = new ArrayList();
        					for(int k=0; k<out.size(); k++){
        						String check = (String)out.get(k);
        						if(check == null || check.trim().length() == 0){
        							continue;
        						}
        						resultsList.add(check.trim());
        					}
        					
        					if(resultsList != null && resultsList.size() >= 2){
        						String checkStr = (String)resultsList.get(1);
        						if(checkStr != null && checkStr.trim().length() > 0){
        							displayName = checkStr.trim();
        						}else{
        							displayName = username;
        						}
        					}
            			}
            		}
                }
                // Stored even when it equals the username, so later calls skip wmic for this user
                // unless the stored value is empty.
                userDisplayNameHash.put(namesStr, displayName);
	            
	            // clear the display name cache once every 24 hours
	            long currentTime = System.currentTimeMillis();
	            // This check runs after the put, so a reset here also drops the entry just stored.
	            if ((currentTime - lastUserDisplayCheckTime) >= 86400000L) {
	                userDisplayNameHash = new Hashtable();
	                lastUserDisplayCheckTime = currentTime;
	            }

                outList.add("ProtocolType=" + protocolType + "#*#" + "DomainName=" + domain + "#*#" + "UserName=" + username + "#*#" + "IpAddress=" + clientAddr + "#*#" + displayName);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // Also runs after the early returns inside the try, so the session array is released
            // on every path that got one.
            CustomWtsapi32.INSTANCE.WTSFreeMemory(pp);
        }
        
        return outList;
    }
    
    /**
     * Prefixes each backslash, single quote and double quote with a backslash, e.g. a\b'c becomes
     * a\\b\'c. A null value is returned unchanged.
     */
    private static String escapeWqlString(String value) {
        if (value == null) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Returns one string per session, e.g. "2;RDP-Tcp#0;CORP\alice" for an active session and
     * "3;-;CORP\bob" for a disconnected one. Sessions in any other state are skipped. No protocol,
     * address or display-name lookup is done here.
     */
    public ArrayList getTSClientUserNames() {
        PointerByReference ppSessionInfo = new PointerByReference();
        IntByReference pCount = new IntByReference();
        Pointer pp = null;

        ArrayList clientList = new ArrayList();

        try {
            boolean rc = CustomWtsapi32.INSTANCE.WTSEnumerateSessions(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, 0, 1, ppSessionInfo, pCount);
            if (!rc) {
                return clientList;
            }

            pp = ppSessionInfo.getValue();

            if (pp == null) {
                return clientList;
            }

            int count = pCount.getValue();

            if (count <= 0) {
                System.out.println("[ClientUserDetails] getTSClientUserNames No sessions found");
                return clientList;
            }

            CustomWtsapi32.WTS_SESSION_INFO[] sessions = (CustomWtsapi32.WTS_SESSION_INFO[]) (new CustomWtsapi32.WTS_SESSION_INFO(pp)).toArray(count);

            int len = sessions.length;

            for (int i = 0; i < len; i++) {
            	String userName = null;
                String domainName = null;
                int sessionId = sessions[i].sessionId;
                String infoStr = null;
                // get user name (5 = WTSUserName)
                Pointer ppBuffer = null;
                // These references serve both queries. A failed query leaves the name null, and
                // the formatting below treats a null name as absent.
                PointerByReference phPtr = new PointerByReference();
                IntByReference pBytesByRef = new IntByReference();
                rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSUserName, phPtr, pBytesByRef);
                if (rc) {
                    ppBuffer = phPtr.getValue();
                    if (ppBuffer != null) {
                        userName = ppBuffer.getWideString(0);
                        // free Memory
                        CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer);
                    }

                }
                // get domain name (7 = WTSDomainName)
                rc = CustomWtsapi32.INSTANCE.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId, Wtsapi32.WTS_INFO_CLASS.WTSDomainName, phPtr, pBytesByRef);
                if (rc) {
                    ppBuffer = phPtr.getValue();
                    if (ppBuffer != null) {
                        domainName = ppBuffer.getWideString(0);
                        // free Memory
                        CustomWtsapi32.INSTANCE.WTSFreeMemory(ppBuffer);

                    }
                }
                
                // format data to string
                String realName = "";
                // CORP and alice give CORP\alice, no domain gives alice, and a domain with no user
                // gives CORP\. With neither, the name is empty, but an active or disconnected
                // session still produces a record.
                if (userName != null && userName.length() > 0) {
                	realName = userName;
                }

                if (domainName != null && domainName.length() > 0) {
                	realName = domainName + "\\" + realName;
                }

                // 0 = WTSActive, 4 = WTSDisconnected
                if (sessions[i].state == Wtsapi32.WTS_CONNECTSTATE_CLASS.WTSActive) {
                	infoStr = sessionId + ";" + sessions[i].pWinStationName + ";" + realName;
                } else if (sessions[i].state == Wtsapi32.WTS_CONNECTSTATE_CLASS.WTSDisconnected) {
                	infoStr = sessionId + ";" + "-" + ";" + realName;
				}
                
                if(infoStr == null){
                	continue;
                }
                
                clientList.add(infoStr);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            CustomWtsapi32.INSTANCE.WTSFreeMemory(pp);
        }
        
        return clientList;
    }
    
    public static void main(String[] args) {
		ClientUserDetails obj = new ClientUserDetails();
		System.out.println("getTSUsersInfo " +obj.getTSUsersInfo());
		System.out.println("getTSClientUserNames " +obj.getTSClientUserNames());
	}
}
