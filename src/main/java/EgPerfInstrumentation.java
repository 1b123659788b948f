/*
 * Reads Windows performance counters through a native library loaded when the class is first used,
 * and finds the instances of a counter object by running a helper executable. Each instance holds
 * one native query handle plus one set of counter handles for the last list of counter paths it
 * was asked for. The getCounterValue methods reuse those handles across calls and rebuild them
 * only when the path list changes or a native step fails. Any failure ends in stop(), which closes
 * the handles and clears the valid flags so that the next call starts over through init().
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class is a JNI class to get the machine Performance Related Statistics
 * From Windows
 */
public class EgPerfInstrumentation {

    /**
     * A value of -1 means no query is open; init() sets it from the native call and stop() resets
     * it.
     */
    private long    queryHandle  = -1;
    private boolean isQueryValid = false;
    private boolean isCounterHandlesValid = false;
    /**
     * One handle per entry of monCounters, in the same order; an entry of -1 is skipped when
     * closing.
     */
    private long[] counterPathHandles=null;
    /**
     * The counter paths the current handles were built for, kept so a later call can tell whether
     * the requested set changed.
     */
    private String [] monCounters = null;
    private static boolean isDebugEnabled = false;

    /**
     * Shared by all instances and overwritten by every init(); when true, counter paths are built
     * in Java from the given names, otherwise the native side localizes them.
     */
    public static boolean is009HasEnglish = true;

    static {
        System.loadLibrary("EgPerfInstrumentation");
    }

    public static native long getQueryHandle();
    public static native long[] getCounterHandle(long queryHandle,String []counterPath, boolean isEnglish);
    public static native double[] getValuesForCounters(long queryHandle,long []handles);
    public static native String[] getLocalizedCounterPath(String objectName, String [] counters);
    public static native String[] getLocalizedCounterPath(String objectName, String [] counters, String []instances);
    public static native boolean  Is009HasEnglishStrings();
    public static native void closeQueryHandle(long queryHandle);
    public static native void closeCounterHandle(long []counterHandle);
    public static native long [] getNetStats(int family);
    public static native String[] getTCPRows();

    
    public EgPerfInstrumentation(){
    	init();
    }
    
    /**
     * Compares the two path lists as sets: two nulls match, one null differs, different lengths
     * differ, otherwise each element must be found somewhere in the other array. Duplicates are
     * not counted, so {"a","a","b"} and {"a","b","b"} are treated as the same.
     */
    private boolean diffInstances(String[] a, String[] b)
    {
    	boolean different = false;
    	if ((a == null) && (b==null))
    		return false;
    	else if ((a == null) && (b !=null))
    		return true;
    	else if ((b == null) && (a !=null))
    		return true;
    	else  if (a.length != b.length)
    			return true;
    	 
    	else{    	
    		
    		// Every element of a must occur in b; the first one missing makes the lists differ.
    		for (int x = 0; x < a.length; x++)
    		{
    			int count = 0;
    			for (int y = 0; y < b.length; y++)
    			{
    				if (b[y].equals(a[x]))
    				{
    					count = 1;
       					break;
    				}
    				
    			}
    			if (count == 0)
    			{
    				return true;
    			}
    		}
    		    		
    		// Reverse check, so that every element of b must also occur in a.
    		for (int x = 0; x < b.length; x++)
    		{
    			int count = 0;
    			for (int y = 0; y < a.length; y++)
    			{
    				if (a[y].equals(b[x]))
    				{
    					count = 1;
       					break;
    				}
    				
    			}
    			if (count == 0)
    			{
    				return true;
    			}
    		}
    	}
    	
    	return different;
    }
    /**
     * Closes the open Query Handle and Counter Handles. 
     * setQueryValid to false
     *
     */
    public void stop(){
    	
        // Handles are closed only when the flag marks them as created; otherwise the array is just
        // dropped.
        if (counterPathHandles != null && counterPathHandles.length > 0 && 
        		isCounterHandlesValid){
        	int counter = 0;
        	for (int n = 0; n < counterPathHandles.length; n++)
        	{
        		
        		if (counterPathHandles[n] != -1) 
        		{
        			counter = counter + 1;
        		}
        	}
        	
        	// Packs the non -1 handles into a new array, so [5, -1, 7] becomes [5, 7] before it
        	// goes to the native close.
        	long [] h = new long[counter];
        	int b = 0;
        	for (int m = 0; m < counterPathHandles.length; m++)
        	{
        		if (counterPathHandles[m] != -1)
        		{
        			h[b] = counterPathHandles[m];
        			b = b + 1;
        		}
        	}
        	
        	if (h.length > 0)
        	{
        		closeCounterHandle(h);
        	}
        }
        
        
        // Clears the counter handles before the query so that the next getCounterValue builds new
        // ones against a new query.
        counterPathHandles        = null;        
        isCounterHandlesValid     = false;
        
        // A negative handle or an invalid flag means there is no query to close.
        if(queryHandle >= 0 && isQueryValid) {
            closeQueryHandle(queryHandle);
        }                
        queryHandle   = -1;
        isQueryValid = false;
    }

