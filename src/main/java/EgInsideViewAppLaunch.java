import com.egurkha.util.LogFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/* App launch results are read from the AppLaunch.txt log file (and its AppLaunch.txt.1 rollover)
 * and returned as a list of new lines.
 */
public class EgInsideViewAppLaunch
{
	/**
	 * ddHash and clientInfoHash are not read or written in this class.
	 */
	public Hashtable ddHash    = new Hashtable();
	public Hashtable clientInfoHash = new Hashtable();

	private static String orgFileName = "";
	private static String bkbFileName = "";

	/**
	 * The read offset is static, so every instance shares one position in AppLaunch.txt. prevTime
	 * and prevLength are the modified time and size seen at the end of the last call.
	 */
	public static long    prevTime   = 0;
	public static long    prevLength = 0;

	private static boolean isFirstTime = true;

	private boolean isReportByDomainName = false;

	private String encode = "none";

	public String installHome		= "";

	//Constructor             
	public EgInsideViewAppLaunch(String installHome){
		this.installHome = installHome;
		// initialize the file names.
		orgFileName = installHome+"/bin/AppLaunch.txt";
		bkbFileName = installHome+"/bin/AppLaunch.txt.1";
	}


	/* Reads the lines added to AppLaunch.txt since the previous call.
	 * Returns a list holding the lines and an empty dd list, or null if there is nothing new.
	 */
	public ArrayList execute(){

		ArrayList lines			=	new ArrayList();
		ArrayList ret							= new ArrayList();
		try{

			//checking AppLaunchTest thread is alive. If not, create it now.
			if(!VmgAppLaunchTestThread.isThreadStarted) {
				new VmgAppLaunchTestThread(this.installHome);
			}

			long currTime		=	0;
			long currLength		=	0;
			boolean orgExists	=	true;
			boolean bkbExists	=	true;

			//check for File existance
			File orgFile		= new File(orgFileName);
			File	bkbFile		= new File(bkbFileName);

			if (orgFile.exists())
				orgExists		= true;
			else
				orgExists		= false;
			if (bkbFile.exists())
				bkbExists		= true;
			else
				bkbExists		= false;

			// With neither file present the offset drops to 0 and the first-call skip is used up.
			// A file that appears later is then read from its start.
			if (orgExists == false && bkbExists == false) {
				prevTime	= currTime;
				prevLength	= currLength;
				if(isFirstTime){
					isFirstTime	= false;
				}
				return null;
			}

			if (orgExists == true) {
				currTime	= orgFile.lastModified();
				currLength	= orgFile.length();
			}

			// On the first call the current size is recorded and nothing is returned. Lines
			// already in the file at startup are never reported.
			if(isFirstTime){
				//skip processing when framework starts up for the first time....
				isFirstTime	= false;
				prevTime	= currTime;
				prevLength	= currLength;
				return null;
			}

			//No need to do anything if length is equal to prevLength.....
			if(currLength == prevLength){
				System.out.println("[VmgAppLaunchTest] currLength "+currLength+" prevLength "+prevLength+" are same. So return!");
				return null;
			}
			// A file that has grown is read on from the old offset, e.g. prevLength 500 and
			// currLength 800 reads bytes 500 to 800. A shorter file means it rolled over. The tail
			// of the old content is then read from AppLaunch.txt.1 at prevLength, followed by the
			// whole new file from 0.
			if (orgExists == true && currTime >= prevTime) {
				if (currLength >= prevLength) {
					// that means required is from same file...
					ArrayList temp = readFromLogFile(orgFileName,prevLength);
					if (temp != null && temp.size() > 0)
						lines.addAll(temp);
				}
				else {
					//first read from bkb file
					if (bkbExists) {
						ArrayList temp = readFromLogFile(bkbFileName,prevLength);
						if (temp != null && temp.size() > 0)
							lines.addAll(temp);
					}
					//and now read the one from original file
					if (orgExists) {
						ArrayList temp = readFromLogFile(orgFileName,0);
						if (temp != null && temp.size() > 0)
							lines.addAll(temp);
					}
				}
			}
			else if (bkbExists) {
				ArrayList temp = readFromLogFile(bkbFileName,prevLength);
				if (temp != null && temp.size() > 0)
					lines.addAll(temp);
				prevTime	= 0;
				prevLength	= 0;
			}

			// When AppLaunch.txt is missing, currTime and currLength are 0 here. The next file
			// found is then read from its start.
			prevTime	= currTime;
			prevLength	= currLength;

			if ( (lines == null || lines.size() == 0) ) {
				//Looks like there is no addition events in the file....
				return null;
			}else{
				// The result is always [lines, ddList], and ddList is always empty in this class.
				ArrayList ddList		= new ArrayList();
				ret.add(lines);
				ret.add(ddList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// After an exception this returns the empty list, not null, so callers must handle both.
		return ret;
	}   

	/* This function will read all lines from given file starting from given offset.
	 * Returns null if the file could not be read.
	 * */
	public ArrayList readFromLogFile(String fileName,long offset){
		LogFileReader lfr	= null;
		ArrayList events	= null;
		try{
			lfr		=	new LogFileReader(fileName,offset,encode);
			events	= lfr.readAllLines();
		}catch(Exception e){
			e.printStackTrace();
		}
		return events;
	}

}
