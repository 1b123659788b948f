import com.eg.EgInstallInfo;

import java.util.ArrayList;

/**
 * Returns the terminal-server user information that ClientUserDetails.getTSUsersInfo supplies, as
 * a two-element list with the data at index 0 and an error list at index 1. A single instance is
 * shared through getInstance. Under the syncString lock, results are cached in static fields for
 * 30 seconds, so repeated calls in that window return the same list object. main sets the install
 * directory and prints one result.
 */
public class TSUsersInfo {

    public static String syncString = new String("TSUsersInfo");
    private static TSUsersInfo  tsUsersInfoObj = null;

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
   
   private static long lastRunTime = 0;
	/**
	 * This is in milliseconds: 30000 means 30 seconds between fresh reads.
	 */
	private static long cachePeriod = 30000;

	private static ArrayList lastResults = new ArrayList();

    private TSUsersInfo(){
    }

    public static TSUsersInfo getInstance(){
        if(tsUsersInfoObj == null) {
            synchronized(syncString){
                if (tsUsersInfoObj == null) {
                    tsUsersInfoObj = new TSUsersInfo();
                }
            }
        }
        return tsUsersInfoObj;
    }

    public ArrayList getTSUsersData(){
        synchronized(syncString){
        	if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
        		return lastResults;
        	}
            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add( outList );
            outputList.add( errList );
            
            ClientUserDetails clientUserObj = new ClientUserDetails();
            // A new ClientUserDetails is created on each uncached call. Its returned list replaces
            // the placeholder, and set below puts it into slot 0.
            outList = clientUserObj.getTSUsersInfo( );
            
            outputList.set( 0, outList );
            
            lastResults = outputList;
        		lastRunTime = System.currentTimeMillis();
        		
			return outputList;
        }
    }
    
    public static void main(String args[]) {
        TSUsersInfo obj = TSUsersInfo.getInstance();
        ArrayList result = null;

        // A command-line argument takes priority. Otherwise a non-blank EGVMAGENT_INSTALL_DIR is
        // used, and exceptions are ignored.
        if( args.length == 0 ){
         try {
          String egInstDir = System.getenv("EGVMAGENT_INSTALL_DIR");
          if ( egInstDir != null && egInstDir.trim().length() > 0) {
           EgInstallInfo.setInstallDir(egInstDir);
          }
         } catch(Exception ex) {
         }
        } else {
         EgInstallInfo.setInstallDir(args[0]);
        }
        result = obj.getTSUsersData();
        System.out.println(result);
    }
}
