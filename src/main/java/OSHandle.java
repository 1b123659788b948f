/*
 * Reports each process's ID, handle count and creating process ID without querying any counters
 * itself. getOSHandleData asks GetCPU to refresh or reuse its snapshot, then reads the names and
 * value matrix GetCPU published in cacheResults. It formats one "name=id#handles#creator" line per
 * instance. Its own cache lasts 10 seconds, but GetCPU's randomized gap is longer, so consecutive
 * refreshes can return the same snapshot.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class OSHandle {
    public static String syncString = new String( "OSHandle" );
    private static OSHandle osHandleObj = null;
    private static String object = "Process";
    private static  String[] counters = new String[] {
                  "ID Process",//0
                  "Handle Count",//1
                  "Creating Process ID",//2
                  };

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private String instances[] = null;
    private double values[][] = null;
    private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
    /**
     * Initializing this field creates the GetCPU singleton when OSHandle is first loaded.
     */
    private static GetCPU getCPU = GetCPU.getInstance();

    private OSHandle() { }

    public static OSHandle getInstance(){
        if( osHandleObj == null ) {
            synchronized( syncString ) {
                if( osHandleObj == null ) {
                    osHandleObj = new OSHandle();
                }
            }
        }
        return osHandleObj;
    }

  /**
   * Reads the two-element Vector that GetCPU replaces on every run; either element can be null.
   */
  private void getFromCache() {
    instances = (String[])getCPU.cacheResults.get(0);
    values = (double[][])getCPU.cacheResults.get(1);
  }

  public ArrayList getOSHandleData() {
    synchronized( syncString ) {
      // Locks are taken in the order OSHandle then GetCPU, whose lock is acquired inside
      // getGetCPUData.
      if( ( System.currentTimeMillis() - lastRunTime ) < cachePeriod && lastResults  != null ) {
             return lastResults;
      }
      // Must run before getFromCache so the published pair matches the latest collection or
      // GetCPU's cached one.
      getCPU.getGetCPUData();
      getFromCache();
      // Cache age starts from GetCPU's collection time. The early returns below keep that value,
      // while a full pass overwrites it with the current time.
      lastRunTime = getCPU.lastRunTime;

      outputList     = new ArrayList();
      outList        = new ArrayList();
      errList        = new ArrayList();
      outputList.add( outList );
      outputList.add( errList );

      if( instances == null || instances.length == 0 )  {
            lastResults = outputList;
            return outputList;
      }

      if( values == null || values.length == 0 ) {
            instances = null;
            lastResults = outputList;
            return outputList;
      }

      // values come from GetCPU's counters: 1 = ID Process, 2 = Handle Count, 16 = Creating Process ID
      int len = instances.length;
      String line = "";
      for( int i = 0; i < len; i++ ) {
          String inst = instances[i];
          // Strips the '#' suffix the same way GetCPU does, so "svchost#2" prints as "svchost".
          int indx = inst.indexOf( "#" );
          if( indx > 0 ) {
            inst = inst.substring( 0, indx );
          }
          // Rows carry all 17 of GetCPU's counter columns, so index 16 exists; the _Total instance
          // is included here.
          line = inst+"="
            + values[i][1]+"#"
            + values[i][2]+"#"
            + values[i][16];
          outList.add( line );

      }
      outputList.set( 0, outList );
      lastResults = outputList;
      lastRunTime = System.currentTimeMillis();
      return outputList;
    }
  }
  public static void main(String[] args) {
      OSHandle osHandle = OSHandle.getInstance();
      // The install directory comes from the first argument, otherwise from EGVMAGENT_INSTALL_DIR;
      // errors while reading it are ignored.
      if(args.length == 0) {
          try {
              String ins = System.getenv("EGVMAGENT_INSTALL_DIR");
              if(ins != null && ins.trim().length() > 0) {
                  EgInstallInfo.setInstallDir(ins);
              }
          }catch(Exception e) {
          }
      } else {
          EgInstallInfo.setInstallDir(args[0]);
      }
      ArrayList data = osHandle.getOSHandleData();
      System.out.println(data);
  }

}
