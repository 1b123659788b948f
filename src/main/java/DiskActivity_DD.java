/*
 * Turns per-process I/O samples collected by GetCPU into text lines. The class is a singleton
 * whose getDiskActivityDDData serializes callers on syncString and reuses its last result for ten
 * seconds. Each refresh makes GetCPU sample first, then reads GetCPU's cached names and value
 * matrix. It returns a list of two lists: the lines, then an error list that this code leaves
 * empty.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class DiskActivity_DD
{
	
	
	public static String syncString = new String ("DiskActivity_DD");
	private static DiskActivity_DD diskActivityDDObj = null;
    private static String object = "Process";
    private static String counters[] = { "ID Process", "IO Read Bytes/sec", "IO Read Operations/sec", "IO Write Bytes/sec", "IO Write Operations/sec" };
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();   
	private ArrayList errList = new ArrayList();   
	private String instances[] = null;
	private double values[][] = null;

	private static long lastRunTime = 0;
	/**
	 * In milliseconds: a call made within 10,000 ms of the last sample gets back the same
	 * lastResults list object.
	 */
	private static long cachePeriod = 10000;
	private static ArrayList lastResults = new ArrayList();
	
	private static GetCPU getCPU = GetCPU.getInstance();

	private DiskActivity_DD ()
	{
    }

    public static DiskActivity_DD getInstance()
    {
		if (diskActivityDDObj == null)
		{
			synchronized (syncString)
			{
				if (diskActivityDDObj == null)
					diskActivityDDObj = new DiskActivity_DD ();
			}
		}

		return diskActivityDDObj;
    }

	private void getFromCache()
	{
		// Element 0 of GetCPU's cache holds instance names and element 1 a matrix with one row per
		// name, so getGetCPUData must have run just before.
		instances = (String [])getCPU.cacheResults.get(0);
		values = (double [][])getCPU.cacheResults.get(1); 
	}

	public ArrayList getDiskActivityDDData()
	{
		synchronized (syncString)
		{
			if ((System.currentTimeMillis() - lastRunTime < cachePeriod) && lastResults != null)
				return lastResults;

			getCPU.getGetCPUData();
			getFromCache();
			// Using GetCPU's time rather than the clock ages this cache from when the data was
			// actually sampled.
			lastRunTime = getCPU.lastRunTime;
			outputList = new ArrayList();
			outList = new ArrayList();   
			errList = new ArrayList();   
			outputList.add(outList);
			outputList.add(errList);

			if (instances == null || instances.length == 0)
			{
				lastResults = outputList;
				return outputList;
			}
			if (values == null || values.length == 0)
			{
				instances = null;
				lastResults = outputList;
				return outputList;
			}
			String out = "";
			int indexOfStr = -1;
			int length = instances.length;
			for (int i = 0; i < length; i++)
			{
				out = instances[i];
				indexOfStr = out.indexOf("#");
				// Cuts a suffix after '#', so "java#2" becomes "java"; a '#' at position 0 is kept
				// because the test is > 0.
				if (indexOfStr > 0)
					out = out.substring(0, indexOfStr);
				// Row i yields e.g. "java=" followed by columns 1, 11, 14, 12 and 15 of that row,
				// joined by '#'.
				out = out + "=" + values[i][1] + "#" +
					values[i][11] + "#" + 
					values[i][14] + "#" +
					values[i][12] + "#" + 
					values[i][15];
				outList.add(out);
			}
			outputList.set(0, outList);
			lastResults = outputList;
			return outputList;
		}
	}

	public static void main(String argv[])
	{
		DiskActivity_DD diskActivityDDObj = DiskActivity_DD.getInstance();
		// With no argument the install directory comes from EGVMAGENT_INSTALL_DIR when set and
		// non-blank, and errors there are ignored.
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
		ArrayList outputList = diskActivityDDObj.getDiskActivityDDData();
		System.out.println (outputList);
   }
}
