/*
 * Reads Windows "Network Interface" counters for each interface and returns one
 * "instance=v0#...#v6" record per interface, keeping the result for ten seconds. getInstance gives
 * the single shared object. getWinNetworkTrafficData runs under the syncString lock and
 * rediscovers interfaces at a random interval of one half to twice fifteen minutes, set by
 * getNextPeriod and getRandom. It then asks an EgPerfInstrumentation, created only when needed,
 * for seven values per interface. If no values come back, it stops that helper and clears the
 * interface list, so the next uncached call builds a new helper and discovers again.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class WinNetworkTraffic {

	public static String syncString = new String("WinNetworkTraffic");

	private static WinNetworkTraffic winNetworkTrafficObj = null;

	private static String object = "Network Interface";
	private static String[] counters = { "Bytes Received/sec", "Bytes Sent/sec", "Bytes Total/sec", "Current Bandwidth",
			"Output Queue Length", "Packets Outbound Errors", "Packets Received Errors" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * Static, so the discovered interfaces carry over between calls until the next rediscovery.
	 */
	private static String[] instances = null;
	private double[][] values = null;

	private EgPerfInstrumentation egPerfUtil = null;

	/**
	 * -1 forces discovery on the first call.
	 */
	private static long nextDiscoverTime = -1;
	private static long reDiscoverTime = 15 * 60 * 1000; // in milliseconds
	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000; // 10 seconds
	private static ArrayList lastResults = new ArrayList();

	private WinNetworkTraffic() {
	}

	public static WinNetworkTraffic getInstance() {

		if (winNetworkTrafficObj == null) {
			// In case we want the condition "if(winNetworkTrafficObj==null)" to
			// be true, we need to make this call atomic. Atomicity is what
			// synchronized block does. Synchronize block is used to make
			// one-two check atomic.
			synchronized (syncString) {
				if (winNetworkTrafficObj == null) {
					winNetworkTrafficObj = new WinNetworkTraffic();
				}
			}
		}

		return winNetworkTrafficObj;

	}

	public ArrayList getWinNetworkTrafficData() {

		int len;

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

			// discover instances of network interfaces
			long currentTime = System.currentTimeMillis();
			// Discovery runs on the first call, after a failed read cleared instances, or when the
			// scheduled time is reached.
			if ((nextDiscoverTime < 0) || (instances == null) || (currentTime >= nextDiscoverTime)) {
				instances = EgPerfInstrumentation.discoverInstances(object);
				// next discover
				nextDiscoverTime = currentTime + getNextPeriod(reDiscoverTime);
			}

			// This empty result is cached too. A null discovery result is retried on the next
			// uncached call; an empty array is retried only once nextDiscoverTime passes.
			if (instances == null || instances.length == 0) {
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList; // no information to return
			}

			// gather counter values
			if (egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}

			values = egPerfUtil.getCounterValue(object, instances, counters);
			// Stopping the helper and clearing instances makes the next uncached call start with
			// fresh discovery and a new helper.
			if (values == null || values.length == 0) {
				stopTest();
				instances = null;
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}

			len = instances.length;
			for (int i = 0; i < len; i++) {
				// Rows match instances by position, with seven columns in the order of counters.
				String data = instances[i] + "=" + values[i][0] + "#" + values[i][1] + "#" + values[i][2] + "#"
						+ values[i][3] + "#" + values[i][4] + "#" + values[i][5] + "#" + values[i][6];
				outList.add(data);
			}

			// add the good/info list to the complete list
			outputList.set(0, outList);

			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}

	public static double getRandom() {
		// Takes the millisecond part of the clock, scaled into 0.0 to 0.999, with a floor of 0.1.
		// Example: a time ending in 047 gives 0.047, which is raised to 0.1; a time ending in 735
		// gives 0.735.
		double rand = (System.currentTimeMillis() % 1000) * 0.001;
		if (rand < 0.1) {
			rand = 0.1;
		}
		return rand;
	}

	public static long getNextPeriod(long time) {

		double forwardMultiplier = 2.0;
		double backMultiplier = 0.5;

		double maxPeriod = time * forwardMultiplier; // max time gap
		double minPeriod = time * backMultiplier; // min time gap

		// Example with 900,000 ms: min 450,000, max 1,800,000; a random value of 0.735 gives
		// 450,000 + 0.735 × 1,350,000 = 1,442,250 ms. The 0.1 floor keeps the result at 585,000 ms
		// or more.
		double nextTime = minPeriod + (getRandom() * (maxPeriod - minPeriod));

		return (long) nextTime;
	}

	/**
	 * The helper is dropped after stopping, so the next read creates a new one.
	 */
	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String args[]) {

		WinNetworkTraffic winnet = WinNetworkTraffic.getInstance();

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

		ArrayList output = winnet.getWinNetworkTrafficData();
		System.out.println(output);
	}
}
