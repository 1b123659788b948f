/*
 * Queries three WMI classes in the Root\Citrix\HDX namespace through JNA and turns the rows into
 * semicolon-separated text lines. getClientEnum lists connected clients and joins each one, by
 * session id, with the session details that getSessionInfo gathers into a table. getDiskplayMode
 * reports, for each session, whether the thinwire channel is active. Each public method starts
 * with a two-line header, returns what it has collected even if a query fails (the exception is
 * printed), and creates a fresh WmiQueryHandler, which the shared field then holds.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class CitrixSessionsInfo {

	/**
	 * Keys are decimal strings of the numeric product id, because the lookup below converts the
	 * int with productID+"".
	 */
	private static Hashtable productIdNameHash = new Hashtable();
	static {
		productIdNameHash.put("0","Unknown");
		productIdNameHash.put("1","Windows");
		productIdNameHash.put("3","Console");
		productIdNameHash.put("4","Text Terminals");
		productIdNameHash.put("7","MVGA Terminals");
		productIdNameHash.put("8","Java");
		productIdNameHash.put("10","EPOC");
		productIdNameHash.put("11","OS/2");
		productIdNameHash.put("14","DOS 32");
		productIdNameHash.put("81","UNIX/LINUX");
		productIdNameHash.put("82","MAC");
		productIdNameHash.put("83","iPhone");
		productIdNameHash.put("84","Android");
		productIdNameHash.put("85","Blackberry");
		productIdNameHash.put("86","Windows Metro");
		productIdNameHash.put("87","Windows Mobile");
		productIdNameHash.put("88","Blackberry Playbook");
		productIdNameHash.put("100","OEM");
		productIdNameHash.put("257","HTML5");
		productIdNameHash.put("261","Java");
		productIdNameHash.put("7945","Windows CE");
		productIdNameHash.put("32768","Terminal Client");
		productIdNameHash.put("32940","Windows CE - Wyse");
		productIdNameHash.put("32993","Thin OS - Wyse");
	
	}
	/**
	 * With JNA's WmiQuery, each constant's name is the WMI property read, so renaming a constant
	 * changes the query.
	 */
	private enum Citrix_Client_Enum {
		Address,
		Name,
		Version,
		HardwareID,
		ProductID,
		SessionID;
	}
	
	private enum Citrix_Sessions {
		SessionID,
		SessionKey,
		StationName,
		EncryptionLevel,
		IsHDXProtocolUDP;
	}
	
	private enum Citrix_VirtualChannel_Thinwire_Enum {
		SessionID,
		SessionKey,
		isActive,
		isPresent;
	}
	
	
	/**
	 * The query objects are final and reused across calls; only the handler is replaced each time.
	 */
	private final WbemcliUtil.WmiQuery<Citrix_Client_Enum> ClientEnumQuery = new WbemcliUtil.WmiQuery<Citrix_Client_Enum>(
			"Citrix_Client_Enum",
			Citrix_Client_Enum.class);
	
	private final WbemcliUtil.WmiQuery<Citrix_Sessions> CitrixSessionQuery = new WbemcliUtil.WmiQuery<Citrix_Sessions>(
			"Citrix_Sessions",
			Citrix_Sessions.class);
	
	private final WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum> ThinwireEnumQuery = new WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum>(
			"Citrix_VirtualChannel_Thinwire_Enum",
			Citrix_VirtualChannel_Thinwire_Enum.class);

	/**
	 * Reassigned by every query method, so after getClientEnum calls getSessionInfo it holds the
	 * handler created there.
	 */
	private WmiQueryHandler wmiQueryHandler;
	
	public CitrixSessionsInfo() {
		
	}
	/**
	 * Each client line is
	 * sessionId;address;name;version;hardwareId;product;sessionKey;station;encryptionLevel;udp,
	 * with "-" in the last four fields when no matching session details exist.
	 */
	public ArrayList getClientEnum() {
		wmiQueryHandler = new WmiQueryHandler();
		ArrayList output = new ArrayList();
		output.add("Session Info");
		output.add("------------");
		try {
			WbemcliUtil.WmiResult<Citrix_Client_Enum>  result = 
					wmiQueryHandler.queryWMI("Root\\Citrix\\HDX", ClientEnumQuery);

			if(result == null) {
				return output;
			}

			int outCnt = result.getResultCount();
			if(outCnt==0) {
				return output;
			}
			// Session details are fetched once, before the loop, and looked up by the session id
			// string for each client row.
			Hashtable citType = getSessionInfo();
			if (citType == null)
				citType = new Hashtable();
			
			for (int i = 0; i < outCnt; i++) {
				String address = wmiQueryHandler.getString(result,Citrix_Client_Enum.Address,i);
				String name = wmiQueryHandler.getString(result,Citrix_Client_Enum.Name,i);
				String version = wmiQueryHandler.getString(result,Citrix_Client_Enum.Version,i);
				String hardwareID = wmiQueryHandler.getString(result,Citrix_Client_Enum.HardwareID,i);
				int productID = wmiQueryHandler.getInt(result,Citrix_Client_Enum.ProductID,i);
				int sessionId = wmiQueryHandler.getInt(result,Citrix_Client_Enum.SessionID,i);
				
				// Blank strings become "-", but a null value stays null and is printed as the text
				// "null" in the line.
				if (address != null && address.trim().length() == 0)
					address = "-";
				if (name != null && name.trim().length() == 0)
					name = "-";
				if (version != null && version.trim().length() == 0)
					version = "-";
				if (hardwareID != null && hardwareID.trim().length() == 0)
					hardwareID = "-";
				// Example: product id 82 maps to "MAC", while an id that is not in the table, such
				// as 5, falls back to "Unknown".
				String productIdStr = (String)productIdNameHash.get(productID+"");

				if (productIdStr == null || productIdStr.trim().length() == 0)
					productIdStr = "Unknown";
				
				String str = "";
				ArrayList arList = (ArrayList)citType.get(sessionId+"");
				// Fewer than four stored fields is treated like no match, which avoids an index
				// error on the gets below.
				if(arList == null || arList.size() < 4) {
					str = sessionId + ";" + address +";"+ name + ";" +
					version + ";" + hardwareID + ";" + productIdStr + 
					";" + "-" + ";" + "-" + ";" + "-" + ";" + "-";
				} else {
					
					String citSessKey = (String)(arList.get(0));
					String citStatName = (String)(arList.get(1));
					
					Integer citEncLevelInt = (Integer)(arList.get(2));
					Boolean citUdpBool = (Boolean)(arList.get(3));
					
					int citEncLevel = 0;
					if (citEncLevelInt != null)
						citEncLevel = citEncLevelInt.intValue();
					
					boolean citUdp = false;
					if (citUdpBool != null)
						citUdp = citUdpBool.booleanValue();
					
					str = sessionId + ";" + address +";"+ name + ";" +
						version + ";" + hardwareID + ";" + productIdStr + 
						";" + citSessKey + ";" + citStatName + ";" + citEncLevel + ";" +
						citUdp;
				}
				
				output.add(str);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Builds a map from session id string to a four-item list: session key, station name, Integer
	 * encryption level and Boolean UDP flag. getClientEnum reads the items in that order. An empty
	 * map is returned when the query fails or finds no rows.
	 */
	private Hashtable getSessionInfo() {
		Hashtable output = new Hashtable ();
		wmiQueryHandler = new WmiQueryHandler();
		try {
			WbemcliUtil.WmiResult<Citrix_Sessions>  result = 
					wmiQueryHandler.queryWMI("Root\\Citrix\\HDX", CitrixSessionQuery);

			if(result == null) {
				return output;
			}

			int outCnt = result.getResultCount();
			if(outCnt==0) {
				return output;
			}
			
			for (int i = 0; i < outCnt; i++) {
				int sessionId = wmiQueryHandler.getInt(result,Citrix_Sessions.SessionID,i);
				String sessionKey = wmiQueryHandler.getString(result,Citrix_Sessions.SessionKey,i);
				String statName = wmiQueryHandler.getString(result,Citrix_Sessions.StationName,i);
				int encLevel = wmiQueryHandler.getInt(result,Citrix_Sessions.EncryptionLevel,i);
				boolean isUdpBool = wmiQueryHandler.getBoolean(result,Citrix_Sessions.IsHDXProtocolUDP,i);
				ArrayList arList = new ArrayList();
				arList.add(sessionKey);
				arList.add(statName);
				arList.add(new Integer(encLevel));
				arList.add(new Boolean (isUdpBool));
				// If two rows share a session id, the later row replaces the earlier one.
				output.put(sessionId+"",arList);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;

	}	

	/**
	 * Each line is sessionId;sessionKey;mode;-, where mode is "Thinwire" or "-".
	 */
	public	ArrayList getDiskplayMode() {
		wmiQueryHandler = new WmiQueryHandler();
		ArrayList output = new ArrayList();
		output.add("Display Mode");
		output.add("------------");
		try {
			WbemcliUtil.WmiResult<Citrix_VirtualChannel_Thinwire_Enum>  result = 
					wmiQueryHandler.queryWMI("Root\\Citrix\\HDX", ThinwireEnumQuery);

			if(result == null) {
				return output;
			}

			int outCnt = result.getResultCount();
			if(outCnt==0) {
				return output;
			}
			for (int i = 0; i < outCnt; i++) {
				int sessionId = wmiQueryHandler.getInt(result,Citrix_VirtualChannel_Thinwire_Enum.SessionID,i);				
				String sessionKey = wmiQueryHandler.getString(result,Citrix_VirtualChannel_Thinwire_Enum.SessionKey,i);
				String isActive = wmiQueryHandler.getString(result,Citrix_VirtualChannel_Thinwire_Enum.isActive,i);
				boolean isPresent = wmiQueryHandler.getBoolean(result,Citrix_VirtualChannel_Thinwire_Enum.isPresent,i);				
				
				String str = sessionId + ";" + sessionKey;
				
				// Both conditions must hold: the isActive string equals "Active" (ignoring case)
				// and isPresent is true; a null isActive counts as inactive.
				if (isActive != null && isActive.equalsIgnoreCase("Active") && isPresent) {
					str += ";" + "Thinwire" + ";" + "-";
				} else {
					str += ";" + "-" + ";" + "-";
				}
				
				output.add(str);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	/**
	 * Prints both reports; each one comes from its own live WMI query.
	 */
	public static void main(String[] args) {
		CitrixSessionsInfo obj = new CitrixSessionsInfo();
		System.out.println("ClientEuem " + obj.getClientEnum());
		System.out.println("DisplayMode " + obj.getDiskplayMode());		
	
	}


}
