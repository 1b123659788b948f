/*
 * Runs one command repeatedly on its own thread, which the constructor starts. Each cycle sleeps
 * about cmdSleepTime plus or minus 10 percent, but at least 5 seconds, then runs the command and
 * stores its output in EgInsideViewHelper.outputs under the command string. When the command's
 * file name maps to a dd measure in testDDMapHash, that executable in the same directory runs next
 * and is stored under its own path. Setting toDie stops the loop at its next check, and an
 * exception ends it with isDone set.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class EgInsideViewHelperThread extends Thread
{

	private volatile ArrayList outList = new ArrayList();
	private EgUtilities util = null;
	private volatile boolean isDone = false;
	private volatile boolean isThreadStarted = false;
	private String cmdToExec = "";
	/**
	 * EgInsideViewHelper.run() overwrites this with the current interval; it is read at the start
	 * of each cycle.
	 */
	public long cmdSleepTime = 10000;
    public volatile boolean toDie = false;
	
	public EgInsideViewHelperThread(String cmdToExec,long cmdSleepTime) {
		this.cmdToExec = cmdToExec;
		this.cmdSleepTime = cmdSleepTime;
		start();
	}
	
	/**
	 * Scales the clock's last two digits to 0.0–0.99, raised to at least 0.1.
	 */
	public double getRandom() {
		long time = System.currentTimeMillis();
		time = ( time % 100 ) ;
		double dd = time * 0.01 ;
		if ( dd < 0.1)
			dd = 0.1;
		return dd;
	}
	
	/**
	 * Example: refValue 150000 gives bounds 135000 and 165000, and r of 0.5 yields 150000; because
	 * r is at least 0.1, the result is never below 138000.
	 */
	public long getCmdSleepTime(long refValue) {
		double dPercent = 0.10;
		double d1 = refValue * (1+dPercent);
		double d2 = refValue * (1-dPercent);
		double r = getRandom();
		
		double  d = d2 + (r * (d1-d2) );
		return (long) d;
	}
	
	public void run() {
		try {
	        isThreadStarted = true;
			long timeBeforeSleep = System.currentTimeMillis();
	        long t = 0;
	        for(;;) {
	            long startTime = timeBeforeSleep + getCmdSleepTime(cmdSleepTime);
	            if (toDie)return;
	            try {
	                t = startTime - System.currentTimeMillis();
	                if ( t < 5000 )
	                    t = 5000;
	                Thread.sleep(t);
	            }catch(Exception e) {
	                e.printStackTrace();
	            }
	            if (toDie)return;
	            util = EgUtilities.createInstance();

	            outList = util.getExecOutputLines(cmdToExec);
	            timeBeforeSleep = System.currentTimeMillis();
	            EgInsideViewHelper.outputs.put(cmdToExec,outList);

	            String baseName = "";
	            int index = cmdToExec.lastIndexOf("/");
	            if ( index >= 0 ) {
	                baseName = cmdToExec.substring(index + 1).trim();   
	            }

	            String ddMeasure = (String) EgInsideViewHelper.testDDMapHash.get(baseName);
	            // ddMeasure is non-null only when baseName is a mapped name, which needs a '/', so
	            // index is at least 0 here.
	            if ( ddMeasure != null ) {
	                // that means we need to run the corresponding dd measure for this test
	                String p = cmdToExec.substring(0,index);
	                p = p+"/"+ddMeasure;

	                outList = util.getExecOutputLines(p);
	                timeBeforeSleep = System.currentTimeMillis(); 
	                EgInsideViewHelper.outputs.put(p,outList);
	            }
	        }
		}catch(Exception e) {
			isDone = true;
			return;
		}
	}
	
	public boolean isDone() {
		return isDone;
	}
	
	public String cmd() {
		return cmdToExec;
	}
	
	public ArrayList getOutList() {
		return outList;
	}
	
	public boolean isThreadStarted() {
		return isThreadStarted;
	}
}
