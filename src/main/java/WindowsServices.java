import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * Singleton returning Win32_Service entries via WindowsServicesInfo, cached for 10 seconds across
 * callers.
 */
public class WindowsServices {

	public static String syncString = new String("WindowsServices");

	private static WindowsServices windowsServicesObj = null;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000; // 10 seconds
	private static ArrayList lastResults = new ArrayList();

	private WindowsServices() {
	}

	public static WindowsServices getInstance() {

		if (windowsServicesObj == null) {
			// In case we want the condition
			// "if(windowsServicesObj==null)" to be
			// true, we need to make this call atomic. Atomicity is what
			// synchronized block does. Synchronize block is used to make
			// one-two check atomic.
			synchronized (syncString) {
				if (windowsServicesObj == null) {
					windowsServicesObj = new WindowsServices();
				}
			}
		}

		return windowsServicesObj;

	}

	/**
	 * Returns [services, errList], each service as "name;state;startMode;pid;pathName"; errList is
	 * never filled here.
	 */
	public ArrayList getWindowsServicesData() {

		synchronized (syncString) {

			long currTime = System.currentTimeMillis();
			long diffTime = currTime - lastRunTime;
			if (diffTime < cachePeriod && lastResults != null) {
				return lastResults;
			}

			// outputList has 2 sublists: the 1st holds the good/info records,
			// the 2nd holds the error records.
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			ArrayList serviceList = (new WindowsServicesInfo()).getWindowsServices();
			// With no services, slot 0 keeps the empty outList, so callers still find a list
			// there.
			if (serviceList != null && serviceList.size() > 0) {
				// add the good/info list to the complete list
				outputList.set(0, serviceList);
			}

			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}

	public static void main(String args[]) {

		WindowsServices winService = WindowsServices.getInstance();

		if (args.length == 0) {
			try {
				String envValue = System.getenv("EGVMAGENT_INSTALL_DIR");
				if (envValue != null && envValue.trim().length() > 0) {
					EgInstallInfo.setInstallDir(envValue);
				}
			} catch (Exception e) {
			}
		} else {
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList output = winService.getWindowsServicesData();
		System.out.println(output);
	}

}
