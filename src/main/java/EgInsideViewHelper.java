/*
 * Runs monitoring executables and scripts periodically, with one worker thread per command. Shared
 * static tables are keyed by the full command string: commands holds its last-request time,
 * diffTimes its interval, outputs the latest output written by its worker, and threadHash the
 * worker itself. run() loops forever. On each pass it starts workers for new commands, gives
 * existing workers the shortest usable interval and drops stale commands every two hours. Once an
 * hour it reads the vm-js handle count from vmgoshandletest.exe output and launches an agent
 * restart when the count reaches 10000.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class EgInsideViewHelper extends Thread
{
	/**
	 * Command string to the Long time it was last requested; checkAndRemoveCmds counts an entry
	 * with no value as time 0.
	 */
	public static Hashtable commands = new Hashtable();
	/**
	 * Command string to the output list stored by its worker; checkAndRestartVmAgent treats
	 * element 0 of that list as the output lines.
	 */
	public static Hashtable outputs = new Hashtable();
	/**
	 * Command string to its run interval in milliseconds, read only by getDiffTime.
	 */
	public static Hashtable diffTimes = new Hashtable();
	public static Hashtable threadHash = new Hashtable();
	/**
	 * Filled pairwise from measures[i] and measuresDD[i], so those two arrays must keep the same
	 * length and order.
	 */
	public static Hashtable testDDMapHash = new Hashtable();
    public static Hashtable ddTestMapHash = new Hashtable();
	
	public static ArrayList separateCmds = new ArrayList();    
	public static ArrayList usersCmds = new ArrayList();

	private static String[] measures = {
		"vmgdiskactivitytest.exe",
		"vmgsystemtest.exe",
	};
	private static String[] measuresDD = {
		"vmgdiskactivitytest_dd.exe",
		"vmggetcpu.exe",
	};
	
	
	private static String[] separateCmd = {
		"eg_diskalign.vbs", 
		"eg_diskspace.vbs",
		"vmgpagefiletest.exe",
		"vmgwinmemorytest.exe",
		"vmgwinservicetest.vbs",
        "vmgoshandletest.exe",
        "vmgpvdisktest.vbs",
		"\"netstat /s\"",
	};
	
	/**
	 * A command whose first word is in this list is dropped in run() once its last-request time is
	 * more than usersCmdCheckTime old.
	 */
	private static String[] usersCmd = {
		"vmgctxxcxaframe.vbs",
		"vmgicasessiontest.exe",
		"vmgpcoipsession.exe",
		"remotefxusers.vbs",
		"vmgblasttest.exe",
		"vmgctxxcxaeuem.vbs",
        "nfping.exe",
	};
	
	
	/**
	 * Default interval of 150000 ms (2.5 minutes), used when getDiffTime finds no usable interval.
	 */
	private static long cmdTime = 150000;
	private static long cmdCheckTime = 7200000; // 2 * 3600 * 1000
	private static long usersCmdCheckTime = 20 * 60 * 1000; //20 minutes
	
	private static long lastCmdCheckTime = System.currentTimeMillis();
	
	private static long maxHandleCount = 10000; 
	private static long maxHandleCountCheckTime = 1 * 60 * 60 * 1000; // 60 minutes.
	private static long lastHandleCountCheckTime = System.currentTimeMillis();
	
	private static String installDir = "";
	private static int maxCmdThreads = 100;
	
	private EgUtilities util = null;
	
	String javaCmd = "java";
	
	public EgInsideViewHelper(String installDir){
		this.installDir = installDir;
		this.util = EgUtilities.createInstance();
		
		int len = measures.length;
		for ( int i = 0;i < len;i++ ) {
			String k1 = measures[i];
			String k2= measuresDD[i];
			testDDMapHash.put(k1,k2);
            ddTestMapHash.put(k2,k1);
		}
		
		len = separateCmd.length;
        for ( int i = 0;i < len;i++ ) {
        	String k = separateCmd[i];
            this.separateCmds.add(k);
        }
		
		len = usersCmd.length;
        for ( int i = 0;i < len;i++ ) {
        	String k = usersCmd[i];
            this.usersCmds.add(k);
        }
        
        
        String os = System.getProperty("os.name").toLowerCase();
		String javaVer = System.getProperty("java.version");

		String loggingJavaOpts = null;
		// This is a plain string comparison. "11.0.2" sorts after "10.0". "1.8.0" sorts before
		// "10.0" because '.' precedes '0', but after "1.7", so it takes the minidump branch.
		if(javaVer.compareTo("10.0")>0) {
			 //-XX:-CreateCoredumpOnCrash ==> do not generate core dump
			 loggingJavaOpts = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateCoredumpOnCrash";
			 if(os.indexOf("win")>=0) { //Windows Platform
			     loggingJavaOpts = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateCoredumpOnCrash";
			 }
		 }
		 else if(javaVer.compareTo("1.7")>0){
			 //-XX:-CreateMinidumpOnCrash ==> do not generate minidump
			 loggingJavaOpts = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateMinidumpOnCrash";
			 if(os.indexOf("win")>=0) { //Windows Platform
			     loggingJavaOpts = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateMinidumpOnCrash";
			 }
		 }
		 else if(javaVer.compareTo("1.6")>0) {
			 loggingJavaOpts = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null";
			 if(os.indexOf("win")>=0) { //Windows Platform
			     loggingJavaOpts = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL";
			 }
		 }
		 // javaCmd becomes "java" plus these options; checkAndRestartVmAgent later splits it on
		 // spaces to build the restart command.
		 if(loggingJavaOpts!=null)
		     javaCmd = javaCmd+" "+loggingJavaOpts;
		
		
	}
	
	public void run() {
		long diffTime = getDiffTime();
		
		while(true) {

            // Deadline for this pass; if the pass and any cleanup run past it, the next sleep
            // shrinks to 5 seconds.
            long startTime = System.currentTimeMillis() + diffTime;
			
			try {
				
				Enumeration cmds = commands.keys();
				while ( cmds.hasMoreElements() ) {
					String s = (String) cmds.nextElement();
                    String baseName="";
                    // baseName is everything after the last '/', so a command with no '/' has an
                    // empty baseName and an empty theCmd.
                    int index = s.lastIndexOf("/");
                    if ( index >= 0 ) {
                     baseName = s.substring(index + 1).trim();
                    }
					String theCmd = baseName;
					int k = theCmd.indexOf(" ");
					if ( k > 0 )
						theCmd = theCmd.substring(0,k);
                        
					// A missing time counts as -1, so such a command is always old enough to be
					// dropped.
					if ( usersCmds.contains(theCmd) ) {
						Long lastTime = (Long) commands.get(s);
						if ( (System.currentTimeMillis() - (  (lastTime != null )?lastTime.longValue():-1 ) ) > usersCmdCheckTime ) {
							System.out.println("[EgInsideViewHelper] Going to remove cmd "+s+" from commands hashtable and continue!");
							commands.remove(s);
							continue;
						}
					}
					
					if(ddTestMapHash.containsKey(baseName)) { // dd measures are run by the thread of their test
						continue;
					}
					
					
					EgInsideViewHelperThread ivht = (EgInsideViewHelperThread) threadHash.get(s);
					if ( ivht == null ) {
						ivht = new EgInsideViewHelperThread(s,diffTime);
						threadHash.put(s,ivht);
						// Wait 532 ms after each new worker so their first runs are staggered.
						try { Thread.sleep(532*1); } catch(Exception ignore) {};
					}
					else {
						// An existing worker picks up the new interval when it computes its next
						// sleep.
						ivht.cmdSleepTime = diffTime;
					}

				} // end of while(cmds.hasMoreElements())
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			long time = System.currentTimeMillis();
            
            if ( (time - lastCmdCheckTime) >= cmdCheckTime ) {
            	checkAndRemoveCmds();
				lastCmdCheckTime = System.currentTimeMillis();
				time = System.currentTimeMillis();
            }
            
			// Example: with diffTime 135000 and a pass that took 140000 ms, waitTime is negative,
			// so the loop sleeps only 5000 ms.
			long waitTime = startTime - time;
			if ( waitTime <= 0 )
                diffTime = 5000;
            else
				diffTime = getDiffTime();
			
			try {
				Thread.sleep(diffTime);
			}catch(Exception ignore) {}

        	if ( (System.currentTimeMillis() - lastHandleCountCheckTime) >= maxHandleCountCheckTime ) {
		      checkAndRestartVmAgent();
		      lastHandleCountCheckTime = System.currentTimeMillis();
		   }
		}
	}
	
	/**
	 * Gathers each command whose last request is at least cmdCheckTime (2 hours) old, then after
	 * the scan removes it from every shared table and flags its worker.
	 */
	private void checkAndRemoveCmds() {
		ArrayList cmdsToRemove = new ArrayList();
		long time = System.currentTimeMillis();
		
		Enumeration cmds = commands.keys();
		long timeV = 0;
		while ( cmds.hasMoreElements() ) {
			String s = (String) cmds.nextElement();
			timeV = 0;
			Object lastTimeObj = commands.get(s);
			if(lastTimeObj!=null)
				timeV = ((Long) lastTimeObj).longValue();
			// we try this for every 2 hour...
			if ( ( time - timeV ) >= cmdCheckTime ) {
				cmdsToRemove.add(s);
			}
		}
		int len = cmdsToRemove.size();
		for ( int i = 0;i < len;i++ ) {
			String k = (String) cmdsToRemove.get(i);
			
			commands.remove(k);
			diffTimes.remove(k);
			outputs.remove(k);
			EgInsideViewHelperThread ivht = (EgInsideViewHelperThread) threadHash.get(k);
			// The worker checks toDie before and after its sleep, so it may finish one more run
			// before returning.
			if ( ivht != null )
				ivht.toDie = true;
			threadHash.remove(k);
		}
	}
	
	
	/**
	 * Takes the smallest interval above 60000 ms, skipping keys that contain vmggetcpu, eg_osinfo
	 * or ts_users after their first character, then returns 90 percent of it. Example: 300000
	 * gives (300000/100)*90 = 270000, and 60050 gives 600*90 = 54000. With no interval left it
	 * returns cmdTime.
	 */
	private long getDiffTime() {
		long diffTime = cmdTime; // 2.5 minutes
		if ( diffTimes == null || diffTimes.size() == 0 )
			return diffTime;
		
		Enumeration times = diffTimes.keys();
		TreeSet tm = new TreeSet();
		while ( times.hasMoreElements() ) {
			String s = (String) times.nextElement();
			if((s.indexOf("vmggetcpu")>0) || (s.indexOf("eg_osinfo")>0) || (s.indexOf("ts_users")>0) ) {
				continue;
			}
			Long tV = (Long) diffTimes.get(s);
			if(tV!=null && tV <= 60000) {
				continue;
			}
			tm.add(tV);
		}
		if ( tm == null || tm.size() == 0 )
			return diffTime;
		Long l1 = (Long) tm.first();
		long l = l1.longValue();
		if ( l < 20000 )
			l = 20000;
		l = ( l/100 ) * 90 ;
		if ( l < 1000 )
			l = 1000;
		return l;
	}
	
	/**
	 * Uses the stored output of any vmgoshandletest.exe command, or runs the bundled one when that
	 * output has fewer than two elements. It then scans the first element's lines for vm-js= and
	 * takes the second '#' token. Example: vm-js=a#12345 gives 12345, which reaches
	 * maxHandleCount, so a new java process runs EgVmAgentRestart with installDir.
	 */
	private void checkAndRestartVmAgent() {
		ArrayList output = null;
		if(outputs!=null) {
			Enumeration ks = outputs.keys();
			while(ks.hasMoreElements()) {
				String k = (String) ks.nextElement();
				if(k.toLowerCase().indexOf("vmgoshandletest.exe")>-1) {
					output = (ArrayList) outputs.get(k);
					break;
				}
			}
		}
		
		if ( output == null || output.size() < 2 ) {
			String cmd = installDir+"/bin/vmgoshandletest.exe";
			output = util.getExecOutputLines(cmd);
		}
		if ( output == null || output.size() < 2 ) {
			lastHandleCountCheckTime = System.currentTimeMillis();
			return;
		}
		
		ArrayList orig = (ArrayList) output.get(0);
		if ( orig == null || orig.size() == 0 ) {
			lastHandleCountCheckTime = System.currentTimeMillis();
			return;
		}
		
		long pVal = 0;
		int len = orig.size();
		for ( int i = 0;i < len;i++ ) {
			String line = (String) orig.get(i);
			int k = line.indexOf("=");
			if ( k > 0 ) {
				String name = line.substring(0,k);
				if ( name.equalsIgnoreCase ("vm-js") ) {
					String value = line.substring(k+1);
					StringTokenizer tk = new StringTokenizer(value,"#");
					if ( tk.countTokens() < 2 )
						continue;
					// the handle count is the second '#'-separated token
					String handleCount = tk.nextToken();
					handleCount = tk.nextToken();

					try {
						double dd = getDoubleValue(handleCount);
						pVal = (long) dd;
						break;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		System.out.println(new Date()+" EgInsideViewHelper vm-js handle count is "+pVal);
		// When no vm-js line parses, pVal stays 0 and no restart happens.
		if ( pVal < maxHandleCount ) {
			return;
		}
		System.out.println(new Date()+" Going to restart the VM Agent ");
		String[] javaArgs = javaCmd.split(" ");
		// Swap the bare "java" for the bundled JRE binary while keeping the crash-file options.
		javaArgs[0] = installDir+"/JRE/bin/java";
		ArrayList restartCmd = new ArrayList(Arrays.asList(javaArgs));
		restartCmd.addAll(Arrays.asList(new String[] {"-cp", installDir+"/lib/egvmagentmon.jar", "EgVmAgentRestart", installDir}));
		
		try {
			Runtime.getRuntime().exec((String[]) restartCmd.toArray(new String[0]));
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses numStr; on failure it retries once, with ',' swapped to '.' or '.' swapped to ','.
	 * Null or a failed retry returns -5. Example: "1,5" fails first, becomes "1.5" and returns
	 * 1.5.
	 */
	private double getDoubleValue(String numStr) {
		boolean tryFlag = true;
		double dd = -5;
		if ( numStr == null )
			return dd;
		try {
			dd = Double.parseDouble(numStr);
		}catch(Exception e) {
			tryFlag = false;
		}
		if ( tryFlag )
			return dd;
		
		if ( numStr.indexOf(",") >= 0 ) { // we replace with .
			numStr = numStr.replace(',','.');
			try {
				dd = Double.parseDouble(numStr);
				tryFlag = true;
			}catch(Exception e) {
				e.printStackTrace();
			}
			if ( tryFlag )
				return dd;
		}
		else { // replace with comma
			numStr = numStr.replace('.',',');
			try {
				dd = Double.parseDouble(numStr);
				tryFlag = true;
			}catch(Exception e) {
				e.printStackTrace();
			}
			if ( tryFlag )
				return dd;
		}
		return dd;
	}
	
	public static void main(String[] args) {
		
		System.out.println("Hello World!");
		
	}
}
