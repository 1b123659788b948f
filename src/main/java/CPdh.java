import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Pdh;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class uses JNA Pdh to fetch perfmon counter data
 */
public class CPdh {

    private String object;
    private String[] counters;
    private String[] instances;
    private Pdh pdh = null;
    public static final WinDef.LCID systemLCID = Kernel32.INSTANCE.GetSystemDefaultLCID();
    public static final WinDef.LCID userLCID = Kernel32.INSTANCE.GetUserDefaultLCID();
    /**
     * A user LCID of 0x409 or 0x0809 counts as English. Every other locale adds counters by their
     * English names.
     */
    public static final boolean isEnglishLocale = ((userLCID.intValue() == 0x409) || (userLCID.intValue() == 0x0809));
    private WinNT.HANDLEByReference pdhHandle = new WinNT.HANDLEByReference();
    private WinNT.HANDLE queryHandle = null;
    private int PDH_FMT_DOUBLE = 0x00000200;
    /**
     * PDH_FMT_NOCAP100 lets percentage counters exceed 100, for example processor time summed over
     * several cores.
     */
    private int PDH_FMT_NOCAP100 = 0x00008000;
    private boolean withInstance = false;
    private boolean isSleep = false;
    private ArrayList counterPaths = null;
    private ArrayList handlesList = null;
    /**
     * Milliseconds between the two samples taken when isSleep is set.
     */
    private long sleepTime = 500;    	/* default to half a second */

    public CPdh() {
        this.pdh = Pdh.INSTANCE;
    }

    /**
     * Non-instance mode. Paths come from getCounterPaths.
     */
    public CPdh(String object, String[] counters) {
        this.object = object;
        this.counters = counters;
        this.pdh = Pdh.INSTANCE;
        this.withInstance = false;
    }

