import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * This class uses GetCPU to fetch browser activity data for Internet
 * Explorer, Chrome, Firefox and Edge via JNA Pdh
 */
public class BrowserActivity {

    private static String object = "Process";

    private static String[] counters = {
        "Working Set",
        "ID Process",
        "Handle Count",
        "Thread Count",
        "Virtual Bytes",
        "Private Bytes",
        "Pool Paged Bytes",
        "Pool Nonpaged Bytes",
        "% Processor Time",
        "IO Data Bytes/sec",
        "IO Data Operations/sec",
        "IO Read Bytes/sec",
        "IO Write Bytes/sec",
        "Page Faults/sec",};
    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private String[] instances = null;

    private double[][] values = null;
    public static String syncString = new String("BrowserActivity");

    private static long lastRunTime = 0L;
    private static long cachePeriod = 10000;//mSec
    private static ArrayList lastResults = new ArrayList();
    private static BrowserActivity browserActivityObj = null;

    private static GetCPU getCPU = GetCPU.getInstance();

    private BrowserActivity() {

    }

    /**
     * Creates the single instance lazily, under the same syncString lock that serializes
     * getBrowserActivityData.
     */
    public static BrowserActivity getInstance() {
        if (browserActivityObj == null) {
            synchronized (syncString) {
                if (browserActivityObj == null) {
                    browserActivityObj = new BrowserActivity();
                }
            }
        }
        return browserActivityObj;
    }

    /**
     * Index 0 of GetCPU's cache must be a String[] of instance names, and index 1 a double[][]
     * with one row per instance. Any other type fails the cast.
     */
    private void getFromCache() {
        instances = (String[]) getCPU.cacheResults.get(0);
        values = (double[][]) getCPU.cacheResults.get(1);
    }

