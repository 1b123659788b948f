/*
 * Serves disk-space figures from EgJNAUtilities through a singleton that serializes callers on
 * syncString and returns its previous result for ten seconds after each fetch. The result is a
 * list of two lists: the figures, then an error list the code leaves empty.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class DiskSpace
{
	
	
	public static String syncString = new String ("DiskSpace");
	private static DiskSpace diskSpaceObj = null;
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();   
	private ArrayList errList = new ArrayList();   

	private static long lastRunTime = 0;
	private static long cachePeriod = 10000;
	private static ArrayList lastResults = new ArrayList();
	
	private DiskSpace ()
	{
    }

    public static DiskSpace getInstance()
    {
		if (diskSpaceObj == null)
		{
			synchronized (syncString)
			{
				if (diskSpaceObj == null)
					diskSpaceObj = new DiskSpace();
			}
		}

		return diskSpaceObj;
    }

	public ArrayList getDiskSpaceData()
	{
		synchronized (syncString)
		{
			// lastRunTime is stamped after the fetch, so the 10,000 ms window starts when data
			// arrives, not when the call began.
			if ((System.currentTimeMillis() - lastRunTime < cachePeriod) && lastResults != null)
				return lastResults;
			outputList = new ArrayList();
			outList = new ArrayList();   
			errList = new ArrayList();   
			outputList.add(outList);
			outputList.add(errList);

			outList = new EgJNAUtilities().getDiskSpace();
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	public static void main(String argv[])
	{
		DiskSpace diskSpaceObj = DiskSpace.getInstance();
		// argv[0], when given, takes precedence over the EGVMAGENT_INSTALL_DIR variable.
		if (argv.length == 0)
		{
			try
			{
				String egActiveProbeDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if (egActiveProbeDir != null && egActiveProbeDir.trim().length() > 0)
					EgInstallInfo.setInstallDir(egActiveProbeDir);
			}
			catch (Exception e) {}
		}
		else
			EgInstallInfo.setInstallDir(argv[0]);
		ArrayList outputList = diskSpaceObj.getDiskSpaceData();
		System.out.println (outputList);
   }
}
