/*
 * Lists Windows services with a WMI query on the Win32_Service class in the ROOT\CIMV2 namespace.
 * Each result row becomes a "displayName;state;startMode;processId;pathName" string. The enum
 * names the properties to fetch, the WmiQuery pairs them with the class, and WmiQueryHandler runs
 * the query and reads each value by type. A null or empty result, or an exception (whose stack
 * trace is printed), yields whatever list was built so far.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;

public class WindowsServicesInfo {

	/**
	 * WbemcliUtil uses these constant names as the WMI property names, so they must match
	 * Win32_Service's properties.
	 */
	private static enum Win32_Service {
		DISPLAYNAME, STATE, STARTMODE, PROCESSID, PATHNAME
	};

	private final WbemcliUtil.WmiQuery<Win32_Service> Win32ServiceQuery = new WbemcliUtil.WmiQuery<Win32_Service>(
			"Win32_Service", Win32_Service.class);

	private WmiQueryHandler wmiQueryHandler;

	public ArrayList getWindowsServices() {
		// A new handler is made on every call.
		wmiQueryHandler = new WmiQueryHandler();
		ArrayList serviceList = new ArrayList();
		try {
			WbemcliUtil.WmiResult<Win32_Service> serviceResults = wmiQueryHandler.queryWMI("ROOT\\CIMV2",
					Win32ServiceQuery);
			if (serviceResults == null) {
				return serviceList;
			}

			int c = serviceResults.getResultCount();

			if (c == 0) {
				return serviceList;
			}

			for (int j = 0; j < c; j++) {
				String name, state, startMode, pathName;
				int pid;

				name = WmiQueryHandler.getString(serviceResults, Win32_Service.DISPLAYNAME, j);
				state = WmiQueryHandler.getString(serviceResults, Win32_Service.STATE, j);
				startMode = WmiQueryHandler.getString(serviceResults, Win32_Service.STARTMODE, j);
				// Read as an int, unlike the other fields, which are read as strings.
				pid = WmiQueryHandler.getInt(serviceResults, Win32_Service.PROCESSID, j);
				pathName = WmiQueryHandler.getString(serviceResults, Win32_Service.PATHNAME, j);

				String data = name + ";" + state + ";" + startMode + ";" + pid + ";" + pathName;
				serviceList.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return serviceList;
	}

	public static void main(String args[]) {
		WindowsServicesInfo wmi = new WindowsServicesInfo();
		wmi.getWindowsServices();
	}

}