    private void init(){
        // A negative handle means the native query could not be opened; it is stored as -1 and the
        // instance stays unusable until a later init() succeeds.
        queryHandle = getQueryHandle();
        if(queryHandle < 0){
            isQueryValid = false;
            queryHandle = -1;
        }else{
            isQueryValid = true;
        }
        // Runs on every init(), so a restart after stop() also refreshes the static language flag.
        is009HasEnglish=Is009HasEnglishStrings();
        if(isDebugEnabled) {
            System.out.println("[EgPerfInstrumentation] is009HasEnglish:"+ Boolean.toString(is009HasEnglish));
        }
    }
    
    /**
     * This methods returns the Perf counter values
     * @param s_e_object    Object to be queried
     * @param s_a_counter   Array of the counter names
     * @return double array containing the counter values
     */
    public double [] getCounterValue(String s_e_object,String [] s_a_counter){
        double []l_a_counterValue=null;
        // Sized one path per counter; in the localized branch it is replaced by the array the
        // native call returns.
        String []s_a_counterPath = new String[s_a_counter.length];
        // Opens a query lazily when an earlier stop() or a failed init() left none.
        if(!isQueryValid){
            init();
            if(!isQueryValid)
                return null;
        }
        if(is009HasEnglish==true){
            // Converting Counter Names to Counter Paths
            String objectPath = "\\"+s_e_object;
            for ( int i = 0; i < s_a_counterPath.length; i++ ) {
                // For object "System" and counter "Threads" this gives the path "\System\Threads".
                s_a_counterPath[i] = objectPath + "\\" + s_a_counter[i];
            }
        } else{
            s_a_counterPath = getLocalizedCounterPath(s_e_object,s_a_counter);
            
        }

        if(s_a_counterPath==null) {
 		    System.out.println( "s_a_counterPath is null from JNI");
            return null;
	    }

        // Only when handles already exist and the path set has changed: the old query is torn down
        // and a fresh one opened, so the new handles are not added to a query that still holds the
        // old counters.
        if(isCounterHandlesValid && diffInstances(s_a_counterPath, monCounters)){
            stop();
            init();
        }
        this.monCounters = s_a_counterPath;

        if (isDebugEnabled) {
            System.out.println("[EgPerfInstrumentation] IsCounterHandlesValid:" + isCounterHandlesValid);
        }
        // Handles are created once and then reused on later calls with the same paths, until
        // stop() clears them.
        if(!isCounterHandlesValid){
            
        	if(is009HasEnglish==true)
        		counterPathHandles=getCounterHandle(queryHandle,s_a_counterPath,true);
        	else
        		counterPathHandles=getCounterHandle(queryHandle,s_a_counterPath,false);        	
        	// If the Counter Handles is NULL we will close the Query and return from here
        	if(counterPathHandles==null){                           
                // Closes the query as well, so the next call begins again from init().
                stop();
                return null;
            }
            if (isDebugEnabled) {     
                for(int i=0;i<counterPathHandles.length;i++) {
                    System.out.println("[EgPerfInstrumentation] Counter Handles are:"+ counterPathHandles[i]);
                }

            }
            // Marks the handles as built for monCounters, so later calls with the same paths skip
            // getCounterHandle.
            this.isCounterHandlesValid=true;
        }
        if(isCounterHandlesValid){
            l_a_counterValue=getValuesForCounters(queryHandle,counterPathHandles);
        }

        /** If counter value is null, we will reset the query */
        if(l_a_counterValue==null || l_a_counterValue.length==0){
          // An empty or null read resets everything, and the next call rebuilds the query and the
          // handles.
          stop();                 
          return null;
        }
        return l_a_counterValue;
    }
   
