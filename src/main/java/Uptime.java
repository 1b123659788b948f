import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * Reads the "System Up Time" counter of the System object through an EgPerfInstrumentation
 * instance. It returns a two-element list whose first element holds "System=value" and whose
 * second is an error list. One instance is shared through getInstance. getUptimeData locks on
 * syncString and caches its result in static fields for 10 seconds, so calls in that window get
 * the same list object. If a read returns nothing, the instrumentation is stopped and discarded,
 * so the next uncached call builds a new one. main sets the install directory and prints one
 * result.
 */
public class Uptime {

    public static String syncString = new String("Uptime");
    private static Uptime uptimeObj = null;

    private static String object = "System";
    private static String counters [] = {"System Up Time"};

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();

    private double values[] = null;
    private EgPerfInstrumentation egPerfUtil = null;
    
   private static long lastRunTime = 0;
	/**
	 * Milliseconds; 10000 means results are at most 10 seconds old.
	 */
	private static long cachePeriod = 10000;

	private static ArrayList lastResults = new ArrayList();

    private Uptime(){
    }

    public static Uptime getInstance(){
        if(uptimeObj == null) {
            synchronized(syncString){
                if (uptimeObj == null) {
                    uptimeObj = new Uptime();
                }
            }
        }
        return uptimeObj;
    }

    public ArrayList getUptimeData(){
        synchronized(syncString){
        	// lastRunTime starts at 0, so the first call always reads. A call 3000 ms after the
        	// last read (3000 < 10000) gets the cached list.
        	if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
        		return lastResults;
        	}
        	outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add( outList );
            outputList.add( errList );

            String dataStr = "";
            if ( egPerfUtil == null ){
                egPerfUtil = new EgPerfInstrumentation();
            }

            values = egPerfUtil.getCounterValue( object, counters);
            // The empty result is still cached and timestamped, so a failing counter is retried at
            // most once per period rather than on every call.
            if ( values == null || values.length == 0) {
            	stopTest();
            	lastResults = outputList;
            	lastRunTime = System.currentTimeMillis();
            	return outputList;
            }
            
            // values[0] is a double, so this yields e.g. "System=3600.0".
            dataStr = object + "=" + values[0];
            outList.add( dataStr );
            outputList.set( 0, outList );
            
            lastResults = outputList;
        		lastRunTime = System.currentTimeMillis();
        		
            return outputList;
        }
    }
    
    /**
     * Stops the instrumentation if it exists and always clears the field, so getUptimeData creates
     * a fresh one next time.
     */
    private void stopTest() {
     	if ( egPerfUtil != null ) {
     		egPerfUtil.stop();
     	}
     	egPerfUtil = null;
    }
    
    public static void main(String args[]) {
        Uptime obj = Uptime.getInstance();
        ArrayList result = null;

        // With no argument, the install directory comes from a non-blank EGVMAGENT_INSTALL_DIR.
        // Exceptions here are ignored.
        if( args.length == 0 ){
         try {
          String egInstDir = System.getenv("EGVMAGENT_INSTALL_DIR");
          if ( egInstDir != null && egInstDir.trim().length() > 0) {
           EgInstallInfo.setInstallDir(egInstDir);
          }
         } catch(Exception ex) {
         }
        } else {
         EgInstallInfo.setInstallDir(args[0]);
        }
        result = obj.getUptimeData();
        System.out.println(result);
    }
}