    /**
     * Returns [outList, errList], and errList is always empty. The result is reused for 10
     * seconds, and the same list object goes to every caller in that window, so callers must not
     * modify it.
     */
    public ArrayList getBrowserActivityData() {
        synchronized (syncString) {
            if (System.currentTimeMillis() - lastRunTime < cachePeriod && lastResults != null) {
                return lastResults;
            }

            getCPU.getGetCPUData();

            getFromCache();

            // The early returns below keep GetCPU's sample time, so an empty result is cached from
            // when GetCPU sampled.
            lastRunTime = getCPU.lastRunTime;

            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add(outList);
            outputList.add(errList);

            if ((instances == null) || (instances.length == 0)) {
                lastResults = outputList;
                return outputList;
            }

            if ((values == null) || (values.length == 0)) {
                instances = null;
                lastResults = outputList;
                return outputList;
            }

            int count = 0;
            String name = "";
            String cText = "";
            for (int i = 0, iLen = instances.length; i < iLen; i++) {
                name = instances[i];
                // The header line lists every matching process with any "#n" suffix dropped. For
                // example, chrome, chrome#1 and firefox give "##chrome#chrome#firefox". If nothing
                // matches, an empty string is still added as the first line.
                if ((name.indexOf("iexplore") >= 0) || (name.indexOf("chrome") >= 0) || (name.indexOf("firefox") >= 0)
                || (name.indexOf("MicrosoftEdge") >=0) || (name.indexOf("MicrosoftEdgeCP") >= 0)) {
                    int iPos = name.indexOf("#");
                    // iPos > 0 leaves a name that starts with "#" intact.
                    if (iPos > 0) {
                        name = name.substring(0, iPos);
                    }

                    if (count == 0) {
                        cText = "##" + name;
                        count++;
                    } else {
                        cText = cText + "#" + name;
                    }
                }
            }

            outList.add(cText);

            double divFactor = 0.0d;
            boolean hasTotal = false;
            //Look for _Total and use that
            for (int i = 0, iLen = instances.length; i < iLen; i++) {
                if (instances[i].equalsIgnoreCase("_Total")) {
                    hasTotal = true;
                    // Columns are read by position, so GetCPU's column order must not change.
                    // Column 8 is both the numerator and the divisor of the CPU share.
                    divFactor = values[i][8];
                    break;
                }
            }

            // Without _Total, the divisor is the sum of the positive column-8 values, so failed
            // reads (-5) do not lower it.
            if (!hasTotal) {
                for (int i = 0, iLen = instances.length; i < iLen; i++) {
                    if (values[i][8] > 0) {
                        divFactor += values[i][8];
                    }
                }
            }

            // Avoids division by zero. The shares then stay as the raw values.
            if (divFactor == 0) {
                divFactor = 1;
            }

            double cUsage = 0.0d;

            //1st batch sent
            for (int i = 0, iLen = instances.length; i < iLen; i++) {
                name = instances[i];
                if ((name.indexOf("iexplore") >= 0) || (name.indexOf("chrome") >= 0) || (name.indexOf("firefox") >= 0)
                || (name.indexOf("MicrosoftEdge") >=0) || (name.indexOf("MicrosoftEdgeCP") >= 0)) {
                    int iPos = name.indexOf("#");
                    if (iPos > 0) {
                        name = name.substring(0, iPos);
                    }

                    // One "#1:" line per browser process, in the form name=col0#col1#...#col7.
                    cText = "#1:" + name + "=" + values[i][0] + "#" + values[i][1]
                            + "#" + values[i][2] + "#" + values[i][3]
                            + "#" + values[i][4] + "#" + values[i][5]
                            + "#" + values[i][6] + "#" + values[i][7];
                    outList.add(cText);
                }
            }

            //2nd batch sent
            for (int i = 0, iLen = instances.length; i < iLen; i++) {
                name = instances[i];
                if ((name.indexOf("iexplore") >= 0) || (name.indexOf("chrome") >= 0) || (name.indexOf("firefox") >= 0)
                || (name.indexOf("MicrosoftEdge") >=0) || (name.indexOf("MicrosoftEdgeCP") >= 0)) {
                    int iPos = name.indexOf("#");
                    if (iPos > 0) {
                        name = name.substring(0, iPos);
                    }

                    // Only positive values are scaled. With a divisor of 400, a value of 50
                    // becomes 12.5, while zero and negative values pass through unchanged.
                    cUsage = values[i][8];
                    if (cUsage > 0) {
                        cUsage = (cUsage / divFactor) * 100.0d;
                    }

                    // The "#2:" line carries the share, then column 1 again, then columns 9-13.
                    // This way both lines for a process repeat column 1.
                    cText = "#2:" + name + "=" + cUsage
                            + "#" + values[i][1] + "#" + values[i][9]
                            + "#" + values[i][10] + "#" + values[i][11]
                            + "#" + values[i][12] + "#" + values[i][13];
                    outList.add(cText);
                }
            }

            //Set the 1st element of outputList to outList
            outputList.set(0, outList);

            lastResults = outputList;
            // The cache window restarts after a full rebuild.
            lastRunTime = System.currentTimeMillis();

            return outputList;
        }
    }


    /**
     * For a standalone run, the install directory comes from the first argument, or else from
     * EGVMAGENT_INSTALL_DIR when that is set and non-blank.
     */
    public static void main(String[] args) {

        BrowserActivity browserActivity = BrowserActivity.getInstance();

        if(args.length == 0) {
            try{
                String EGVMAGENT_INSTALL_DIR = System.getenv("EGVMAGENT_INSTALL_DIR");
                if(EGVMAGENT_INSTALL_DIR != null && EGVMAGENT_INSTALL_DIR.trim().length() > 0){
                    EgInstallInfo.setInstallDir(EGVMAGENT_INSTALL_DIR);
                }
            }catch(Exception e){}
        }else{
            EgInstallInfo.setInstallDir(args[0]);
        }

        ArrayList outputList = browserActivity.getBrowserActivityData();
        System.out.println(outputList);

    }

}
