/*
 * Collects per-process counters from the "Process" performance object, formats them as text lines,
 * and caches the result. getGetCPUData gets the process instance names and reads all counters in
 * one call. It then builds a "##" line of names, one "#1:" line of memory and handle figures per
 * instance, and one "#2:" line of CPU share and I/O rates per instance, placed in a list alongside
 * an empty error list. Each run also publishes the raw names and value matrix through
 * cacheResults, which OSHandle reads. The minimum gap between runs is randomized and scales with
 * how long the last run took.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class GetCPU {
    /**
     * new String gives a lock object distinct from the interned "GetCPU" literal; every read or
     * rebuild of the cached data synchronizes on it.
     */
    public static String syncString = new String( "GetCPU" );
    private static GetCPU getCPUObj = null;
    private static String object = "Process";
    private static  String[] counters = new String[] {
                  "Working Set", //0
                  "ID Process",//1
                  "Handle Count",//2
                  "Thread Count",//3
                  "Virtual Bytes",//4
                  "Private Bytes",//5
                  "Pool Paged Bytes",//6
                  "Pool Nonpaged Bytes",//7
                  "% Processor Time",//8
                  "IO Data Bytes/sec",//9
                  "IO Data Operations/sec",//10
                  "IO Read Bytes/sec",//11
                  "IO Write Bytes/sec",//12
                  "Page Faults/sec",//13
                  "IO Read Operations/sec",//14
                  "IO Write Operations/sec",//15
                  "Creating Process ID",//16
                  };

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private String instances[] = null;
    private double values[][] = null;
    private EgPerfInstrumentation egPerfUtil = null;
    public static long lastRunTime = 0;
    /**
     * Bounds for the timeout that sets the gap between collections: a 30 s floor and a 90 s cap.
     */
    private static long cachePeriod = 30*1000;
    private static long three_cachePeriod = 3*cachePeriod;
    private static long eight_cachePeriod = 8*cachePeriod;
    private static long myTimeout = 30*1000;
    private static long startTime = System.currentTimeMillis();
    private static long endTime = System.currentTimeMillis();
    /**
     * The same list object is handed to every caller while the cache is fresh.
     */
    private static ArrayList lastResults = new ArrayList();
    /**
     * finishWork rebuilds this as [instances, values] on every run; OSHandle reads index 0 and 1.
     */
    public static Vector cacheResults  = new Vector();
    public static String cacheInstances[] = null;
    public static double cacheValues[][] = null;
    /**
     * The delay in getNextPeriod is spread 40% below and above the requested value.
     */
    private static double lowerrandomizeFactor = 0.40D;
    private static double upperrandomizeFactor = 0.40D;
    public static double midFactor = 1.5D;

    private GetCPU() { }

    /**
     * Double-checked creation under syncString, so concurrent first callers share one instance.
     */
    public static GetCPU getInstance(){
        if( getCPUObj == null ) {
            synchronized( syncString ) {
                if( getCPUObj == null ) {
                    getCPUObj = new GetCPU();
                }
            }
        }
        return getCPUObj;
    }
    /**
     * Spreads cDelay over the factor range. For 45000 ms the range is 27000 to 63000, and a random
     * value of 0.5 gives 45000.
     */
    public static long getNextPeriod(long cDelay) {
      double upperBound = cDelay*(1D + upperrandomizeFactor);
      double lowerBound = cDelay*(1D - lowerrandomizeFactor);
      double val = lowerBound+(getRandom()*(upperBound-lowerBound));
      return (long)val;
    }
    /**
     * Takes the last two digits of the current millisecond time. For example, 1234557 gives 0.57,
     * while 1234507 gives 0.07, which is raised to 0.1, so results range from 0.1 to 0.99.
     */
    public static double getRandom() {
          long ctime = System.currentTimeMillis();
          long fac = ctime%100;
          double factor = fac*0.01;
          if(factor < 0.1) {
              factor = 0.1D;
          }
          return factor;
    }
    public ArrayList getGetCPUData() {
     synchronized( syncString ) {
      // The timeout is four times the last collection's duration, clamped to 30–90 s. A 10 s run
      // gives 40000 ms; 1.5 times that is 60000, which getNextPeriod spreads over 36000–84000 ms.
      // Before any run the duration is about 0, so the 30 s floor applies.
      myTimeout = 4*(endTime-startTime);
      if(myTimeout < cachePeriod) {
          myTimeout = cachePeriod;
      } else if(myTimeout > three_cachePeriod) {
          myTimeout = three_cachePeriod;
      } else if (myTimeout > eight_cachePeriod) {
          myTimeout = eight_cachePeriod;
      }

      long nextPeriod = (long)(midFactor*myTimeout);
      nextPeriod = getNextPeriod(nextPeriod);
      // A call within the randomized period of the previous run returns the cached lists without
      // querying any counters.
      if( ( System.currentTimeMillis() - lastRunTime ) < nextPeriod  && lastResults  != null ) {
             return lastResults;
      }

      outputList     = new ArrayList();
      outList        = new ArrayList();
      errList        = new ArrayList();
      outputList.add( outList );
      outputList.add( errList );

      System.out.println("[GetCPU] execution start at "+new Date());
      // startTime is set before the query and endTime only after a full run. The early returns
      // below leave endTime unchanged, so the next measured duration is negative and clamps to the
      // 30 s floor.
      startTime = System.currentTimeMillis();

      EgJNAUtilities jna = new EgJNAUtilities();
      instances = jna.getWinProcesseInstances();

      // With no process instances, empty lists are cached and published, and lastRunTime advances
      // so calls within the period are served from the cache.
      if( instances == null || instances.length == 0 )  {
          lastResults = outputList;
          finishWork();
          lastRunTime = System.currentTimeMillis();
          return outputList;
      }

      if(egPerfUtil == null) {
          egPerfUtil = new EgPerfInstrumentation();
      }


      values = egPerfUtil.getCounterValue( object, instances, counters );
      if( values == null || values.length == 0 ) {
            // The instrumentation object is released so the next run builds a fresh one. instances
            // is cleared so finishWork publishes null names alongside the null values.
            stopTest();
            instances = null;
            lastResults = outputList;
            finishWork();
            lastRunTime = System.currentTimeMillis();
            return outputList;
      }

      // sum up the CPU usage and build the per-process lines
      String namesLine   = "";
        int len = instances.length;
        double totalCPU = 0D;
        boolean hasTotal = false;
        int  totalindx    = -1;
        ArrayList tempList = new ArrayList();
        String processNames[] = new String[len];

        for( int i = 0; i < len; i++ ) {
          String inst = instances[i];
          // Once _Total is seen, its value replaces whatever was summed before and summing stops.
          // Without a _Total instance, the total is the sum of the positive CPU values.
          if( !hasTotal ) {
              if( inst.equalsIgnoreCase( "_Total" ) ) {
                 totalCPU = values[i][8];
                 hasTotal = true;
                 totalindx = i;
               } else {
                if( values[i][8] > 0 ) {
                  totalCPU += values[i][8];
                }
              }
          }
          // A suffix after '#', as in "svchost#2", is dropped so the line shows "svchost"; a '#'
          // at position 0 is kept.
          int indx = inst.indexOf( "#" );
          if( indx > 0 ) {
            inst = inst.substring( 0, indx );
          }
          processNames[i] = inst;

          // The names line takes the form "##a#b#c".
          if( i == 0 ) {
              namesLine = "##"+inst;
          } else {
            namesLine = namesLine+"#"+inst ;
          }
          // _Total gets a "#1:" line and appears in the names line; only the "#2:" loop below
          // skips it.
          tempList.add( "#1:"+inst+"="
                  + values[i][0]+"#"
                  + values[i][1]+"#"
                  + values[i][2]+"#"
                  + values[i][3]+"#"
                  + values[i][4]+"#"
                  + values[i][5]+"#"
                  + values[i][6]+"#"
                  + values[i][7]
            );
      }
       outList.add( namesLine );
       outList.addAll( tempList );

       // A zero total is replaced by 1 so the division below stays defined.
       if(totalCPU == 0 )  totalCPU = 1.0D;

       for( int i = 0; i < len; i++ ) {
         String inst = processNames[i];
         if(i == totalindx) {
             continue;
         }
         // Converts to a percentage of the total: with _Total at 50 and a process at 20, the line
         // carries 40.0. Zero or negative values pass through unscaled.
         double cVal = values[i][8];
         if(cVal > 0) {
            cVal = (cVal/totalCPU)*100D;
         }

         String infoLine = "#2:"+inst+"="
           + cVal+"#"
           + values[i][1]+"#"
           + values[i][9]+"#"
           + values[i][10]+"#"
           + values[i][11]+"#"
           + values[i][12]+"#"
           + values[i][13]+"#"
           + values[i][14]+"#"
           + values[i][15];
       outList.add(infoLine);

      }

      outputList.set( 0, outList );
      lastResults = outputList;
      lastRunTime = System.currentTimeMillis();
      endTime = lastRunTime;
      System.out.println("[GetCPU] execution end at "+new Date());
      // finishWork publishes the new matrix before stopTest releases the instrumentation, which is
      // dropped after every full run.
      finishWork();
      stopTest();
          
      return outputList;
      }
  }
  /**
   * Replaces cacheResults with a new two-element Vector instead of changing the old one, so a
   * reader holding the old Vector keeps a matching pair.
   */
  private void finishWork() {
    if (instances != null) {
        cacheInstances = instances;
    } else {
        cacheInstances = null;
    }
    if (values != null) {
        cacheValues = values;
    } else {
        cacheValues = null;
    }
    cacheResults  = new Vector();
    cacheResults.add(cacheInstances);
    cacheResults.add(cacheValues);
  }
  private void stopTest() {
      if(egPerfUtil != null ) {
         egPerfUtil.stop();
      }
      egPerfUtil = null;
  }

  public static void main(String[] args) {
      GetCPU cpu = GetCPU.getInstance();
      if(args.length == 0) {
          // The install directory comes from the first argument, otherwise from the
          // EGVMAGENT_INSTALL_DIR environment variable; errors while reading it are ignored.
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
      ArrayList data = cpu.getGetCPUData();
      System.out.println(data);
  }
}
