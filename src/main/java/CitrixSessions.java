/*
 * Builds a session report from WMI client and display-mode data and returns it as trimmed text
 * lines, caching it for two minutes. Once the cache has expired, the costly WMI queries are
 * repeated only if the set of user names from TSClientUsersInfo has changed since the last build.
 * Otherwise the old result is returned and its timestamp refreshed. The user snapshot, cached
 * result and timestamp are static and are only touched under the shared lock. Output is a
 * two-element list: report lines, then an empty error list.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixSessions {

	public static String syncString = new String("CitrixSessions");
	
	private static CitrixSessions citrixSessionsObj = null;
	
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	/**
	 * Two minutes, in milliseconds.
	 */
	private static long cachePeriod = 120*1000;
	private static ArrayList lastResults = new ArrayList();	

	/**
	 * Snapshot of the user list taken at the last full build, compared against the current list to
	 * decide whether to rebuild.
	 */
	private static ArrayList previousUsersList = new ArrayList();

    private CitrixSessions() {
	
	}

	public static CitrixSessions getInstance() {
		if(citrixSessionsObj == null) {
			synchronized(syncString) {
				if(citrixSessionsObj == null) {
					citrixSessionsObj = new CitrixSessions();
				}
			}
		}
		return citrixSessionsObj;
	}

	public ArrayList getCitrixSessionsData() {
		synchronized(syncString) { 
		
			if((System.currentTimeMillis()-lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}

			ArrayList userList = null;
			// Only the first element is used as the user list, and only when the returned list has
			// at least two entries; otherwise userList stays null.
			ArrayList tuserList = TSClientUsersInfo.getInstance().getTSClientUsersData();	
			if(tuserList != null && tuserList.size()>=2) {
				userList = (ArrayList) tuserList.get(0);
			}
			

			// The cache starts as an empty list, so the first call always builds. After that, an
			// unchanged user set renews the timestamp and keeps the old report for another two
			// minutes.
			if (lastResults.size() > 0 && !isDiffInSessions(userList,previousUsersList)) {
				lastRunTime = System.currentTimeMillis();
				return lastResults;
			}

			// A shallow copy is kept, so later changes to the returned list do not alter the
			// snapshot.
			if (userList != null)
				previousUsersList = (ArrayList)userList.clone();
			else
				previousUsersList = new ArrayList();

			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();

			outputList.add(outList);
			outputList.add(errList);
	
			CitrixSessionsInfo citrixSessionsInfoObj = new CitrixSessionsInfo();
			ArrayList clientEnumList = citrixSessionsInfoObj.getClientEnum();
			ArrayList displayModeList = citrixSessionsInfoObj.getDiskplayMode();
			
			if (clientEnumList == null)
				clientEnumList = new ArrayList();
			
			if (displayModeList == null)
				displayModeList = new ArrayList();
		
			// Blank or null entries are skipped and the rest are trimmed. The header lines from
			// CitrixSessionsInfo are not blank, so they pass into the output ahead of each
			// section's data.
			for(int i=0; i< clientEnumList.size(); i++) {
				String str = (String) clientEnumList.get(i);
				if (str == null || str.trim().length() == 0)
					continue;
				str = str.trim();
				outList.add(str);		
			}

			for(int i=0; i< displayModeList.size(); i++) {
				String str = (String) displayModeList.get(i);
				if (str == null || str.trim().length() == 0)
					continue;
				str = str.trim();
				outList.add(str);		
			}

			outputList.set(0,outList);
			lastResults = outputList;			
			lastRunTime = System.currentTimeMillis();		
			return outputList;
		}
	}
	
	/**
	 * Compares the lists as case-insensitive sets of names, with null entries never matching
	 * anything. Example: new [A, b] and old [a, B] give false. New [a, a] and old [a, b] have
	 * equal sizes and every new name is found in old, but old "b" is missing from new, so the
	 * result is true.
	 */
	private boolean isDiffInSessions(ArrayList newList, ArrayList oldList) {
		
		if (newList == null && oldList == null)
			return false;
		if (newList == null && oldList != null) 
			return true;
		if (oldList == null && newList != null)
			return true;
		// both are not null here..
		if (newList.size() != oldList.size())
			return true;
		boolean dup = false;
		for (int i=0; i< newList.size(); i++) {
			String newVal = (String)newList.get(i);
			dup = false;
			for(int j=0; j< oldList.size(); j++) {
				String oldVal = (String)oldList.get(j);
				if (newVal == null || oldVal == null)
					continue;
				if (oldVal.equalsIgnoreCase(newVal)) {
					dup = true;
					break;
				}
			}
			if (!dup)
				return true;
		}
		
		for (int i=0; i< oldList.size(); i++) {
			String oldVal = (String)oldList.get(i);
			dup = false;
			for(int j=0; j< newList.size(); j++) {
				String newVal = (String)newList.get(j);
				if (newVal == null || oldVal == null)
					continue;
				if (newVal.equalsIgnoreCase(oldVal)) {
					dup = true;
					break;
				}
			}
			if (!dup)
				return true;
		}
		
		return false;
	} 

	public static void main(String[] args) {
		CitrixSessions obj = CitrixSessions.getInstance();
		if(args.length==0) {
			try {
				String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if(installDir!=null && installDir.trim().length()>0) {
					EgInstallInfo.setInstallDir(installDir);
				} 
			} catch(Exception ee) {
				// ignore
			}
		} else {
			EgInstallInfo.setInstallDir(args[0]);
		}
		ArrayList out = obj.getCitrixSessionsData(); 
		System.out.println(out);
	}
}