    // Discovers the instances of the given Perf object
    public static String[] discoverInstances(String s_e_object)
    {           Vector instances = new Vector();
    			ArrayList instancesList = null;
    			String instArray[] = null;
    			// The object name is quoted so that names with spaces, such as "Processor
    			// Information", reach the helper as one argument.
    			String command = EgInstallInfo.getInstallDir()+ "/lib/EnumPdhInstances.exe "+ "\""+s_e_object+"\"";
    			ArrayList child = EgUtilities.createInstance().getExecOutputLines(command);
    			// Only the first element of the exec result is read, as the list of output lines,
    			// and it is used only when the result holds at least two elements.
    			if(child!=null && child.size()>=2){
    				instancesList = (ArrayList)child.get(0);
    				if(instancesList !=null){
    					int s_size = instancesList.size();
    					if (s_size <= 0)
    					{	
    						return null;
    					}
    					for(int i=0;i<s_size;i++){
    						String value = (String)instancesList.get(i);    				
    						if(value!=null){
    							String s_e_instance = value.trim();    				
    							// Lines reported with this error prefix are not instances and are
    							// dropped.
    							if(s_e_instance.startsWith("eG_Error:"))
    								continue;
    							else{
    								// Repeated names get a numeric suffix: "svchost" three times
    								// becomes "svchost", "svchost#1", "svchost#2", because each
    								// later copy counts the earlier entries that equal the name,
    								// ignoring case, or start with "svchost#".
    								int instance_count = 0;    					
    								String s_e_instCnt = s_e_instance+"#";
    								for (int k=0; k<instances.size(); k++){
    									String s_e_instance_c = (String)instances.get(k);
    									if (s_e_instance_c.equalsIgnoreCase(s_e_instance) || s_e_instance_c.startsWith(s_e_instCnt)){
    										instance_count++;
    									}        		
    								} 
    								if (instance_count > 0)
    								{
    									s_e_instance = s_e_instance + "#" + instance_count;
    								}
    					    		instances.addElement(s_e_instance);
    							}
    						}
    					}
    				}
    				
    				int size = instances.size();
    				// Returns null when the helper gave no usable lines, or only error lines.
    				if(size<=0)
    					return null;
    		
    				instArray = new String[size];
    		
    				for(int i=0;i<size;i++){
    					instArray[i] = (String)instances.get(i);
    					if(isDebugEnabled){
        					System.out.println("[EgPerfInstrumentation] instances["+i+"]:"+ instArray[i]);
        				}
    				}    			
    				
    			}    
    			else{
    				if(isDebugEnabled){
    					System.out.println("[EgPerfInstrumentation] instancesList is NULL or size is ZERO so return!");
    				}
    				// instArray is still null here, so this branch also returns null.
    				return instArray;
    			}
    		
    		return instArray;
    	}
    
