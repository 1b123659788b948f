import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

public class WmiQueryHandler {

	private static boolean securityInitialized = false;

	public <T extends Enum<T>> WbemcliUtil.WmiResult<T> queryWMI(String namespace, WbemcliUtil.WmiQuery<T> query) {
		boolean comInit = false;
		try {
			WinNT.HRESULT hres = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED);
			if (COMUtils.FAILED(hres)) {
				// COM already initialized on this thread in another mode: use it as it is
				if (hres.intValue() != WinError.RPC_E_CHANGED_MODE) {
					System.out.println("[WmiQueryHandler] CoInitializeEx failed: 0x" + Integer.toHexString(hres.intValue()));
					return null;
				}
			} else {
				comInit = true;
			}
			synchronized (WmiQueryHandler.class) {
				if (!securityInitialized) {
					hres = Ole32.INSTANCE.CoInitializeSecurity(null, -1, null, null, Ole32.RPC_C_AUTHN_LEVEL_DEFAULT,
							Ole32.RPC_C_IMP_LEVEL_IMPERSONATE, null, Ole32.EOAC_NONE, null);
					if (COMUtils.FAILED(hres) && hres.intValue() != WinError.RPC_E_TOO_LATE) {
						System.out.println("[WmiQueryHandler] CoInitializeSecurity failed: 0x" + Integer.toHexString(hres.intValue()));
						return null;
					}
					securityInitialized = true;
				}
			}
			query.setNameSpace(namespace);
			return query.execute();
		} catch (Exception e) {
			System.out.println("[WmiQueryHandler] query of " + namespace + " " + query.getWmiClassName() + " failed: " + e.getMessage());
			return null;
		} finally {
			if (comInit) {
				Ole32.INSTANCE.CoUninitialize();
			}
		}
	}

	public static <T extends Enum<T>> String getString(WbemcliUtil.WmiResult<T> result, T property, int index) {
		Object o = result.getValue(property, index);
		return o == null ? "" : o.toString();
	}

	public static <T extends Enum<T>> int getInt(WbemcliUtil.WmiResult<T> result, T property, int index) {
		Object o = result.getValue(property, index);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1 : 0;
		}
		try {
			// 64-bit CIM integers come as strings
			return o == null ? 0 : (int) Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static <T extends Enum<T>> boolean getBoolean(WbemcliUtil.WmiResult<T> result, T property, int index) {
		Object o = result.getValue(property, index);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0;
		}
		return o != null && Boolean.parseBoolean(o.toString().trim());
	}
}
