/*
 * Reads the PhysicalDisk counters named in counters for every discovered disk instance and returns
 * a two-element list: result lines first, then an error list. A lazily created singleton does all
 * its work under a lock on the shared syncString and reuses the last result for cachePeriod.
 * Instances are rediscovered after a randomised interval around reDiscoverTime, computed by
 * getNextPeriod. When no counter values come back, the perf helper is stopped and rediscovery is
 * forced.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class DiskActivity {
	public static String syncString = new String("DiskActivity");
	private static DiskActivity diskActivityObj = null;

	private static String object = "PhysicalDisk";
	private static String[] counters = {"% Idle Time", "% Disk Read Time", "% Disk Write Time", "Avg. Disk sec/Read", 
		"Avg. Disk sec/Write", "Avg. Disk Queue Length", "Current Disk Queue Length", "Disk Reads/sec", 
		"Disk Read Bytes/sec", "Disk Writes/sec", "Disk Write Bytes/sec", "Avg. Disk Bytes/Read", 
		"Avg. Disk Bytes/Write", "Split IO/Sec"};

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private static String[] instances = null;
	
    private double[][] values = null;
    private EgPerfInstrumentation egPerfUtil = null;
    
    private static long nextDiscoverTime = -1;
    private static long reDiscoverTime = 15*60*1000;
    
    private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();

	private DiskActivity(){
	}

	public static DiskActivity getInstance() {
		if (diskActivityObj == null) {
			synchronized (syncString) {
				if (diskActivityObj == null) {
					diskActivityObj = new DiskActivity();
				}
			}
		}

		return diskActivityObj;
	}

	public ArrayList getDiskActivityData() {
		String line = null;

		synchronized(syncString){
			// Calls within 10 s of the previous run return the same lastResults object, so all
			// callers share one list.
			if((System.currentTimeMillis() - lastRunTime) < cachePeriod 
					&& lastResults != null){
				return lastResults;
			}

			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			
	        long currentTime = System.currentTimeMillis();
	        
	        // A value of -1 forces discovery on the first call and after a counter failure.
	        if(nextDiscoverTime < 0 || currentTime >= nextDiscoverTime){
	        	instances = EgPerfInstrumentation.discoverInstances(object);
	        	
	        	nextDiscoverTime = currentTime + getNextPeriod(reDiscoverTime);
	        }
	        
	        if(instances == null || instances.length == 0){
	        	lastResults = outputList;
	    		lastRunTime = System.currentTimeMillis();
	    		
	        	return outputList;
	        }
	        
	        if(egPerfUtil == null){
	        	egPerfUtil = new EgPerfInstrumentation();
	        }
	        
	        // Row i belongs to instances[i] and column j to counters[j]. Each row becomes a line
	        // such as "inst=a#b#...", holding the 14 values in counter order.
	        values = egPerfUtil.getCounterValue(object, instances, counters);
	        
	        // With no values, the helper is dropped and the instance list is cleared, so the next
	        // uncached call discovers instances again.
	        if (values == null || values.length == 0) {
	        	stopTest();
	        	
	        	instances = null;
	        	nextDiscoverTime = -1;
	        	
	        	lastResults = outputList;
	    		lastRunTime = System.currentTimeMillis();
	    		
	        	return outputList;
	        }
	        
	        int len = instances.length;
	        System.out.println(len);
	        
	        for(int i=0; i<len; i++){
	        	line = instances[i] + "=" + values[i][0] + "#" + values[i][1] + "#" + values[i][2] + "#" + values[i][3] 
	        	       + "#" + values[i][4] + "#" + values[i][5] + "#" + values[i][6] + "#" + values[i][7] 
	        	    	+ "#" + values[i][8] + "#" + values[i][9] + "#" + values[i][10] + "#" + values[i][11] 
	        	    	+ "#" + values[i][12] + "#" + values[i][13];
	        	outList.add(line);
	        }
	        
	        outputList.set(0, outList);
			
			lastResults = outputList;
    		lastRunTime = System.currentTimeMillis();
    		
			return outputList;
		}
	}    

    private void stopTest(){
    	if(egPerfUtil != null){
    		egPerfUtil.stop();
    	}

    	egPerfUtil = null;
    }
    
    /**
     * Turns the millisecond part of the current time into a fraction, e.g. 437 ms gives 0.437.
     * Anything under 0.1 is raised to 0.1.
     */
    public static double getRandom(){
    	double rand = (System.currentTimeMillis()%1000)*0.001;
    	if(rand < 0.1){
    		rand = 0.1;
    	}
    	return rand;
    }
    
    /**
     * Returns min + 1.5 × time × random, where min is half of time. For example, 900000 ms with
     * random 0.437 gives 450000 + 589950 = 1039950 ms. Since random lies in [0.1, 0.999], the
     * result stays between 0.65 and about 2 times time.
     */
    public static long getNextPeriod(long time){
		double maxFactor = 2;
		double minFactor = 0.5;
		double max = time * maxFactor;
		double min = time * minFactor;
		double diff = (max - min);
		diff = diff * getRandom();
		return (long)(min + diff);
	}
    
	public static void main(String[] args) {
		DiskActivity obj = DiskActivity.getInstance();
		
		if(args.length == 0){
			try {
				// Without an argument, the install directory comes from EGVMAGENT_INSTALL_DIR, and
				// any failure in that lookup is ignored.
				String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if(installDir != null && installDir.trim().length() > 0){
					EgInstallInfo.setInstallDir(installDir);
				}
			} catch (Exception e) {
			}
		}else{
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList list2 = obj.getDiskActivityData();
		System.out.println(list2);

	}
 }
