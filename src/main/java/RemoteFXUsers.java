/*
 * Builds one row per RemoteFX session by joining the network and graphics tables from
 * RemoteFXUsersInfo on the session name. Each row is a "^^"-joined string of 23 fields: the name,
 * 13 network values and 9 graphics values. A session missing from either table, or with a short
 * value list, is skipped. Results sit at index 0 of a two-element list with an empty error list at
 * index 1. They are cached for 10 seconds under the syncString lock of a lazily created singleton.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class RemoteFXUsers
{
	/**
	 * Lock shared by getInstance and getRemoteFxUsersData, made a distinct object by new String.
	 */
	public static String syncString = new String ("RemoteFXUsers");
	private static RemoteFXUsers  remoteFXUsersObj = null;
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long  lastRunTime = 0;
	private static long  cachePeriod = 10*1000; //10 seconds
	private static ArrayList lastResults = new ArrayList();
	
	private RemoteFXUsers ()
	{

	}

	public static RemoteFXUsers getInstance()
	{
		if (remoteFXUsersObj == null)
		{
			synchronized (syncString)
			{
				if (remoteFXUsersObj == null)
				{
					remoteFXUsersObj = new RemoteFXUsers();
				}
			}
		}

		return remoteFXUsersObj;
	}
	
	public ArrayList getRemoteFxUsersData()
	{
		synchronized (syncString)
		{
			// Within 10 seconds the same cached list object is returned.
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

				// A new info object per refresh, so both WMI queries run on every refresh outside
				// the cache window.
				RemoteFXUsersInfo remoteFxInfoObj = new RemoteFXUsersInfo();
			
				Hashtable remoteFxNetwork = remoteFxInfoObj.getRemoteFxNetwork();
				Hashtable remoteFxGraphics = remoteFxInfoObj.getRemoteFxGraphics();

				// A null graphics table becomes an empty one, so each lookup below finds nothing
				// and the session is skipped instead of raising an exception.
				if (remoteFxGraphics == null)
				{
					 remoteFxGraphics = new Hashtable();	
				}
				
				// The network table drives the rows; a name present only in the graphics table
				// produces no row.
				if ((remoteFxNetwork != null) && (remoteFxNetwork.size() > 0))
				{
					Enumeration e = remoteFxNetwork.keys();

					while (e.hasMoreElements())
					{
						String name = (String) e.nextElement();

						// Blank or null names are skipped.
						if ((name == null) || (name.trim().length() == 0)) continue;

						ArrayList remoteFxNetworkList = (ArrayList) remoteFxNetwork.get(name);
						// At least 13 entries are needed for indexes 0 to 12, which matches the
						// list built by getRemoteFxNetwork.
						if ((remoteFxNetworkList == null) || (remoteFxNetworkList.size() < 13)) continue;

						ArrayList remoteFxGraphicsList = (ArrayList) remoteFxGraphics.get(name);
						// At least 9 entries are needed for indexes 0 to 8, which matches the list
						// built by getRemoteFxGraphics.
						if ((remoteFxGraphicsList == null) || (remoteFxGraphicsList.size() < 9)) continue;

						// E.g. a name S with values 1 to 13 and then 1 to 9 gives
						// "S^^1^^2^^...^^13^^1^^...^^9".
						StringBuilder tempStrBuilder = new StringBuilder();
						tempStrBuilder.append(name);
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(0));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(1));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(2));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(3));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(4));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(5));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(6));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(7));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(8));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(9));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(10));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(11));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxNetworkList.get(12));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(0));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(1));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(2));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(3));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(4));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(5));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(6));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(7));
						tempStrBuilder.append("^^");
						tempStrBuilder.append(remoteFxGraphicsList.get(8));
						String rowStr = tempStrBuilder.toString();
						// Hashtable enumeration order is unspecified, so the order of rows can
						// differ between refreshes.
						outList.add(rowStr);
					}
				}
				outputList.set(0, outList);
				
				// Empty results are cached too, for the full 10 seconds.
				lastResults = outputList; //cache the result 
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
		}
	}

	/**
	 * Sets the install directory from the argument or the environment variable, then prints one
	 * result.
	 */
	public static void main (String [] args)
	{
		RemoteFXUsers remoteFXUsers = RemoteFXUsers.getInstance();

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


		ArrayList results = remoteFXUsers.getRemoteFxUsersData(); 

		System.out.println(results);
	}
}
