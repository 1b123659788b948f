/*
 * Reads Windows host metrics through JNA bindings to psapi, kernel32 and advapi32: total physical
 * memory in MB, size and usage for each fixed drive, a list of processes with their owner and
 * image path, and process instance names in the style Windows performance counters use. Each
 * method works on its own, opens the native handles it needs, and closes its process snapshot in a
 * finally block. Exceptions are printed, and the method returns whatever it has gathered so far,
 * or an empty result or zero. main calls all four and prints them for a quick check on a live
 * host.
 */
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class EgJNAUtilities {

    /**
     * Divisor from bytes to megabytes, 1,048,576.
     */
    public static final double bytesToMB = 1024.0 *1024.0;

    public double getTotalMemory() {

        double totalMemory = 0;
        try {

            // PhysicalTotal is a page count, so it is multiplied by PageSize; for example
            // 4,194,304 pages × 4096 bytes / 1,048,576 gives 16384 MB.
            final Psapi.PERFORMANCE_INFORMATION performanceInformation = new Psapi.PERFORMANCE_INFORMATION();
            Psapi.INSTANCE.GetPerformanceInfo(performanceInformation, performanceInformation.size());
            long  pagesize = performanceInformation.PageSize.longValue();
            totalMemory = (performanceInformation.PhysicalTotal.longValue()* pagesize/bytesToMB);

        } catch(Exception ex) {

            ex.printStackTrace();
        }

        return totalMemory;
    }

    public ArrayList getDiskSpace() {

        ArrayList diskSpace = new ArrayList();
        try {

            // Each entry is a drive root such as "C:\\".
            ArrayList drives = (ArrayList)Kernel32Util.getLogicalDriveStrings();

            if(drives == null || drives.size() == 0) {

                return diskSpace;
            }
	
            double totalSize = 0;
            double freespaceSize = 0;
            double usedSize = 0;
            double usedDisk = 0;

            int driveSize = drives.size();
            for(int i = 0; i < driveSize; i++) {

                totalSize = 0;
                freespaceSize = 0;
                usedSize = 0;
                usedDisk = 0;

                String drive = (String)drives.get(i);
                // only fixed drives (drive type 3)
                if(drive == null || Kernel32.INSTANCE.GetDriveType(drive) != WinBase.DRIVE_FIXED) {

                    continue;
                }

                WinNT.LARGE_INTEGER.ByReference lpFreeBytesAvailable = new WinNT.LARGE_INTEGER.ByReference();
                WinNT.LARGE_INTEGER.ByReference lpTotalNumberOfBytes = new WinNT.LARGE_INTEGER.ByReference();
                WinNT.LARGE_INTEGER.ByReference lpTotalNumberOfFreeBytes = new WinNT.LARGE_INTEGER.ByReference();
                // Of the free values, the drive-wide total free bytes are used, not the bytes
                // available to the caller's quota.
                Kernel32.INSTANCE.GetDiskFreeSpaceEx(drive, lpFreeBytesAvailable, lpTotalNumberOfBytes, lpTotalNumberOfFreeBytes);
                totalSize = lpTotalNumberOfBytes.getValue();
                freespaceSize = lpTotalNumberOfFreeBytes.getValue();
                // Keeps used space at zero rather than negative if free exceeds total.
                if(totalSize >= freespaceSize) {

                    usedSize = totalSize - freespaceSize;

                }

                if(totalSize > 0 && usedSize > 0) {

                    usedDisk = (usedSize/totalSize)* 100;
                    
                }

                double ftotalDiskSpace = (totalSize/bytesToMB) ;
                double fUsedSpace =(usedSize/bytesToMB) ;
                double fFreeSpace = (freespaceSize/bytesToMB) ;
                if(usedDisk >= 100) usedDisk = 100;
                
                // Drops the trailing backslash, so "C:\\" becomes "C:".
                int pindex = drive.lastIndexOf("\\");
                if( pindex > 0 ) {

                    drive = drive.substring(0, pindex);
                }
                // No separator follows the drive, so a C: entry looks like
                // "C:102400.0:25600.0:76800.0:75.0", giving total, free, used in MB and percent
                // used.
                diskSpace.add(drive + "" + ftotalDiskSpace + ":" + fFreeSpace + ":" + fUsedSpace + ":" + usedDisk);
            }

        } catch(Exception ex) {

            ex.printStackTrace();
        }

        return diskSpace;

    }

    /**
     * Walks a process snapshot and adds "owner;pid;path" for each process whose handle and token
     * can be opened; a process failing either step is left out.
     */
    public ArrayList getProcesses() {

        ArrayList arr = new ArrayList();
        Tlhelp32.PROCESSENTRY32.ByReference entry  = new Tlhelp32.PROCESSENTRY32.ByReference();
        WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
        try {
                                
        if(Kernel32.INSTANCE.Process32First(snapshot, entry)) {
         
            while(true) {

                // Limited-information access is the least access that still allows the token and
                // image-name queries below.
                WinNT.HANDLE processHandle = Kernel32.INSTANCE.OpenProcess (
                        WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, entry
                        .th32ProcessID.intValue());
                if (processHandle != null) {
                    // TOKEN_QUERY
                    int dwDesiredAccess =  WinNT.TOKEN_QUERY;
                    WinNT.HANDLEByReference tokenHandleByRef = new WinNT.HANDLEByReference();
                    if (!Advapi32.INSTANCE.OpenProcessToken(processHandle, dwDesiredAccess, tokenHandleByRef)) {
                    
                        Kernel32.INSTANCE.CloseHandle(processHandle);
                    }
                    else{
                        Advapi32Util.Account account  = new Advapi32Util.Account();
                        try {
                            // If lookup fails, the empty Account keeps null name and domain, so
                            // the owner is "".
                            account = Advapi32Util.getTokenAccount(tokenHandleByRef.getValue());
                        } catch (Exception e) {
                            // owner not found: the process is listed without one
                        }
                        String name = account.name;
                        String domainName = account.domain;
                        String owner = "";
                        if(name != null && name.length() > 0){
                            owner = name;
                        }
                        if(domainName != null && domainName.length() > 0){
                            owner = domainName + "\\" + owner;
                        }	
                        if (tokenHandleByRef.getValue() != null) {
                            Kernel32.INSTANCE.CloseHandle(tokenHandleByRef.getValue());
                        }
   
                        char[] buffer = new char[1024];
                        // len goes in as the buffer size, 1024 chars, and comes back as the number
                        // of characters written, which bounds the String below.
                        IntByReference len = new IntByReference(buffer.length);
                        if (!Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, buffer, len)){
                            // image path not available, fall back to the executable name
                            arr.add(owner + ";" + entry.th32ProcessID.intValue() + ";" + new String(entry.szExeFile).trim());
                        } else {
                            String imagePath =new String(buffer, 0, len.getValue());
                            arr.add(owner + ";" + entry.th32ProcessID.intValue() + ";" + imagePath);
                        }
                        Kernel32.INSTANCE.CloseHandle(processHandle);
                    }
                }
        
                
                // A false return ends the walk, both when the last process has been read and when
                // the call fails.
                if(Kernel32.INSTANCE.Process32Next(snapshot, entry)) {

                    continue;

                } else {

                    break;

                }
            }
        }

        } catch (Exception ee) {

            ee.printStackTrace();

		} finally {
			Kernel32.INSTANCE.CloseHandle(snapshot);
		}

        return arr;
    }
	/**
	 * Lists each process's executable name from a snapshot, renames "[System Process]" to "Idle",
	 * and appends "_Total" after the walk, even when the walk throws.
	 */
	private ArrayList getProcessesInstances() {
				
		ArrayList arr = new ArrayList();
		Tlhelp32.PROCESSENTRY32.ByReference entry  = new Tlhelp32.PROCESSENTRY32.ByReference();
		WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
		try {

			String exeName  = null;
				
			if(Kernel32.INSTANCE.Process32First(snapshot, entry)) {
				
				while(true) {

					// szExeFile is a fixed char array padded with NULs; trim removes them, since
					// it strips every char up to ' '.
					exeName  = new String(entry.szExeFile);
					if(exeName != null && exeName.trim().length() > 0) {

						String instance = exeName.trim();
						if( instance.equalsIgnoreCase("[System Process]")) {

							instance = "Idle";

						}

						arr.add(instance);

					}
					

					if(Kernel32.INSTANCE.Process32Next(snapshot, entry)) {

						continue;


					} else {

						break;

					}
				}
			}

		} catch (Exception ee) {

			ee.printStackTrace();

		} finally {

			Kernel32.INSTANCE.CloseHandle(snapshot);

		}

		arr.add("_Total");

		return arr;
	}

	/**
	 * Turns the instance list into unique names: ".exe" is cut off and repeats get "#n". Three
	 * svchost.exe entries become "svchost", "svchost#1" and "svchost#2".
	 */
	public String[] getWinProcesseInstances(){
		
		ArrayList arr = getProcessesInstances();
		int maxCount = 0;
		if(arr != null) {

			maxCount = arr.size();
		}

		if(maxCount == 0) {

			return null;
		}
		
		Vector instancesList = new Vector();
		String instance = null;
		for (int i = 0; i < maxCount; i ++) {

			instance  = (String)arr.get(i);
			// The search ignores case, and pIndex must be above zero, so a name that starts with
			// ".exe" is kept whole.
			int pIndex = instance.toLowerCase().indexOf(".exe");
			if(pIndex > 0) {

				instance = instance.substring(0,pIndex);

			}
			int index = 0;
			String instanceToCheck = instance + "#";
			for(int j=0; j < instancesList.size(); j++){
				String knownInstance = (String)instancesList.get(j);
				// Counts earlier names equal to the base ignoring case, or starting with base +
				// "#" with case; for the third svchost, "svchost" and "svchost#1" both match,
				// giving index 2.
				if (knownInstance.equalsIgnoreCase(instance) || knownInstance.startsWith(instanceToCheck)){
					index++;
				}
			}
			if(index > 0){
				instance = instance + "#" + index;
			}
			
			instancesList.addElement(instance);
		}


		if(instancesList == null || instancesList.size() == 0) {

			return null;
		}
		
        int instanceCount = instancesList.size();
        String[] instances = null;
		
		if(instanceCount != 0) {
                instances = new String[instanceCount];
                for(int i = 0; i < instanceCount; i++) {
                    try {
                        instance = (String)instancesList.get(i);
                        // A null or empty name leaves its array slot null, so the array keeps the
                        // list's length and order.
                        if(instance == null || instance.length() == 0) continue;
                        instances[i] = instance;
                    } catch (Exception sInfo) {
                        
                    }

                }
        }
        return instances;
	}

    public static void main(String[] args) {

        EgJNAUtilities egjna = new EgJNAUtilities();

        System.out.println("TotalMemory " + egjna.getTotalMemory());

        System.out.println("DiskSpace " + egjna.getDiskSpace());
        
        System.out.println("Processes " + egjna.getProcesses());

        System.out.println("Processes Instances " + Arrays.asList(egjna.getWinProcesseInstances()));
    }
}
