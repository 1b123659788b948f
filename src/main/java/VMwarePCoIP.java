/*
 * Collects per-session PCoIP performance counters for five counter groups (general, audio,
 * imaging, network and USB) and returns them as text records. getInstance lazily builds the one
 * shared object, and that object holds a separate CPdh helper for each group. getVMwarePCoIPData
 * runs under the syncString lock. It either returns the result of a run made less than ten seconds
 * ago, or goes through each group in turn: it discovers the group's instances, prepares that
 * group's query, reads the values and appends one "object##instance=v0#v1..." line per instance.
 * The returned list has two elements: the records, then an error list that this method never
 * fills.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class VMwarePCoIP {

	/**
	 * The lock guards both singleton creation and every collection, so only one collection runs at
	 * a time. Built with new String, so it is a separate object from the interned literal of the
	 * same text.
	 */
	public static String syncString = new String("VMwarePCoIP");

	private static VMwarePCoIP vmwarePCoIPObj = null;

	private static String object1 = "PCoIP Session General Statistics";
	private static String object2 = "PCoIP Session Audio Statistics";
	private static String object3 = "PCoIP Session Imaging Statistics";
	private static String object4 = "PCoIP Session Network Statistics";
	private static String object5 = "PCoIP Session USB Statistics";
	/**
	 * Each record reads exactly as many value columns as the matching array has entries (2, 2, 4,
	 * 5 and 2). Adding or removing a counter here needs the matching string building below changed
	 * too.
	 */
	private static String[] counters1 = { "Bytes Received", "Bytes Sent" };
	private static String[] counters2 = { "Audio Bytes Received", "Audio Bytes Sent" };
	private static String[] counters3 = { "Imaging Bytes Received", "Imaging Bytes Sent",
			"Imaging Decoder Capability kbit/sec", "Imaging Encoded Frames/Sec" };
	private static String[] counters4 = { "Round Trip Latency ms", "RX BW kbit/sec", "RX Packet Loss %",
			"TX BW kbit/sec", "TX Packet Loss %" };
	private static String[] counters5 = { "USB Bytes Received", "USB Bytes Sent" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * Each group has its own CPdh, so each keeps its own query and counter handles from one call
	 * to the next.
	 */
	private CPdh pdh1 = null;
	private CPdh pdh2 = null;
	private CPdh pdh3 = null;
	private CPdh pdh4 = null;
	private CPdh pdh5 = null;

	private double[][] values1 = null;
	private double[][] values2 = null;
	private double[][] values3 = null;
	private double[][] values4 = null;
	private double[][] values5 = null;
	private String[] instances1 = null;
	private String[] instances2 = null;
	private String[] instances3 = null;
	private String[] instances4 = null;
	private String[] instances5 = null;

	/**
	 * These are static, so every caller shares the cache. A lastRunTime of 0 makes the first call
	 * always miss it.
	 */
	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000; // 10 seconds
	private static ArrayList lastResults = new ArrayList();
	/**
	 * Passed to setSleepTime only when the counter paths resolve.
	 */
	private static long sleepTime = 100;

	private VMwarePCoIP() {
		pdh1 = new CPdh();
		pdh2 = new CPdh();
		pdh3 = new CPdh();
		pdh4 = new CPdh();
		pdh5 = new CPdh();
	}

	public static VMwarePCoIP getInstance() {

		// The second null check inside the lock stops two threads that both saw null from each
		// creating an object.
		if (vmwarePCoIPObj == null) {
			synchronized (syncString) {
				if (vmwarePCoIPObj == null) {
					vmwarePCoIPObj = new VMwarePCoIP();
				}
			}
		}

		return vmwarePCoIPObj;

	}

	public ArrayList getVMwarePCoIPData() {

		synchronized (syncString) {

			long currTime = System.currentTimeMillis();
			long diffTime = currTime - lastRunTime;
			// Example: a run ends at 1,000,000 ms and the next call comes at 1,008,000 ms; 8,000
			// is under 10,000, so the same list object is returned again, not a copy.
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

			// object1
			// discover instances of counters
			instances1 = CPdh.discoverInstances(object1);
			// The query is set up only while sessions exist; with none, the handles are closed so
			// nothing stays open between sessions.
			if (instances1 != null && instances1.length > 0) {
				pdh1.setObject(object1);
				pdh1.setCounters(counters1);
				boolean pathResult;
				// An existing valid query handle is reused; initialization happens only when there
				// is none.
				if (pdh1.isValidPdhQueryHandle() == false) {
					pdh1.InitializePdh();
				}

				// When the instance paths resolve, sampling sleeps for sleepTime and the counters
				// are added before reading; otherwise values are read with sleep turned off.
				pathResult = pdh1.getCounterPathWithInstances(instances1);
				// set performance data settings
				if (pathResult == true) {
					pdh1.setSleep(true);
					pdh1.setSleepTime(sleepTime);
					pdh1.addCounters();
				} else {
					pdh1.setSleep(false);
				}

				values1 = pdh1.getCounterValuesForInstance();

				if (values1 != null && values1.length > 0) {
					// Rows of values1 are matched to instances by position, and columns follow the
					// order of counters1. Example: instance "S1" with 1200.0 and 800.0 gives
					// "PCoIP Session General Statistics##S1=1200.0#800.0".
					int len = instances1.length;
					for (int j = 0; j < len; j++) {
						String data1 = object1 + "##" + instances1[j] + "=" + values1[j][0] + "#" + values1[j][1];
						outList.add(data1);
					}
				}

			} else {
				// Closing the counter handles comes before closing the query handle that owns
				// them.
				pdh1.closeCounterHandles();
				pdh1.closeQueryHandle();
			}

			// object2
			// discover instances of counters
			instances2 = CPdh.discoverInstances(object2);
			if (instances2 != null && instances2.length > 0) {
				pdh2.setObject(object2);
				pdh2.setCounters(counters2);
				boolean pathResult;
				if (pdh2.isValidPdhQueryHandle() == false) {
					pdh2.InitializePdh();
				}

				pathResult = pdh2.getCounterPathWithInstances(instances2);
				// set performance data settings
				if (pathResult == true) {
					pdh2.setSleep(true);
					pdh2.setSleepTime(sleepTime);
					pdh2.addCounters();
				} else {
					pdh2.setSleep(false);
				}

				values2 = pdh2.getCounterValuesForInstance();

				if (values2 != null && values2.length > 0) {
					int len = instances2.length;
					for (int j = 0; j < len; j++) {
						String data2 = object2 + "##" + instances2[j] + "=" + values2[j][0] + "#" + values2[j][1];
						outList.add(data2);
					}
				}

			} else {
				pdh2.closeCounterHandles();
				pdh2.closeQueryHandle();
			}

			// object3
			// discover instances of counters
			instances3 = CPdh.discoverInstances(object3);
			if (instances3 != null && instances3.length > 0) {
				pdh3.setObject(object3);
				pdh3.setCounters(counters3);
				boolean pathResult;
				if (pdh3.isValidPdhQueryHandle() == false) {
					pdh3.InitializePdh();
				}

				pathResult = pdh3.getCounterPathWithInstances(instances3);
				// set performance data settings
				if (pathResult == true) {
					pdh3.setSleep(true);
					pdh3.setSleepTime(sleepTime);
					pdh3.addCounters();
				} else {
					pdh3.setSleep(false);
				}

				values3 = pdh3.getCounterValuesForInstance();

				if (values3 != null && values3.length > 0) {
					int len = instances3.length;
					for (int j = 0; j < len; j++) {
						// Imaging records carry four columns, in the order of counters3.
						String data3 = object3 + "##" + instances3[j] + "=" + values3[j][0] + "#" + values3[j][1] + "#"
								+ values3[j][2] + "#" + values3[j][3];
						outList.add(data3);
					}
				}

			} else {
				pdh3.closeCounterHandles();
				pdh3.closeQueryHandle();
			}

			// object4
			// discover instances of counters
			instances4 = CPdh.discoverInstances(object4);
			if (instances4 != null && instances4.length > 0) {
				pdh4.setObject(object4);
				pdh4.setCounters(counters4);
				boolean pathResult;
				if (pdh4.isValidPdhQueryHandle() == false) {
					pdh4.InitializePdh();
				}

				pathResult = pdh4.getCounterPathWithInstances(instances4);
				// set performance data settings
				if (pathResult == true) {
					pdh4.setSleep(true);
					pdh4.setSleepTime(sleepTime);
					pdh4.addCounters();
				} else {
					pdh4.setSleep(false);
				}

				values4 = pdh4.getCounterValuesForInstance();

				if (values4 != null && values4.length > 0) {
					int len = instances4.length;
					for (int j = 0; j < len; j++) {
						// Network records carry five columns: latency, receive bandwidth, receive
						// loss, transmit bandwidth and transmit loss.
						String data4 = object4 + "##" + instances4[j] + "=" + values4[j][0] + "#" + values4[j][1] + "#"
								+ values4[j][2] + "#" + values4[j][3] + "#" + values4[j][4];
						outList.add(data4);
					}
				}

			} else {
				pdh4.closeCounterHandles();
				pdh4.closeQueryHandle();
			}

			// object5
			// discover instances of counters
			instances5 = CPdh.discoverInstances(object5);
			if (instances5 != null && instances5.length > 0) {
				pdh5.setObject(object5);
				pdh5.setCounters(counters5);
				boolean pathResult;
				if (pdh5.isValidPdhQueryHandle() == false) {
					pdh5.InitializePdh();
				}

				pathResult = pdh5.getCounterPathWithInstances(instances5);
				// set performance data settings
				if (pathResult == true) {
					pdh5.setSleep(true);
					pdh5.setSleepTime(sleepTime);
					pdh5.addCounters();
				} else {
					pdh5.setSleep(false);
				}

				values5 = pdh5.getCounterValuesForInstance();

				if (values5 != null && values5.length > 0) {
					int len = instances5.length;
					for (int j = 0; j < len; j++) {
						String data5 = object5 + "##" + instances5[j] + "=" + values5[j][0] + "#" + values5[j][1];
						outList.add(data5);
					}
				}

			} else {
				pdh5.closeCounterHandles();
				pdh5.closeQueryHandle();
			}

			// add the good/info list to the complete list
			outputList.set(0, outList);

			// The time is stamped after collection finishes, so the ten-second window counts from
			// the end of this run.
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}

	public static void main(String args[]) {

		VMwarePCoIP vmware = VMwarePCoIP.getInstance();

		// With no arguments, the install directory comes from EGVMAGENT_INSTALL_DIR, and only when
		// that value is non-blank. Otherwise the first argument is used. Then one collection is
		// printed.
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

		ArrayList output = vmware.getVMwarePCoIPData();
		System.out.println(output);
	}

}