    /**
     * This method returns the perf counter for the given set of counters(attributes) for multiple
     * instances(disk partition/nw interface)
     * @param s_e_object Object for which perf counter needs to be returned for eg Disk/NW
     * @param s_e_instance String[] specifying The instance for a particular Object
     * @param s_a_counter Counters for which perf counters needs to be discoverd
     * @return 2-D double array having values for each of the counter(attribute) for every instance
     */
    public double[][] getCounterValue(String s_e_object,String [] s_e_instance,String [] s_a_counter)
    {
    	
    	 double []l_a_counterValue=null;
         // One path per instance and counter pair, laid out instance by instance so that the
         // values can later be split into rows.
         String []s_a_counterPath = new String[s_e_instance.length*s_a_counter.length];
         int loopCount=0;
        

         if(is009HasEnglish==true){
             // Converting Counter Names to Counter Paths
             String objectPath = "\\"+s_e_object;
             for ( int i = 0; i < s_e_instance.length; i++ ) {
                 String	iportPath = "("+s_e_instance[i]+")" + "\\";
                 for (int j = 0; j < s_a_counter.length;j++){
                 	// For object "Processor", instance "_Total" and counter "% Processor Time"
                 	// this gives "\Processor(_Total)\% Processor Time".
                 	s_a_counterPath[loopCount] = objectPath + iportPath + s_a_counter[j];
                 	if(isDebugEnabled){
                 		System.out.println("[EgPerfInstrumentation] s_a_counterPath["+loopCount+"]:"+ s_a_counterPath[loopCount]);
                 	}
                 	loopCount++;
                 }
             }
         } else{
             s_a_counterPath = getLocalizedCounterPath(s_e_object,s_a_counter,s_e_instance);
             
         }

         if(s_a_counterPath==null) {
  		    System.out.println( "s_a_counterPath is null from JNI");
             return null;
 	    }

         // Unlike the single-instance method, this check runs even when no handles exist; stop()
         // here leaves no open query, so the isQueryValid check below calls init() again.
         if(diffInstances(s_a_counterPath, monCounters)){
        	 stop();
         }
         this.monCounters = s_a_counterPath;
         
         if(isDebugEnabled){
        	 System.out.println("[EgPerfInstrumentation] after diffInstances for ["+s_e_object+"]:");
         }
         if(isDebugEnabled){
        	 System.out.println("[EgPerfInstrumentation] monCounters:"+ monCounters + " isQueryValid "+isQueryValid);
         }
         // Runs after the possible stop() above, so a changed path set always comes back with a
         // newly opened query.
         if(!isQueryValid){
             init();
             if(isDebugEnabled){
            	 System.out.println("[EgPerfInstrumentation] isQueryValid : "+isQueryValid);
             }
             if(!isQueryValid)
                 return null;
         }
         
         if(isDebugEnabled){
        	 System.out.println("[EgPerfInstrumentation] isCounterHandlesValid : "+ isCounterHandlesValid);
         }
         if(!isCounterHandlesValid){
        	if(is009HasEnglish==true)
        		counterPathHandles=getCounterHandle(queryHandle,s_a_counterPath,true);
        	 else
        		 counterPathHandles=getCounterHandle(queryHandle,s_a_counterPath,false);
        	
        	if(counterPathHandles==null){           
        		if(isDebugEnabled){
        			System.out.println("[EgPerfInstrumentation] counterPathHandles is NULL");
        		}
        		stop();
                return null;
            }
            isCounterHandlesValid=true;

         }
         if(isDebugEnabled){        
        	 System.out.println("[EgPerfInstrumentation] isCounterHandlesValid is :" + isCounterHandlesValid);
         }
         if(isCounterHandlesValid){
             l_a_counterValue=getValuesForCounters(queryHandle,counterPathHandles);
         }

       
         if(l_a_counterValue==null || l_a_counterValue.length==0){
         	if(isDebugEnabled){                                
        		System.out.println("[EgPerfInstrumentation] l_a_counterValue is NULL");
         	}
             stop();                 
             return null;
           }
         double result[][]=null;
         if(l_a_counterValue !=null)
         {
        	// Splits the flat values into rows by instance: with 2 instances and 3 counters,
        	// result[1][0] is value 3 and result[1][2] is value 5.
        	result = new double[s_e_instance.length][s_a_counter.length];
        	int x = 0;
        	for(int l=0;l<s_e_instance.length;l++){
        		for(int m=0;m<s_a_counter.length;m++){
        			result[l][m] = l_a_counterValue[x];
        			x++;
        		}
        	}
            
         
         }
         
         	    
    	return result;
    }
  
