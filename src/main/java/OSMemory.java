/*
 * Reads the Windows "Memory" performance counters through EgPerfInstrumentation and derives a
 * free-memory figure by subtracting the standby cache, converted to MB, from the available MB. It
 * also reports a total figure obtained from EgJNAUtilities. Each result is a two-element list:
 * "Label:value" strings at index 0 and an error list at index 1, which this class leaves empty. A
 * lazily created singleton keeps the counter reader between calls. Static caches hold the last
 * counter result for 10 seconds and the last total-memory result for 15 minutes, so calls inside
 * those windows return the very same list object.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class OSMemory
{
	/**
	 * Lock shared by getInstance and getOSMemoryData; new String makes it a distinct object rather
	 * than the interned literal.
	 */
	public static String syncString = new String ("OSMemory");
	private static OSMemory osMemoryObj = null;
	private static String object = "Memory"; 
	/**
	 * The order here fixes the indexes read from values: 0 is available MB, then modified list,
	 * then the core, normal and reserve standby caches.
	 */
	private static String [] counters = { "Available MBytes", 
					      "Modified Page List Bytes",
					      "Standby Cache Core Bytes",
					      "Standby Cache Normal Priority Bytes", 
					      "Standby Cache Reserve Bytes"};
	/**
	 * Holds outList at index 0 and errList at index 1; all three are replaced on each refresh, so
	 * lists handed out earlier are not changed afterwards.
	 */
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private double [] values = null;
	private EgPerfInstrumentation egPerfUtil = null;
	
	/**
	 * Starting at 0 makes the first call always refresh, because the current time minus 0 is far
	 * above the cache period.
	 */
	private static long lastRunTime = 0;
	private static long cachePeriod = 10*1000L; //10 seconds
	private static ArrayList lastResults = new ArrayList();

	private ArrayList memoryOutputList = new ArrayList();
    private ArrayList memoryOutList = new ArrayList();
    private ArrayList memoryErrList = new ArrayList();
	
	private static long  memoryLastRunTime = 0;
	/**
	 * 15*60*1000 = 900000 ms, which is computed in int arithmetic and fits.
	 */
	private static long  memoryCachePeriod = 15*60*1000; //15 Minutes
	private static ArrayList memoryLastResults = new ArrayList();
	
	private OSMemory ()
	{

	}

	public static OSMemory getInstance()
	{
		if (osMemoryObj == null)
		{
			synchronized (syncString)
			{
				if (osMemoryObj == null)
				{
					osMemoryObj = new OSMemory();
				}
			}
		}

		return osMemoryObj;
	}

	public ArrayList getOSMemoryData()
	{
		synchronized (syncString)
		{
			// Inside the 10 second window callers receive the cached list object itself, not a
			// copy.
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

				// The reader is reused across refreshes; stopTest clears it after a failed read,
				// so the next refresh builds a new one.
				if (egPerfUtil == null)
				{
					egPerfUtil = new EgPerfInstrumentation(); 
				}
	
				values = egPerfUtil.getCounterValue(object, counters);
	
				// Fewer than five values would overflow the reads at indexes 0 to 4; the empty
				// result is cached as well, so callers get it for the next 10 seconds.
				if ((values == null) || (values.length < 5))	
				{
					stopTest();
					lastResults = outputList; //cache the result 
					lastRunTime = System.currentTimeMillis();
					return outputList;
				}
	
				double availableMemory = values[0];
				double modifiedPageListBytes = values[1];
				double standbyCacheCoreBytes = values[2];
				double standbyCacheNormalPriorityBytes = values[3];
				double standbyCacheReserveBytes = values[4];
				double standbyCacheTotalBytes = 0.0;
				double standbyCacheMBytes = 0.0;
				double freeMemory = 0.0;
	
				// Negative counters are left out of the sum, e.g. core -1, normal 2097152 and
				// reserve 1048576 give 3145728 bytes.
				if (standbyCacheCoreBytes >= 0)
				{
					standbyCacheTotalBytes += standbyCacheCoreBytes; 
				}
				if (standbyCacheNormalPriorityBytes >= 0)
				{
					standbyCacheTotalBytes += standbyCacheNormalPriorityBytes; 
				}
				if (standbyCacheReserveBytes >= 0)
				{
					standbyCacheTotalBytes += standbyCacheReserveBytes; 
				}
	
				if (standbyCacheTotalBytes >= 0)
				{
					// Converts bytes to MB to match the unit of "Available MBytes": 3145728 /
					// 1048576 = 3.0.
					standbyCacheMBytes = standbyCacheTotalBytes/(1024.0 * 1024.0);
				}
	
				//free memory = available memory - standby cache memory
				if ((availableMemory >= 0) && (standbyCacheMBytes >= 0))
				{
					// E.g. 2048 MB available minus 3.0 MB standby gives 2045.0; the result is
					// clamped to 0, and it stays 0.0 if the available value is negative.
					freeMemory = availableMemory -  standbyCacheMBytes;
					if (freeMemory < 0) freeMemory = 0;
				}

				EgJNAUtilities memEx = new EgJNAUtilities();
				double total = memEx.getTotalMemory();
	
				String total1 = "Total:";
				total1 = total1 + total; 
				String free1 = "Free:" ;
				free1 = free1 + freeMemory;

				String availableMemoryStr = "AvailablePhysicalMemory:";
				availableMemoryStr = availableMemoryStr + availableMemory;

				String modifiedPageListBytesStr = "ModifiedPageListBytes:";
				modifiedPageListBytesStr = modifiedPageListBytesStr + modifiedPageListBytes;

				String standbyCacheCoreBytesStr = "StandbyCacheCoreBytes:";
				standbyCacheCoreBytesStr = standbyCacheCoreBytesStr + standbyCacheCoreBytes;

				String standbyCacheNormalPriorityBytesStr = "StandbyCacheNormalPriorityBytes:";
				standbyCacheNormalPriorityBytesStr = standbyCacheNormalPriorityBytesStr + standbyCacheNormalPriorityBytes;

				String standbyCacheReserveBytesStr = "StandbyCacheReserveBytes:";
				standbyCacheReserveBytesStr = standbyCacheReserveBytesStr + standbyCacheReserveBytes;
	
				// Fixed order of seven strings: total, free, then the five raw counter values.
				outList.add(total1);
				outList.add(free1);
				outList.add(availableMemoryStr);
				outList.add(modifiedPageListBytesStr);
				outList.add(standbyCacheCoreBytesStr);
				outList.add(standbyCacheNormalPriorityBytesStr);
				outList.add(standbyCacheReserveBytesStr);
				outputList.set(0, outList);
	
				lastResults = outputList; //cache the result 
								lastRunTime = System.currentTimeMillis();
				return outputList;
			}
		}
	}

	/**
	 * Locks this instance rather than syncString and returns a single "Ram:" entry, refreshed at
	 * most once every 15 minutes.
	 */
	public synchronized ArrayList getTotalMemory()
	{
		if ((System.currentTimeMillis() - memoryLastRunTime < memoryCachePeriod) && (memoryLastResults != null))
		{
			return memoryLastResults;
		}
		else
		{
		    memoryOutputList = new ArrayList();
		    memoryOutList = new ArrayList();
		    memoryErrList = new ArrayList();
		    memoryOutputList.add(memoryOutList);
		    memoryOutputList.add(memoryErrList);
			
			EgJNAUtilities memEx = new EgJNAUtilities();
			double total = memEx.getTotalMemory();

			String totalStr = "Ram:";
			totalStr = totalStr + total; 
			
			memoryOutList.add(totalStr);
			memoryOutputList.set(0, memoryOutList);

			memoryLastResults = memoryOutputList;
			memoryLastRunTime = System.currentTimeMillis();
			return memoryOutputList;
		}
	}
	
	/**
	 * Stops the reader and drops the reference so the next refresh starts over.
	 */
	private void stopTest()
	{
		if (egPerfUtil != null)
		{
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	/**
	 * Sets the install directory from the first argument, or else from EGVMAGENT_INSTALL_DIR when
	 * that is non-blank, before both data calls.
	 */
	public static void main (String [] args)
	{
		OSMemory osMemoryObj = OSMemory.getInstance();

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


		ArrayList results = osMemoryObj.getOSMemoryData(); 

		System.out.println(results);

		results = osMemoryObj.getTotalMemory(); 

		System.out.println(results);
	}
}
