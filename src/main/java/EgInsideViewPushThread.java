/*
 * Runs one command on a background thread that the constructor starts at once, and keeps the
 * output lines returned by EgUtilities.getExecOutputLines. A name containing ".vbs" after its
 * first character runs through cscript from installHome's bin folder, a name containing ".exe"
 * runs from that folder directly, and anything else runs through cmd.exe /c. isDone turns true
 * when the run ends, even after an exception, and getOutput stays null until then or if the run
 * threw.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class EgInsideViewPushThread extends Thread
{

	private String cmd = "";
	private String installHome = "";
	private ArrayList outList = null;
	private boolean _isDone = false;
	private boolean _isThreadStarted = false;
	public long startTime = System.currentTimeMillis();

	public EgInsideViewPushThread( String installHome, String cmd )
	{
		this.installHome = installHome;
		this.cmd = cmd;
		start();
	}

	public void run()
	{
		_isThreadStarted = true;
		startTime = System.currentTimeMillis();

		try
        {
			String prefix = "cmd.exe /c ";

			String execCmd;
			if (cmd.indexOf(".vbs") > 0)
				execCmd = "cscript.exe  /nologo " + installHome + "/bin/" + cmd;
			else if (cmd.indexOf(".exe") > 0)
				execCmd = installHome + "/bin/" + cmd;
			else
				execCmd = prefix + cmd ;

			EgUtilities ute = EgUtilities.createInstance();

			outList = ute.getExecOutputLines(execCmd );
		}
		catch(Exception ex)
        {
            ex.printStackTrace();
        }
		_isDone = true;
	}

	public boolean isDone()
	{
		return _isDone;
	}

	public boolean isThreadStarted()
	{
		return _isThreadStarted;
	}

	public String getCommand(){
		return cmd;
	}

	public ArrayList getOutput()
	{
		return outList;
	}

	public static void main( String [] args )
	{
		new EgInsideViewPushThread( args[0], args[1] );
	}

}
