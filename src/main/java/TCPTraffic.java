/*
 * Reads three per-second TCP counters (segments received, sent and retransmitted) for the TCPv4
 * and TCPv6 objects through two EgPerfInstrumentation instances. It returns a two-element list:
 * index 0 holds one "object=v0#v1#v2" string per protocol that read successfully, and index 1 is
 * an error list. One instance is shared through getInstance, and both getInstance and
 * getTCPTrafficData lock on syncString. Results are kept in static fields, so calls within
 * cachePeriod get the same list object back. main sets the install directory from its argument or
 * an environment variable, then prints one result.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class TCPTraffic {

    /**
     * Built with new String, so this lock object is a distinct instance and not the interned
     * literal that other code with the same text would share.
     */
    public static String syncString = new String("TCPTraffic");
    private static TCPTraffic tcpTrafficObj = null;

    private static String object1 = "TCPv4";
    private static String object2 = "TCPv6";
    /**
     * The order here fixes the meaning of values[0], values[1] and values[2] below.
     */
    private static String counters [] = {"Segments Received/sec", "Segments Sent/sec", "Segments Retransmitted/sec"};

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();

    private double values1[] = null;
    private double values2[] = null;
   private EgPerfInstrumentation egPerfUtil1 = null;
   private EgPerfInstrumentation egPerfUtil2 = null;
   
   private static long lastRunTime = 0;
	/**
	 * Measured in milliseconds, since it is compared with a difference of System.currentTimeMillis
	 * values.
	 */
	private static long cachePeriod = 10000;

	private static ArrayList lastResults = new ArrayList();

    private TCPTraffic(){
    }

    public static TCPTraffic getInstance(){
        if(tcpTrafficObj == null) {
            synchronized(syncString){
                if (tcpTrafficObj == null) {
                    tcpTrafficObj = new TCPTraffic();
                }
            }
        }
        return tcpTrafficObj;
    }

    public ArrayList getTCPTrafficData(){
        synchronized(syncString){
        	// lastRunTime starts at 0, so the first call always reads fresh values. If the last
        	// read ran 4000 ms ago, 4000 < 10000 and the cached list is returned.
        	if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
        		return lastResults;
        	}
        	
        	outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add( outList );
            outputList.add( errList );

            String dataStr = "";
            // TCPv4 data
            if ( egPerfUtil1 == null ){
                egPerfUtil1 = new EgPerfInstrumentation();
            }

            values1 = egPerfUtil1.getCounterValue( object1, counters);
            // On failure only the TCPv4 line is left out and the TCPv6 read still runs. Nulling
            // the instrumentation makes the next uncached call create a new one.
            if ( values1 == null || values1.length < 3 ){
            	stopTest1();
            } else {
	            // Doubles concatenate in Java's default form, e.g. "TCPv4=12.0#8.0#0.0".
	            dataStr = object1 + "=" + values1[0] + "#" + values1[1] + "#" + values1[2];
	            outList.add( dataStr );
            }
            
            // TCPv6 data
            if ( egPerfUtil2 == null ){
                egPerfUtil2 = new EgPerfInstrumentation();
            }

            values2 = egPerfUtil2.getCounterValue( object2, counters);

            if ( values2 == null || values2.length < 3 ){
            	stopTest2();
            } else {
	            dataStr = object2 + "=" + values2[0] + "#" + values2[1] + "#" + values2[2];
	            outList.add( dataStr );
            }
            
            outputList.set( 0, outList );
            
            // This is cached even when both reads failed, so an empty result is served for the
            // next period.
            lastResults = outputList;
        		lastRunTime = System.currentTimeMillis();
        		
            return outputList;
        }
    }
    
    /**
     * Stops the TCPv4 instrumentation if one exists and clears the field either way.
     */
    private void stopTest1() {
     	if ( egPerfUtil1 != null ) {
     		egPerfUtil1.stop();
     	}
     	egPerfUtil1 = null;
    }
    
    private void stopTest2() {
     	if ( egPerfUtil2 != null ) {
     		egPerfUtil2.stop();
     	}
     	egPerfUtil2 = null;
    }
    
    public static void main(String args[]) {
        TCPTraffic obj = TCPTraffic.getInstance();
        ArrayList result = null;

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
        result = obj.getTCPTrafficData();
        System.out.println(result);
    }
}