    public CPdh(String object, String[] instances, String[] counters) {
        this.object = object;
        this.counters = counters;
        this.instances = instances;
        this.pdh = Pdh.INSTANCE;
        this.withInstance = true;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setCounters(String[] counters) {
        this.counters = counters;
    }

    public void removeInstances() {
        this.instances = null;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setSleep(boolean isSleep) {
        this.isSleep = isSleep;
    }

    public static String getSystemLocale() {
        String hString = Integer.toHexString(Kernel32.INSTANCE.GetSystemDefaultLCID().intValue());
        System.out.println("System Locale in hex format 0x" + hString);
        return hString;
    }

    public static String getUserLocale() {
        String hString = Integer.toHexString(Kernel32.INSTANCE.GetUserDefaultLCID().intValue());
        System.out.println("Current User Locale in hex format 0x" + hString);
        return hString;
    }

    /**
     * Compares the two lists as sets and ignores order. True if exactly one of them is null.
     * Duplicates are not counted: ["a","a","b"] against ["a","b","b"] gives false.
     */
    public boolean diffInstances(String[] newInstances) {
        if (newInstances == null && this.instances == null) {
            return false;
        }

        if (newInstances == null && this.instances != null) {
            return true;
        }

        if (this.instances == null && newInstances != null) {
            return true;
        }

        //Check length of the newInstances list and this.instances
        if (newInstances.length != this.instances.length) {
            return true;
        }

        boolean diffList = true;

        for (int ii = 0; ii < newInstances.length; ii++) {
            diffList = true;
            for (int jj = 0; jj < this.instances.length; jj++) {
                if (this.instances[jj].equals(newInstances[ii])) {
                    diffList = false;
                    break;
                }
            }

            if (diffList) {
                return true;
            }
        }

        //One more check with this.instances loop
        for (int ii = 0; ii < this.instances.length; ii++) {
            diffList = true;
            for (int jj = 0; jj < newInstances.length; jj++) {
                if (newInstances[jj].equals(this.instances[ii])) {
                    diffList = false;
                    break;
                }
            }

            if (diffList) {
                return true;
            }
        }

        return false;
    }


    /**
     * queryHandle is set only on success. On failure it keeps its previous value, so
     * isValidPdhQueryHandle may still return true.
     */
    public boolean InitializePdh() {
        boolean bStatus = true;
        this.pdhHandle = new WinNT.HANDLEByReference();
        int status = pdh.PdhOpenQuery(null, null, pdhHandle);
        if(status == WinError.ERROR_SUCCESS){
            this.queryHandle = pdhHandle.getValue();
        }else{
            bStatus = false;
        }

        return bStatus;
    }

    public boolean isValidPdhQueryHandle() {
        if(this.queryHandle == null)
            return false;
        return true;
    }


    /**
     * Builds one "\Object\Counter" path per counter, without instances.
     */
    public void getCounterPaths() {
        this.counterPaths = new ArrayList();
        String path = "";
        for (int ii = 0; ii < this.counters.length; ii++) {
            path = "\\" + this.object + "\\" + this.counters[ii];
            counterPaths.add(path);
        }
    }

    /**
     * Rebuilds the paths only when the instance set changes, after closing the existing counters.
     * A true return means addCounters must run again before values are read. Paths are
     * instance-major: instances a, b with counters x, y give a/x, a/y, b/x, b/y.
     */
    public boolean getCounterPathWithInstances(String[] newInstances) {
        boolean bDiff = false;
        if (this.instances == null || diffInstances(newInstances)) {
            this.instances = newInstances;
            this.withInstance = true;
            bDiff = true;
            this.closeCounterHandles();
            this.counterPaths = new ArrayList();
            if (this.withInstance) {
                String path = "";
                for (int ii = 0; ii < this.instances.length; ii++) {
                    for (int jj = 0; jj < this.counters.length; jj++) {
                        path = "\\" + this.object + "(" + this.instances[ii] + ")" + "\\" + this.counters[jj];
                        counterPaths.add(path);
                    }
                }
            }

        }

        return bDiff;
    }


    /**
     * Requires an open query and built counterPaths. handlesList ends up with the same length and
     * order as counterPaths.
     */
    public void addCounters() {
        int res = 0;
        String path = "";
        WinNT.HANDLEByReference newHandleRef = new WinNT.HANDLEByReference();
        WinNT.HANDLE handle = null;
        newHandleRef.setValue(handle);
        this.handlesList = new ArrayList();
        for (int ii = 0; ii < this.counterPaths.size(); ii++) {
            newHandleRef.setValue(handle);
            path = (String) this.counterPaths.get(ii);
            if (!isEnglishLocale) {
                res = pdh.PdhAddEnglishCounter(this.queryHandle, path, null, newHandleRef);
            } else {
                res = pdh.PdhAddCounter(this.queryHandle, path, null, newHandleRef);
            }
            if (res == WinError.ERROR_SUCCESS) {
                handle = newHandleRef.getValue();
                this.handlesList.add(handle);
            } else {
                // Placeholder handle keeps the list aligned with counterPaths
                handle = new WinNT.HANDLE();
                this.handlesList.add(handle);
            }
            // Cleared so that the next path starts with a null handle reference.
            handle = null;
        }

        return;
    }

    /**
     * Rate counters need two samples, so with isSleep set the query is sampled twice, sleepTime
     * apart. Any counter that fails to format, including placeholders, reads as -5.
     */
    private double[] getValues() {
        double[] returnValues = new double[this.handlesList.size()];
        int res = 0;
        pdh.PdhCollectQueryData(this.queryHandle);
        if (isSleep) {
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }

            pdh.PdhCollectQueryData(this.queryHandle);
        }

        WinNT.HANDLE handle = null;
        for (int j = 0; j < this.handlesList.size(); j++) {
            CustomPdh.PDH_FMT_COUNTERVALUE phValue = new CustomPdh.PDH_FMT_COUNTERVALUE();
            handle = (WinNT.HANDLE) this.handlesList.get(j);
            res = CustomPdh.INSTANCE.PdhGetFormattedCounterValue(handle.getPointer(), PDH_FMT_DOUBLE | PDH_FMT_NOCAP100, null, phValue.getPointer());

            if (res == WinError.ERROR_SUCCESS) {
                phValue.read();
                returnValues[j] = phValue.Value.doubleValue;
            } else {
                returnValues[j] = -5;
            }
            phValue = null;
        }

        return returnValues;
    }

    public double[] getCounterValues() {

        return getValues();
    }

    /**
     * Reshapes the flat instance-major values into [instance][counter]. With 14 counters, instance
     * 1, counter 2 comes from index 16. Requires handlesList to hold exactly instances × counters
     * entries.
     */
    public double[][] getCounterValuesForInstance() {
        int cnt = 0;
        double[][] retValues = new double[this.instances.length][this.counters.length];

        double[] tmpReturnValues = getCounterValues();

        for (int ii = 0; ii < this.instances.length; ii++) {
            for (int jj = 0; jj < this.counters.length; jj++) {
                retValues[ii][jj] = tmpReturnValues[cnt];
                cnt++;
            }
        }

        return retValues;
    }


    /**
     * Errors while removing counters are ignored. Both lists end up null, so the paths must be
     * rebuilt before addCounters.
     */
    public void closeCounterHandles() {
        int cSize = 0;
        WinNT.HANDLE handle = null;
        try {
            if (this.handlesList != null) {
                cSize = this.handlesList.size();
            }

            for (int ii = 0; ii < cSize; ii++) {
                handle = (WinNT.HANDLE) this.handlesList.get(ii);
                pdh.PdhRemoveCounter(handle);
                handle = null;
            }
        } catch (Exception e) {
        }

        if (this.handlesList != null) {
            this.handlesList.clear();
        }

        if (this.counterPaths != null) {
            this.counterPaths.clear();
        }

        this.handlesList = null;
        this.counterPaths = null;

    }

    /**
     * Clearing instances forces the next getCounterPathWithInstances to rebuild the paths. The
     * sleep flag also resets.
     */
    public void closeQueryHandle() {
        try {
            if (this.queryHandle != null) {
                pdh.PdhCloseQuery(this.queryHandle);
                this.queryHandle = null;
                this.instances = null;
                this.isSleep = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs EnumPdhInstances.exe from the install directory's lib folder and expects [outLines,
     * errLines] back. Lines starting with "eG_Error:" are skipped. Returns null when no instance
     * remains.
     */
    public static String[] discoverInstances(String object) {
        int debug = 0;
        Vector instancesList = new Vector();
        String[] instances = null;
        String command = EgInstallInfo.getInstallDir() + "/lib/EnumPdhInstances.exe \"" + object + "\"";

        ArrayList outputList = EgUtilities.createInstance().getExecOutputLines(command);

        if ((outputList == null) || (outputList.size() < 2)) {
            if (debug != 0) {
                System.out.println("[CPdh] instancesList is NULL or size is ZERO so return!");
            }
            return instances;
        }

        ArrayList outList = (ArrayList) outputList.get(0);
        if (outList != null) {
            int filterCount = outList.size();
            if (filterCount <= 0) {
                return null;
            }

            String instanceCatg = "";
            int counter = 0;

            for (int i = 0; i < filterCount; i++) {
                instanceCatg = (String) outList.get(i);

                if (instanceCatg != null) {
                    instanceCatg = instanceCatg.trim();
                    if (instanceCatg.startsWith("eG_Error:") == false) {
                        counter = 0;
                        String instancePrefix = instanceCatg + "#";
                        // Duplicate instance names get a "#<n>" suffix
                        for (int ii = 0; ii < instancesList.size(); ii++) {
                            String tinstanceCatg = (String) instancesList.get(ii);
                            if (tinstanceCatg.equalsIgnoreCase(instanceCatg) || tinstanceCatg.startsWith(instancePrefix)) {
                                counter++;
                            }
                        }

                        // Three "chrome" lines become chrome, chrome#1 and chrome#2. The
                        // exact-name match ignores case, but the "#" prefix match does not.
                        if (counter > 0) {
                            instanceCatg = instanceCatg + "#" + counter;
                        }

                        instancesList.addElement(instanceCatg);
                    }
                }
            }
        }

        int ent = instancesList.size();
        if (ent <= 0) {
            return null;
        }

        instances = new String[ent];
        for (int ii = 0; ii < ent; ii++) {
            instances[ii] = (String) instancesList.get(ii);
            if (debug != 0) {
                System.out.println("[CPdh] instances[" + ii + "]:" + instances[ii]);
            }
        }

        return instances;
    }

    public static void main(String[] args) {

        getSystemLocale();
        getUserLocale();

    }
}
