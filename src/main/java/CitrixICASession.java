/*
 * Collects per-session ICA performance counter readings and returns them as text lines, with
 * results cached for ten seconds across the process. A single shared instance is created lazily,
 * and its constructor binds one CPdh helper to the "ICA Session" object and the 30 counter names.
 * Each data call takes the shared lock and either returns the cached lists or does a full refresh:
 * it discovers instances, prepares the query handle and counter paths, reads one row of values per
 * instance, and formats each row. The result is always a two-element list: output lines first,
 * then an error list that this code never fills.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixICASession {

	/**
	 * Built with new String, so this lock object is distinct from the interned literal;
	 * getInstance and the data method both lock on it.
	 */
	public static String syncString = new String("CitrixICASession");
	
	private static volatile CitrixICASession citrixICASessionObj = null;
	
	private static String object = "ICA Session";
	
	/**
	 * The order here fixes the column order of each output line: the first value after '=' is the
	 * first counter, and so on up to index 29.
	 */
	private static String[] counters = {"Latency - Session Average",
		"Latency - Session Deviation",
		"Input Audio Bandwidth",
		"Output Audio Bandwidth",
		"Input COM Bandwidth",
		"Output COM Bandwidth",
		"Input Drive Bandwidth",
		"Output Drive Bandwidth",
		"Input Printer Bandwidth",
		"Output Printer Bandwidth",
		"Input Session Bandwidth",
		"Output Session Bandwidth",
		"Input Session Compression",
		"Output Session Compression",
		"Input SpeedScreen Data Channel Bandwidth",
		"Output SpeedScreen Data Channel Bandwidth",
		"Input SpeedScreen Multimedia Acceleration Bandwidth",
		"Output SpeedScreen Multimedia Acceleration Bandwidth",
		"Input HDX MediaStream for Flash Data Bandwidth",
		"Output HDX MediaStream for Flash Data Bandwidth",
		"Input USB Bandwidth",
		"Output USB Bandwidth",
		"Latency - Last Recorded",
		"Input Session Line Speed",
		"Output Session Line Speed",
		"Input ThinWire Bandwidth",
		"Output ThinWire Bandwidth",
		"Input Seamless Bandwidth",
		"Output Seamless Bandwidth",
		"Resource Shares"

	};

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private String[] instances = null;
	private double[][] values = null;
	
	private CPdh pdh = null;
	
	/**
	 * The cache fields are static, so every caller of the singleton shares one cached result and
	 * one timestamp.
	 */
	private static long lastRunTime = 0;
	private static long cachePeriod = 10*1000;
	private static ArrayList lastResults = new ArrayList();	
	
	private CitrixICASession() {
		pdh = new CPdh();
		pdh.setObject(object);
		pdh.setCounters(counters);
	}
	public static CitrixICASession getInstance() {
		// Double-checked creation: the volatile field lets callers skip the lock once the instance
		// exists, and the second check inside the lock stops two racing threads from each building
		// a CPdh.
		if(citrixICASessionObj == null) {
			synchronized(syncString) {
				if(citrixICASessionObj == null) {
					citrixICASessionObj = new CitrixICASession();
				}
			}
		}
		return citrixICASessionObj;
	}

	public ArrayList getCitrixICASessionData()  {

		synchronized(syncString) { 
		
			// Cache example: with lastRunTime at 1000 ms, a call at 9000 ms gives 8000 < 10000 and
			// returns the same list object as before, without querying counters.
			if((System.currentTimeMillis()-lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
	
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();

			outputList.add(outList);
			outputList.add(errList);
			// Instances are discovered again on every refresh, so sessions that start or end
			// between refreshes appear or drop out.
			instances = CPdh.discoverInstances(object);
			
			if(instances != null) {
				// The query handle must be valid before counter paths are built, so it is
				// initialised here when needed.
				if(!pdh.isValidPdhQueryHandle()) {
					pdh.InitializePdh();
				}
				
				// Counters are added again only when building paths for these instances reports
				// true, and the sleep flag is set to match that result.
				if(pdh.getCounterPathWithInstances(instances)){
					pdh.setSleep(true);
					pdh.addCounters() ;
				} else {
					pdh.setSleep(false);
				}
				
				// Rows are taken to line up with the instances array by index, and each row must
				// hold at least 30 values, or the formatting below throws.
				values = pdh.getCounterValuesForInstance();
				
				int instanceCount = instances.length;
				for(int i=0; i<instanceCount; i++){

					// Each line has the form instance=v0#v1#...#v29, with the values in the
					// counter order above.
					String outStr = instances[i] +"="+
						values[i][0] + "#" + values[i][1] + "#" +
						values[i][2] + "#" + values[i][3] + "#" +
						values[i][4] + "#" + values[i][5] + "#" +
						values[i][6] + "#" + values[i][7] + "#" +
						values[i][8] + "#" + values[i][9] + "#" +
						values[i][10] + "#" + values[i][11]+ "#" +
						values[i][12] + "#" + values[i][13]+ "#" +
						values[i][14] + "#" + values[i][15]+ "#" +
						values[i][16] + "#" + values[i][17]+ "#" +
						values[i][18] + "#" + values[i][19]+ "#" +
						values[i][20] + "#" + values[i][21]+ "#" +
						values[i][22] + "#" + values[i][23]+ "#" +
						values[i][24] + "#" + values[i][25]+ "#" +
						values[i][26] + "#" + values[i][27]+ "#" +
						values[i][28] + "#" + values[i][29];

					outList.add(outStr);
				}
				
				outputList.set(0,outList);
			} else {
				// With no instances, the counter and query handles are closed, and the two empty
				// lists are still cached and returned.
				pdh.closeCounterHandles();
				pdh.closeQueryHandle();
			}
			
			lastResults = outputList;
			
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}

	}

	public static void main(String[] args) {
		CitrixICASession obj = CitrixICASession.getInstance();
		// The install directory comes from the first argument, or else from the
		// EGVMAGENT_INSTALL_DIR variable; a blank variable or any exception while reading it
		// leaves the directory unset.
		if(args.length==0) {
			try {
				String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if(installDir!=null && installDir.trim().length()>0) {
					EgInstallInfo.setInstallDir(installDir);
				} 
			} catch(Exception ee) {
				// ignore
			}
		} else {
			EgInstallInfo.setInstallDir(args[0]);
		}
		ArrayList out = obj.getCitrixICASessionData(); 
		System.out.println(out);
	}


}
