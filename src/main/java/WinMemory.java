import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * Singleton that reads seven counters of the Memory object, cached for 10 seconds across callers.
 */
public class WinMemory {

	public static String syncString = new String("WinMemory");

	private static WinMemory winMemoryObj = null;

	private static String object = "Memory";
	/**
	 * Counter order is the value order in the record "Memory=<v0>#...#<v6>".
	 */
	private static String[] counters = { "Free System Page Table Entries", "Page Reads/sec", "Page Writes/sec",
			"Pages Input/sec", "Pages Output/sec", "Pool Nonpaged Bytes", "Pool Paged Bytes" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private double[] values = null;

	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000; // 10 seconds
	private static ArrayList lastResults = new ArrayList();

	private WinMemory() {
	}

	public static WinMemory getInstance() {

		if (winMemoryObj == null) {
			// In case we want the condition "if(winMemoryObj==null)" to be
			// true, we need to make this call atomic. Atomicity is what
			// synchronized block does. Synchronize block is used to make
			// one-two check atomic.
			synchronized (syncString) {
				if (winMemoryObj == null) {
					winMemoryObj = new WinMemory();
				}
			}
		}

		return winMemoryObj;

	}

	/**
	 * Returns [outList, errList]; errList is never filled here.
	 */
	public ArrayList getWinMemoryData() {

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

			// gather counter values
			if (egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}

			values = egPerfUtil.getCounterValue(object, counters);

			// On a short or missing read, the instrumentation is stopped and discarded so the next
			// run builds a new one. The empty result is cached, so no retry happens for 10
			// seconds.
			if (values == null || values.length < counters.length) {
				stopTest();
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			String data = object + "=" + values[0] + "#" + values[1] + "#" + values[2] + "#" + values[3] + "#"
					+ values[4] + "#" + values[5] + "#" + values[6];
			outList.add(data);

			// add the good/info list to the complete list
			outputList.set(0, outList);

			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}

	/**
	 * Nulling the field is what makes getWinMemoryData create a fresh EgPerfInstrumentation.
	 */
	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String args[]) {

		WinMemory winmem = WinMemory.getInstance();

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

		ArrayList output = winmem.getWinMemoryData();
		System.out.println(output);
	}

}