	/**
     * Main method to test the EgPerfInstrumentation class
     *
     */
    public static void main(String []a_args) {
    	
    	// Builds the instance, which opens a query, before the install directory is set; that
    	// directory is only used later, by discoverInstances.
    	EgPerfInstrumentation perf = new EgPerfInstrumentation();
    	try {    		
    		// The environment variable, when set and not blank, overrides the install directory
    		// that is used to find the helper executable; any exception from this lookup is
    		// ignored.
    		String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
    		if (installDir != null && installDir.trim().length() > 0){
    			EgInstallInfo.setInstallDir(installDir);
    		}
    	}catch (Exception ex){
    	}
    	
    	int args = a_args.length;
    	if (args < 2){
    		System.out.println("Usage:java EgPerfInstrumentation <IsInstanceBased> <Object> <Counter1> <Counter2> .....");
    		System.out.println("Usage:Instacne Based: java EgPerfInstrumentation true \"Processor Information\" \"% Processor Time\" \"% User Time\"");
    		System.out.println("Usage:Non-Instance Based: java EgPerfInstrumentation false \"System\" \"System Up Time\" \"Threads\"");
    		return;    		
    	}
    	
    	String isInstanceBased = a_args[0];
    	String objectName = a_args[1];

    	
    	// The first two arguments are the mode flag and the object name; every argument after them
    	// is a counter name.
    	String counterNames[] = new String[args-2];
    	String s_e_instances[] = null; 
    	double result[][] = null;
    	double result2[] = null;
    	for (int i = 0; i < args; i++){
    		if (i == 0 || i == 1)
    			continue;
    		counterNames[i-2] = a_args[i];
    	}
    	    	
    	// "true" or "yes", in any case and with surrounding spaces ignored, selects the
    	// per-instance query over the discovered instances.
    	if (isInstanceBased.trim().equalsIgnoreCase("true") ||
    			isInstanceBased.trim().equalsIgnoreCase("yes")){    		
    			s_e_instances = discoverInstances(objectName);
    			if ((s_e_instances == null) || (s_e_instances.length <= 0)){
    				System.out.println("Instance is NULL or size is ZERO! " + s_e_instances);
    				return;
    			}
    			
        		result = perf.getCounterValue(objectName, s_e_instances, counterNames);
            	            	
            	System.out.println("values" + result);            	
                if (result != null && result.length > 0) {
                	for (int i =0; i < result.length; i++)
                	{   
                		for (int j = 0; j<counterNames.length; j++)
                		{
                		if (j == 0){
	                		System.out.println("Instance Name : "+s_e_instances[i]);
                		}
                			System.out.println(counterNames[j] + "=" + result[i][j]);
                	}
                	}
                } else{
                	System.out.println("Value is NULL or size is ZERO! " + result);
                }
    	}else{
    		// Any other flag value reads the counters once for the object as a whole.
    		result2 = perf.getCounterValue(objectName, counterNames);

    		if(result2!=null && result2.length >0 ){
    			for(int k=0;k<result2.length;k++){
    				System.out.println(counterNames[k]+"="+result2[k]);
    			}
    		} else{
    			System.out.println("Value is NULL or size is ZERO! " + result2);
    		}
    	}
	}
}
