/*
 * Runs bin/AppLaunch.exe under the given install home on a background thread. The static
 * isThreadStarted flag stops a new object from starting its thread while a run is flagged. run
 * first force-kills any running AppLaunch.exe process tree, then executes the program, clears the
 * flag and prints any error lines it got back.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class VmgAppLaunchTestThread extends Thread {
    private static String synch = new String("gk");
    public static boolean isThreadStarted=false;
    private String installHome = "";

    public VmgAppLaunchTestThread(String installHome) {
        this.installHome = installHome;
        
        if(isThreadStarted){
            return;
        }
        
        while(true){
            // The flag is checked and set under the synch lock, so two constructors running at
            // once cannot both start the thread.
            synchronized (synch) {
                if(!isThreadStarted){
                    isThreadStarted = true;
                    start();
                    return;
                }
            }
            if (isThreadStarted) {
                return;
            }
            try {
                Thread.sleep(4 * 1000);
            } catch (Exception ee) {
            }
        }
    }

    public void run() {
        try {
            isThreadStarted = true;
            killAppLaunchProcess();
            ArrayList resList = EgUtilities.createInstance().getExecOutputLines(installHome + "/bin/AppLaunch.exe");
            isThreadStarted = false;
            // Element 1 of the exec result is read as the list of error output lines.
            if (resList != null && resList.size() >= 2) {
                ArrayList errList = (ArrayList) resList.get(1);

                if (errList != null && errList.size() > 0) {
                    System.out.println("[VmgAppLaunchTestThread] err " + errList.toString());
                }
            }
        } catch (Exception ex) {
            // The flag is also cleared on failure; otherwise no later object could ever start a
            // run.
            isThreadStarted = false;
            System.out.println("[VmgAppLaunchTestThread] Exception occurred : " + ex);
            String errMsg = ex.getMessage();
            System.out.println("[VmgAppLaunchTestThread] error--->" + errMsg);
        }
    }

    public void killAppLaunchProcess() {
        try {
            // /F forces the kill, /T also ends child processes, and /IM matches by image name.
            EgUtilities.createInstance().getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");
        } catch (Exception ex) {

        }
    }
}
