/*
 * Gathers memory, system, processor and process performance counters through EgPerfInstrumentation
 * and returns them as text entries. A single shared instance, guarded by the syncString lock,
 * serves every caller. getSystemInfoData reuses its previous result for ten seconds and otherwise
 * queries each counter group with its own instrumentation object. A group whose query returns
 * nothing has its object stopped and cleared so the next call recreates it, and processor
 * instances are rediscovered on a randomized schedule. The result is a list whose first element
 * holds the data strings and whose second is a separate error list.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class SystemInfo {
	/**
	 * new String creates a distinct object, so this lock is not shared with any interned
	 * SystemInfo literal elsewhere.
	 */
	public static String syncString = new String("SystemInfo");
    private static SystemInfo systemInfoObj = null;
	
	private static String object1 = "Memory";
	private static String object2 = "System";
	private static String object3 = "Processor";
	private static String object4 = "Process";

	private static String counters1[] = new String[]{"Committed Bytes", "Available Bytes", "Pages/sec"};
	private static String counters2[] = new String[]{"Processor Queue Length"};
	private static String counters3[] = new String[]{"% Processor Time", "% User Time"};
	private static String counters4[] = new String[]{"% Processor Time"};
	
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	
	private double values1[] = null, values2[] = null, values3[][] = null, values4[][] = null;
	
	private static String instances3[] = null;
	private String instances4[] = new String[]{"Idle", "System"};
	private EgPerfInstrumentation egPerfUtil1 = null, egPerfUtil2 = null, egPerfUtil3 = null, egPerfUtil4 = null;

	/**
	 * The rediscovery, cache and last-result fields are static, and getSystemInfoData touches them
	 * only while holding syncString.
	 */
	private static long nextDiscoverTime = -1;
	private static long reDiscoverTime = 15 * 60 * 1000L;
	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000L;
	private static ArrayList lastResults = new ArrayList();
	
    private SystemInfo() {
    }

    /**
     * The second null check under syncString stops two first callers from both constructing an
     * instance.
     */
    public static SystemInfo getInstance() {
    	if (systemInfoObj == null) {
    		synchronized (syncString) {
    			if (systemInfoObj == null) {
    				systemInfoObj = new SystemInfo();
    			}
    		}
    	}
    	return systemInfoObj;
    }
    
    public ArrayList getSystemInfoData() {
    	synchronized (syncString) {
	    	// lastRunTime starts at 0, so the first call always collects. Later calls within 10000
	    	// ms get the same list object back.
	    	if ((System.currentTimeMillis() - lastRunTime) < cachePeriod) {
	    		if (lastResults != null) {
	    			return lastResults;
	    		}
	    	}
	        outputList = new ArrayList();
	        outList = new ArrayList();
	        errList = new ArrayList();
	        outputList.add(outList);
	        outputList.add(errList);
	        
			int noOfCPUs = getNoOfProcessors();
			// Each data entry has the form name##instance=value, with # between multiple values;
			// for example, NumberOfProcessors##=4.
			outList.add("NumberOfProcessors##="+noOfCPUs);
			//Collect Memory Data
	        if (egPerfUtil1 == null) {
	        	egPerfUtil1 = new EgPerfInstrumentation();
	        }
	        values1 = egPerfUtil1.getCounterValue(object1, counters1);
	        if ((values1 != null) && (values1.length >= 3)) {
	        	// Values follow the order of counters1: committed bytes, available bytes, pages
	        	// per second.
	        	String strData = "Memory##=" +values1[0]+"#"+values1[1]+"#"+values1[2];
	        	outList.add(strData);
	        }
	        else {
            	stopTest1();
	        }
	        
	        //Collect system data
        	if (egPerfUtil2 == null) {
	        	egPerfUtil2 = new EgPerfInstrumentation();
	        }
        	values2 = egPerfUtil2.getCounterValue(object2, counters2);
	        if ((values2 !=  null) && (values2.length != 0)) {
	        	String strData = "System##=" +values2[0];
	        	outList.add(strData);
	        }
	        else {
	        	stopTest2();
	        }
	        
	        long now = System.currentTimeMillis();
	        // Processor instances are looked up on the first call, after a failed read has cleared
	        // them, or once the randomized deadline from getNextPeriod passes.
	        if (nextDiscoverTime < 0 || instances3 == null || (now >= nextDiscoverTime)) {
	        	instances3 = EgPerfInstrumentation.discoverInstances(object3);
	        	nextDiscoverTime = now + getNextPeriod(reDiscoverTime);
	        }
	        if ((instances3 != null) && (instances3.length > 0)) {
	        	//Collect CPU data
	        	if (egPerfUtil3 == null) {
		        	egPerfUtil3 = new EgPerfInstrumentation();
		        }
		        values3 = egPerfUtil3.getCounterValue(object3, instances3, counters3);
		        if ((values3 != null) && (values3.length != 0)) {
		        	double processorTime = 0, userTime = 0, count = 0;
			        // values3 rows are read by the same index as instances3, with processor time
			        // then user time in each row. The _Total instance is skipped and replaced by
			        // the mean of the others; two instances at 40 and 60 give
			        // Processor##_Total=50.0.
			        for (int i=0,iSize = instances3.length;i < iSize;i++) {
			        	if (!instances3[i].equalsIgnoreCase("_Total")) {
				        	String strData = "Processor##"+instances3[i]+"=" +values3[i][0]+"#"+values3[i][1];
				        	processorTime += values3[i][0];
				        	userTime += values3[i][1];
				        	count++;
				        	outList.add(strData);
			        	}
			        }
			        if (count > 0) {
			        	String strData = "Processor##_Total=" + (processorTime/count) + "#" + (userTime/count);
			        	outList.add(strData);
			        }
		        }
		        else {
		        	stopTest3();
		        	instances3 = null;//Rediscover on next cycle
		        }
	        }
	        
	        //Collect Process data
	        if (egPerfUtil4 == null) {
	        	egPerfUtil4 = new EgPerfInstrumentation();
	        }
	        // Only the Idle and System processes are sampled, each giving one % Processor Time
	        // value.
	        values4 = egPerfUtil4.getCounterValue(object4, instances4, counters4);
	        if ((values4 != null) && (values4.length != 0)) {
		        for (int i=0,iSize = instances4.length;i < iSize;i++) {
		        	String strData = "Process##"+instances4[i]+"=" +values4[i][0];
		        	outList.add(strData);
		        }
	        }
	        else {
	        	stopTest4();
	        }
		    outputList.set(0, outList);
		    // Saved with its timestamp so that calls within the next ten seconds return this list.
		    lastResults = outputList;
		    lastRunTime = System.currentTimeMillis();
		    return outputList;
    	}
	}
    

    private int getNoOfProcessors()
	{
		// NUMBER_OF_PROCESSORS is read from the environment. When it is absent, blank or not an
		// integer, the count is 1.
		int noOfProcessors = 1;
		try {
			String temp = System.getenv("NUMBER_OF_PROCESSORS");
			if ((temp != null) && (temp.trim().length() > 0)) {
				noOfProcessors = Integer.parseInt(temp.trim());
			}
			else {
				noOfProcessors = 1;
			}
		}
		catch(Exception ce1){
			// default value
			noOfProcessors = 1;
		}
		return noOfProcessors;
	}

    // returns value between 0.1 and 1.0
	public static double getRandom() {
		// Takes the millisecond part of the clock, scaled to 0.0 to 0.999, and raises it to 0.1
		// when lower. A clock ending in 437 ms gives 0.437; one ending in 42 ms gives 0.1.
		double tmp = (System.currentTimeMillis()%1000)*0.001;
		if (tmp < 0.1) {
			tmp = 0.1;
		}
		return tmp;
	}
	
	// Randomize the period to between half and twice its value
	public static long getNextPeriod(long period) {
		double upperLimit = 2.0, lowerLimit = 0.5;
		// For the 900000 ms rediscovery period the range is 450000 to 1800000, a span of 1350000.
		// With a random value of 0.437 the result is 450000 + 589950 = 1039950 ms. Because
		// getRandom never drops below 0.1, the shortest result is 585000 ms.
		double maxValue = period*upperLimit;
		double minValue = period*lowerLimit;
		double variation = maxValue - minValue;
		double nextValue = minValue + getRandom()*variation;
		return (long)nextValue;
	}

    
    /**
     * Each stopTest method stops its instrumentation object and nulls it, so getSystemInfoData
     * builds a fresh one on its next call.
     */
    private void stopTest1() {
    	if (egPerfUtil1 != null) {
    		egPerfUtil1.stop();
    	}
    	egPerfUtil1 = null;
    }

    private void stopTest2() {
    	if (egPerfUtil2 != null) {
    		egPerfUtil2.stop();
    	}
    	egPerfUtil2 = null;
    }

    private void stopTest3() {
    	if (egPerfUtil3 != null) {
    		egPerfUtil3.stop();
    	}
    	egPerfUtil3 = null;
    }
    
    private void stopTest4() {
    	if (egPerfUtil4 != null) {
    		egPerfUtil4.stop();
    	}
    	egPerfUtil4 = null;
    }

    public static void main(String args[]) {
    	SystemInfo systemInfo = SystemInfo.getInstance();

    	// With no arguments the install directory comes from EGVMAGENT_INSTALL_DIR; otherwise it
    	// comes from the first argument. Either way it is handed to EgInstallInfo before any
    	// counters are read.
    	if (args.length == 0) {
    		try {
        		String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
       			if ((installDir != null) && (installDir.trim().length() > 0))
		    	{ 
       				EgInstallInfo.setInstallDir(installDir);
		    	}		        	  
        	}
        	catch(Exception ex1){
        	}
    	}
    	else {
    		String installDir = args[0];
    		EgInstallInfo.setInstallDir(installDir);
    	}
    	ArrayList list = systemInfo.getSystemInfoData();
    	System.out.println(list);
    }
}
