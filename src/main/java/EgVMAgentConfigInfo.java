import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.File;
import java.util.Date;

/**
 * This class loads the values used by the VM Agent
 * through the INI files.
 * UseJNI & TimeToCheckManagerConnection values - Given under the [VMAGENT_SETTINGS]
 *
 */
public class EgVMAgentConfigInfo {

    public static boolean useJni = true;
    
    /**
     * The default is 15 minutes, 900000 ms.
     */
    public static long timeToCheckMgrCon=15l*60l*1000l;

    /**
     * The path is resolved once, at class initialization, so the install directory must be set
     * before this class is first used.
     */
    public static String egvmagentConfigFile =EgInstallInfo.getInstallDir()+"/lib/egvmagent_config.ini";

    public static long lastUpdateTime = 0;

    /**
     * The file is re-read at most once every 15 minutes.
     */
    public static long diffTime = 15l*60l*1000l;

    /**
     * A distinct String object, so this lock is not shared with any interned "egvmagent_config"
     * literal.
     */
    public static String sync = new String("egvmagent_config");

    /**
     * A missing file, or any exception, leaves the current values as they are.
     */
    public static void update() {
        File f=null;
        IniFile iniFile=null;
        try{
            f=new File(egvmagentConfigFile);
            if(!f.exists())
                return;
            synchronized(sync) {
                // lastUpdateTime starts at 0, so the first call always reads the file.
                if((System.currentTimeMillis()-lastUpdateTime)<diffTime){
                    return;
                }

                String tempString=null;
                iniFile=new IniFile(egvmagentConfigFile);
                // Reading the UseJNI Key
                tempString=iniFile.getValue("VMAGENT_SETTINGS", "UseJNI");
                String timeToCheckMConString=iniFile.getValue("VMAGENT_SETTINGS", "TimeToCheckManagerConnection");
                // A blank or missing UseJNI keeps the current value. Any value other than true or
                // yes turns JNI off.
                if(tempString!=null && tempString.trim().length()>0) {
                    if(tempString.trim().equalsIgnoreCase("true") || tempString.trim().equalsIgnoreCase("yes")) {
                        useJni=true;
                    }else {
                        useJni=false;
                    }
                }
                if(timeToCheckMConString!=null && timeToCheckMConString.trim().length()>0){
                    // The value is in minutes. An unparsable value falls back to 15, which is
                    // 900000 ms.
                    long l_timeToCheck=15;
                    try{
                        l_timeToCheck = Long.parseLong(timeToCheckMConString.trim());
                    }catch(Exception e) {
                        l_timeToCheck=15;
                    }
                    timeToCheckMgrCon=l_timeToCheck*60l*1000l;
                }
                System.out.println("[EgVMAgentConfigInfo] useJni "+useJni + " timeToCheckMgrCon "+timeToCheckMgrCon+" at "+new java.util.Date());
                // Set only after a full read, so a failed read is retried on the next call.
                lastUpdateTime=System.currentTimeMillis();
            }
        }catch(Exception e) {
        }
    }

    /**
     * This method returns the time in MILLISECONDS to check the connection with manager
     * 15 MINS. - by default
     *
     */
    public static long getTimeToCheckManagerConnection(){
        update();
        return timeToCheckMgrCon;
    }

    /**
     * This method returns whether to use Jni or exec method
     * VMagent by default runs with Jni 
     *
     */
    public static boolean isUseJni(){
    	       // Calling on every lookup is cheap because of the diffTime throttle.
    	       update();
        return useJni;
    }

    /**
     * This method just for testing.
     */
    public static void main(String []a_args) {
        // This only loads the class. It does not call update().
        new EgVMAgentConfigInfo();
    }
}
