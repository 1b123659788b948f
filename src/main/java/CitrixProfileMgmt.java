/*
 * Reads Profile Management performance counters for each instance and returns them as text lines,
 * caching the result for ten seconds. A lazily created singleton handles each refresh under a
 * shared lock. It discovers instances, lazily creates an EgPerfInstrumentation helper, reads an
 * instances-by-counters value table, and formats one line per instance. The result is always a
 * list whose first element holds the lines and whose second element is an error list that this
 * code leaves empty. An empty discovery or an empty read still produces and caches the empty pair.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixProfileMgmt {

	/**
	 * This lock object serialises singleton creation and every refresh.
	 */
	public static String syncString = new String("CitrixProfileMgmt");
	
	private static CitrixProfileMgmt citrixProfileMgmtObj = null;
	
	private static String object = "Citrix Profile Management";

	/**
	 * Output columns follow this order, so each instance line carries 18 values, at indexes 0 to
	 * 17.
	 */
	private static String[] counters = { "Logon Duration",
			"Logon Bytes",
			"Logoff Duration",
			"Logoff Bytes",
			"Local Profile Setup Duration",
			"Delete Local Profile Duration",
			"Processed Logon Files – Under 1KB",
			"Processed Logoff Files – Under 1KB",
			"Processed Logon Files – 1KB to 10KB",
			"Processed Logoff Files – 1KB to 10KB",
			"Processed Logon Files – 10KB to 100KB",
			"Processed Logoff Files – 10KB to 100KB",
			"Processed Logon Files – 100KB to 1MB",
			"Processed Logoff Files – 100KB to 1MB",
			"Processed Logon Files – 1MB to 5MB",
			"Processed Logoff Files – 1MB to 5MB",
			"Processed Logon Files – Above 5MB",
			"Processed Logoff Files – Above 5MB"
	};
		
		
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private String[] instances = null;
	private double[][] values = null;
	
	/**
	 * Created on the first refresh that finds instances, then kept for later refreshes until
	 * stopTest discards it.
	 */
	private EgPerfInstrumentation egPerfUtil = null;
		
	private static long lastRunTime = 0;
	private static long cachePeriod = 10*1000;
	private static ArrayList lastResults = new ArrayList();	

	
	private CitrixProfileMgmt() {
	
	}
	public static CitrixProfileMgmt getInstance() {
		if(citrixProfileMgmtObj == null) {
			synchronized(syncString) {
				if(citrixProfileMgmtObj == null) {
					citrixProfileMgmtObj = new CitrixProfileMgmt();
				}
			}
		}
		return citrixProfileMgmtObj;
	}

	public ArrayList getCitrixProfileMgmtData()  {

		synchronized(syncString) { 
		
			if((System.currentTimeMillis()-lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
	
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();

			outputList.add(outList);
			outputList.add(errList);

			instances = EgPerfInstrumentation.discoverInstances(object);
			// With nothing discovered, the empty result is cached too, so the next discovery waits
			// for the ten-second period to pass.
			if (instances == null || instances.length == 0) {
				lastResults = outputList;			
				lastRunTime = System.currentTimeMillis();		
				return outputList;
			}
			if(egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}
			// Rows are taken to follow the order of instances, and each row must have at least 18
			// values for the loop below.
			values = egPerfUtil.getCounterValue(object,instances,counters);
			if (values == null || values.length == 0) {
				// A failed or empty read stops and drops the helper, so the next refresh builds a
				// fresh one instead of reusing it.
				stopTest();
				instances = null;
				lastResults = outputList;			
				lastRunTime = System.currentTimeMillis();		
				return outputList;
			}
			
			int instanceCount = instances.length;
			for(int i=0; i<instanceCount; i++){
				
				String outStr = instances[i] +"="+
						values[i][0] + "#" + values[i][1] + "#" +
						values[i][2] + "#" + values[i][3] + "#" +
						values[i][4] + "#" + values[i][5] + "#" +
						values[i][6] + "#" + values[i][7] + "#" +
						values[i][8] + "#" + values[i][9] + "#" +
						values[i][10] + "#" + values[i][11]+ "#" +
						values[i][12] + "#" + values[i][13]+ "#" +
						values[i][14] + "#" + values[i][15]+ "#" +
						values[i][16] + "#" + values[i][17];
				
				outList.add(outStr);
			}
			
			outputList.set(0,outList);
			
			lastResults = outputList;			
			lastRunTime = System.currentTimeMillis();		
			return outputList;
		}

	}
	
	/**
	 * Safe to call when no helper exists; the field always ends up null.
	 */
	private void stopTest() {
		if(egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String[] args) {
		CitrixProfileMgmt obj = CitrixProfileMgmt.getInstance();
		// The install directory comes from the argument or from the environment variable; a blank
		// value is ignored.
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
		ArrayList out = obj.getCitrixProfileMgmtData(); 
		System.out.println(out);
	}


}
