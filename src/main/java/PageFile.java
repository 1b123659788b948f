/*
 * Reports the "% Usage" counter of each "Paging File" instance as "instance=value" strings at
 * index 0 of a two-element list, with an error list at index 1 that stays empty. Instance names
 * are rediscovered on a randomized interval derived from 15 minutes, and results are cached for 10
 * seconds. A singleton instance and the syncString lock guard the shared static state.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class PageFile
{
	public static String syncString = new String ("PageFile");
	private static PageFile pageFileObj = null;
	private static String object = "Paging File"; 
	private static String [] counters = { "% Usage" };
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	/**
	 * Static list of discovered instances; null forces rediscovery on the next refresh.
	 */
	private static String [] instances = null;
	private double  [][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	/**
	 * A value of -1 forces discovery on the first refresh.
	 */
	private static long nextDiscoverTime = -1;
	private static long reDiscoverTime = 15*60*1000; //15 minutes 
	
	private static long  lastRunTime = 0;
	private static long  cachePeriod = 10*1000; //10 seconds
	private static ArrayList lastResults = new ArrayList();
	
	private PageFile ()
	{

	}

	public static PageFile getInstance()
	{
		if (pageFileObj == null)
		{
			synchronized (syncString)
			{
				if (pageFileObj == null)
				{
					pageFileObj = new PageFile();
				}
			}
		}

		return pageFileObj;
	}

	public ArrayList getPageFileData()
	{
		synchronized (syncString)
		{
			if ((System.currentTimeMillis() - lastRunTime < cachePeriod) && (lastResults != null))
			{
				return lastResults;
			}
			else
			{
				outputList = new ArrayList();
				outList = new ArrayList();
				errList = new ArrayList();
				outputList.add(outList);
				outputList.add(errList);

				long currentTimeMillis = System.currentTimeMillis();
				// Rediscovers on the first call, after a failed read has cleared instances, or
				// once the randomized deadline has passed.
				if (( nextDiscoverTime < 0) || (instances == null) || (currentTimeMillis >= nextDiscoverTime))
				{ 
					//rediscover the instances periodically
					instances = EgPerfInstrumentation.discoverInstances(object);
					nextDiscoverTime = currentTimeMillis + getNextPeriod(reDiscoverTime);
				}

				// With no instances the counter read is skipped and an empty result is cached.
				if ((instances == null) || (instances.length == 0))	
				{
					lastResults = outputList; //cache the result 
					lastRunTime = System.currentTimeMillis();
					return outputList;
				}
				
				if (egPerfUtil == null)
				{
					egPerfUtil = new EgPerfInstrumentation(); 
				}
	
				values = egPerfUtil.getCounterValue(object, instances, counters);
	
				// On a failed read the reader is stopped and instances is cleared, so the next
				// refresh discovers again.
				if ((values == null) || (values.length == 0))	
				{
					stopTest();
					instances = null;
					lastResults = outputList; //cache the result 
					lastRunTime = System.currentTimeMillis();
					return outputList;
				}
	
				int instCnt = instances.length;
	
				for (int i=0; i < instCnt; i++)
				{
					// Row i of values belongs to instances[i], and column 0 is the single "%
					// Usage" counter.
					String str = instances[i]+ "=" + values[i][0];
					outList.add(str);
				}
				outputList.set(0, outList);
				
				lastResults = outputList; //cache the result 
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
		}
	}

	private void stopTest()
	{
		if (egPerfUtil != null)
		{
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

 	public static double getRandom()
 	{
		// Takes the last three digits of the clock: a time ending in 437 gives 0.437, and one
		// ending in 042 gives 0.042, which is raised to 0.1.
		double retVal = (System.currentTimeMillis() % 1000) * 0.001;
	
		if (retVal < 0.1) retVal = 0.1;

		return retVal;
	}

	/**
	 * For 900000 ms, elow is 450000 and eup is 1800000, so a random factor of 0.1 gives 585000 and
	 * 0.999 gives 1798650 ms.
	 */
	public static long getNextPeriod(long interval)
    {
		double upper = 2.0;
		double lower = 0.5;
		double eup = upper * interval; 
		double elow = lower * interval;
		
		return (long) (elow + (getRandom() * (eup - elow)));
	}

	
	/**
	 * Sets the install directory from the argument or the environment variable, then prints one
	 * result.
	 */
	public static void main (String [] args)
	{
		PageFile pageFileObj = PageFile.getInstance();

		if (args.length == 0)
		{
			try
			{
				String envPath = System.getenv("EGVMAGENT_INSTALL_DIR");
				if ((envPath != null) && (envPath.trim().length() > 0))
				{
					EgInstallInfo.setInstallDir(envPath);
				}
			}
			catch (Exception e)
			{
				//ignore
			}
		}
		else
		{
			//try to get the installpath if it is passed
			EgInstallInfo.setInstallDir(args[0]);
		}


		ArrayList results = pageFileObj.getPageFileData(); 

		System.out.println(results);
	}
}
