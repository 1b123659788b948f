/*
 * Produces TCP connection counts and a list of TCP table rows, each with its own 10-second cache
 * under one shared lock. getNetStatsData asks the instrumentation object for two four-value arrays
 * and prints them under the IPv4 and IPv6 headings. getNetStatsDDData reads the TCP rows through
 * that same object and keeps each row minus its last space-separated field. Only getNetStatsData
 * creates that object, so it has to run first on the instance, as main does.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class NetStats {
    public static String syncString = new String( "NetStats" );
    private static NetStats netStatObj = null;
    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    /**
     * Separate timestamps and results for the two methods, so one method's cache never serves the
     * other.
     */
    private static long lastRunTime = 0;
    private static long lastRunTimeDD = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
    private static ArrayList lastResultsDD = new ArrayList();
    /**
     * Created on first use and kept across calls; nothing in this class stops it.
     */
    private EgPerfInstrumentation egPerfUtil = null;
    private EgPerfInstrumentation egPerfUtil1 = null;

    private NetStats() { }

    public static NetStats getInstance(){
        if( netStatObj == null ) {
            synchronized( syncString ) {
                if( netStatObj == null ) {
                    netStatObj = new NetStats();
                }
            }
        }
        return netStatObj;
    }

public ArrayList getNetStatsData() {
  synchronized( syncString ) {
      // Within 10 s of the last run the same list is returned unchanged.
      if( ( System.currentTimeMillis() - lastRunTime ) < cachePeriod && lastResults  != null ) {
          return lastResults;
      }

      outputList     = new ArrayList();
      outList        = new ArrayList();
      errList        = new ArrayList();
      outputList.add( outList );
      outputList.add( errList );

      if(egPerfUtil == null) {
          egPerfUtil = new EgPerfInstrumentation();
      }

      // lData: active opens, passive opens, current connections, reset connections
      long lData[] = egPerfUtil.getNetStats(2);
      // A null or shorter array leaves that whole section out, so the output can hold neither, one
      // or both headings.
      if(lData != null && lData.length >= 4) {
         outList.add("TCP Statistics for IPv4");
         outList.add("Active Opens="+lData[0]);
         outList.add("Passive Opens="+lData[1]);
         outList.add("Current Connections="+lData[2]);
         outList.add("Reset Connections="+lData[3]);
      }
      // The second query's four values are printed in the same order under the IPv6 heading.
      lData = egPerfUtil.getNetStats(23);
      if(lData != null && lData.length >= 4) {
          outList.add("TCP Statistics for IPv6");
          outList.add("Active Opens="+lData[0]);
          outList.add("Passive Opens="+lData[1]);
          outList.add("Current Connections="+lData[2]);
          outList.add("Reset Connections="+lData[3]);
      }
      
      outputList.set( 0, outList );
      lastResults = outputList;
      lastRunTime = System.currentTimeMillis();
      return outputList;
  }
}
/**
 * Shares outputList, outList and errList with getNetStatsData; the shared lock keeps the two
 * methods from rebuilding them at the same time.
 */
public ArrayList getNetStatsDDData() {
  synchronized( syncString ) {
      if( ( System.currentTimeMillis() - lastRunTimeDD ) < cachePeriod && lastResultsDD  != null ) {
          return lastResultsDD;
      }

      outputList     = new ArrayList();
      outList        = new ArrayList();
      errList        = new ArrayList();
      outputList.add( outList );
      outputList.add( errList );


     if(egPerfUtil1 == null) {
         egPerfUtil1 = new EgPerfInstrumentation();
     }

     // egPerfUtil is set only by getNetStatsData, so this call needs that method to have run
     // first.
     String rows[] = egPerfUtil.getTCPRows();
     if(rows != null) {
        for(String row : rows) {
          if(row == null || row.trim().length() == 0) {
             continue;
          }
          // Keeps the trimmed text before the last space, so "a b c" gives "a b"; a row with no
          // space is dropped.
          int indx = row.lastIndexOf(" ");
          if(indx >= 0) {
             String name = row.substring(0,indx).trim();
             outList.add(name);
          }
        }
     }
     outputList.set( 0, outList );
      lastResultsDD = outputList;
      lastRunTimeDD = System.currentTimeMillis();
      return outputList;
      
  }
}

 
  public static void main(String[] args) {
      NetStats stat = NetStats.getInstance();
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
      ArrayList data = stat.getNetStatsData();
      ArrayList data1 = stat.getNetStatsDDData();
      System.out.println(data);
      System.out.println(data1);
  }
}
