import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * This class uses CitrixFramesInfo to fetch Thinwire and RoundTripTime for
 * Citrix hosts via WMI
 */
public class CitrixFrames {

    public static String syncString = new String("CitrixFrames");
    private static CitrixFrames citrixFramesObj = null;
    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private static long lastRunTime = 0L;
    private static long cachePeriod = 10000;//mSec
    private static ArrayList lastResults = new ArrayList();

    private CitrixFrames() {

    }

    /**
     * Creates the single instance lazily, under the same lock that guards getCitrixFramesData.
     */
    public static CitrixFrames getInstance() {
        if (citrixFramesObj == null) {
            synchronized (syncString) {
                if (citrixFramesObj == null) {
                    citrixFramesObj = new CitrixFrames();
                }
            }
        }
        return citrixFramesObj;
    }


    /**
     * Returns [outList, errList], and errList is always empty. Each rebuild is reused for 10
     * seconds, and every caller in that window gets the same list object.
     */
    public ArrayList getCitrixFramesData() {
        synchronized (syncString) {
            if (System.currentTimeMillis() - lastRunTime < cachePeriod && lastResults != null) {
                return lastResults;
            }

            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add(outList);
            outputList.add(errList);

            // Both WMI queries run again on every rebuild. A null result is treated as an empty
            // list.
            CitrixFramesInfo citrixFramesInfo = new CitrixFramesInfo();
            ArrayList bOut = citrixFramesInfo.getThinwireEnum();
            ArrayList rOut = citrixFramesInfo.getRoundTripTime();
            if (bOut == null) {
                bOut = new ArrayList();
            }

            if (rOut == null) {
                rOut = new ArrayList();
            }

            String output = "";

            // Thinwire lines come first, then round-trip lines. Null and blank entries are
            // dropped, and the rest are trimmed.
            for (int i = 0; i < bOut.size(); i++) {
                output = (String) bOut.get(i);
                if (output != null && output.trim().length() != 0) {
                    output = output.trim();
                    outList.add(output);
                }
            }
            for (int i = 0; i < rOut.size(); i++) {
                output = (String) rOut.get(i);
                if (output != null && output.trim().length() != 0) {
                    output = output.trim();
                    outList.add(output);
                }
            }

            //Set the 1st element of outputList to outList
            outputList.set(0, outList);

            lastResults = outputList;
            lastRunTime = System.currentTimeMillis();

            return outputList;
        }
    }

    /**
     * The install directory comes from the first argument, or else from EGVMAGENT_INSTALL_DIR when
     * that is set and non-blank.
     */
    public static void main(String[] args) {

        CitrixFrames citrixFrames = CitrixFrames.getInstance();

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

        ArrayList outputList = citrixFrames.getCitrixFramesData();
        System.out.println(outputList);

    }

}
