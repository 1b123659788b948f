/*
 * Reads the newest "debug-" log in a fixed logs folder under the system drive and pulls ten
 * logon-phase durations out of its most recent accepted logon-complete report. getUserLogOnValues
 * is the entry point: at most once every four minutes it calls execute, which takes its lines from
 * collectLogs, scans them, and caches the result in static tables shared by every instance.
 * collectLogs picks the file with getLatestLogFile, and when a newly seen file is shorter than the
 * read window it puts the previous file's lines, found by getPreviousLogFileName, in front.
 * myTokenizer and replace cut each duration value out of its line.
 */
import com.egurkha.util.LogFileReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EgInsideViewLogReadBase
{
	private static String logFilePath 			= "";
	/**
	 * Maps the log file last read to its length after that read. collectLogs clears it before
	 * adding a new name, so it holds at most one entry, and only whether the current name is a key
	 * decides how the file is read.
	 */
	private static Hashtable fileHash 			= new Hashtable();
	/**
	 * Holds, under key "userLog", the list last built by execute; getUserLogOnValues hands it out
	 * again until four minutes have passed.
	 */
	private static Hashtable userLogHash		= new Hashtable();

	boolean isDebugOn = true;

	/**
	 * Size of the trailing read window, compared with File.length() values, so it is in bytes; it
	 * is set per instance while every cache here is static.
	 */
	private long LogfileReadLen		= 0;

	private	static	long lastTime=0;
	/**
	 * Holds the time of the last execute run; the static lastTime field is only a copy loaded from
	 * it inside the lock.
	 */
	private static Hashtable lastTimeHash = new Hashtable();
	/**
	 * One static lock object for all instances, so the cache check and any execute run happen on
	 * one thread at a time.
	 */
	private static String sync = new String("uk");

	/**
	 * Keeps the timestamp of the newest logon-complete report accepted so far, across calls, so a
	 * report already accepted in an earlier read does not start capture again.
	 */
	private static Hashtable lastLogonReportTimeHash = new Hashtable();

	public EgInsideViewLogReadBase(long LogfileReadLen)
	{
		this.LogfileReadLen  = LogfileReadLen;
	}

	/**
	 * Returns the cached execute result, refreshing it first when at least 240000 ms (four
	 * minutes) have passed. On the first call no time is stored, so lastTime is 0, diff equals the
	 * current epoch millis, which is far above 240000, and execute runs. A missing or empty cache
	 * gives a new empty list, and so does an exception thrown before the cache is read.
	 */
	public ArrayList getUserLogOnValues()
	{
		ArrayList _TmplogDiff = new ArrayList();
		try
		{
			synchronized(sync)
			{
				long currentTime=System.currentTimeMillis();
				Long ltTime = (Long)lastTimeHash.get("lastTime");

				if(ltTime != null)
					lastTime = ltTime.longValue();
				else
					lastTime = 0;

				long diff = currentTime-lastTime;
				long chkDiff=1000*60*4; //(4 min)
				System.out.println("[EgInsideViewLogReadBase] diff ->"+diff);

				if(diff >= chkDiff)
				{
					ArrayList _logDiff = execute();
					// execute catches its own exceptions and always returns a list, so the time is
					// stored even when the result is empty, and no new read happens for another
					// four minutes.
					userLogHash.put("userLog",_logDiff);
					lastTimeHash.put("lastTime",new Long(currentTime));
				}

				_TmplogDiff = (ArrayList)userLogHash.get("userLog");

				if(_TmplogDiff == null || _TmplogDiff.size() == 0)
					return new ArrayList();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return _TmplogDiff;
	}

	/**
	 * Scans the lines from collectLogs and returns two elements: a ten-string list of durations,
	 * then an empty list. Capture starts at the first report line newer than the remembered one,
	 * and each later report line resets the values. Any phase with no value found stays "-5". The
	 * inner list order is clientLogon, userProfile, profileSync, hiveLoad, userGpo, shellLoad,
	 * protocolStartupLate, userScript, protocolStartup, clientConnectWait, which differs from the
	 * order of the locals. An exception, such as an unparsable timestamp, returns globalList while
	 * it is still empty.
	 */
	public ArrayList execute()
	{
		ArrayList globalList=new ArrayList();
		ArrayList list=new ArrayList();

		try
		{
			ArrayList logFileList = collectLogs();

			// A null or empty line list returns an empty list instead of the two-element shape,
			// and getUserLogOnValues treats that as an empty result.
			if(logFileList == null || logFileList.size() ==0)
			{
				return new ArrayList();
			}
			int logFileListSize = logFileList.size();
			String clientLogonStr = "-5";
			String userProfileStr = "-5";
			String profileSyncStr = "-5";
			String hiveLoadStr = "-5";
			String userGpoStr = "-5";
			String shellLoadStr = "-5";
			String clientConnectWaitStr ="-5";
			String protocolStartupStr = "-5";
			String userScriptStr="-5";
			String protocolStartupLateStr="-5";

			// Stays 0 until a report line newer than the remembered time is met. Once it is set to
			// 1, nothing in this call clears it, so every later line is checked for keywords.
			int logonReportCompleteFlag = 0;
			for(int lfl=0;lfl<logFileListSize;lfl++)
			{
				String tempLine = (String)logFileList.get(lfl);
				if(tempLine == null || tempLine.trim().length() == 0)
				{
					continue;
				}

				tempLine = tempLine.trim();
				// Each report marker resets all ten values below, so only the durations that
				// follow the last marker in the lines reach the output. The exception is the first
				// report ever seen, which skips the reset through continue while the values are
				// still at their initial "-5".
				if(tempLine.indexOf("Logon Monitor report logon complete") > -1)
				{
					System.out.println("[LogonMonitor] line--->"+ tempLine );
					StringTokenizer stTntzr = new StringTokenizer(tempLine);
					if ( stTntzr  != null && stTntzr.countTokens() > 0)
					{
						// The timestamp is the first whitespace-separated token. Everything from a
						// "+" onward is dropped, so a token shaped like
						// yyyy-MM-ddTHH:mm:ss.SSS+hh:mm keeps only the part before "+" for the
						// pattern below.
						String dateTimeStr= stTntzr.nextToken();
						System.out.println("[LogonMonitor] before dateTimeStr--->"+ dateTimeStr );
						if(dateTimeStr !=null && dateTimeStr.trim().length() > 0)
						{
							dateTimeStr = dateTimeStr.trim();
							if(dateTimeStr.indexOf("+") > -1)
							{
								dateTimeStr = dateTimeStr.substring(0,dateTimeStr.indexOf("+"));
							}

							System.out.println("[LogonMonitor] DateTimeStr for converting into millisecond--->"+ dateTimeStr );

							// A token not in this form throws ParseException, which the outer
							// catch turns into an empty result for the whole scan.
							long dateTimeInMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse ( dateTimeStr ) .getTime();

							System.out.println("[LogonMonitor] dateTimeInMillis--->"+ dateTimeInMillis );

							System.out.println("[LogonMonitor] Before lastLogonReportTimeHash--->"+ lastLogonReportTimeHash);


							if (dateTimeInMillis > 0)
							{
								Long lastLogonReportTime =(Long)lastLogonReportTimeHash.get("lastLogonTime");

								// The first report ever seen is accepted outright and stored.
								// Later reports are accepted only when strictly newer, so an equal
								// time counts as already seen and does not set the flag.
								if(lastLogonReportTime == null)
								{
									logonReportCompleteFlag =1;
									lastLogonReportTimeHash.put("lastLogonTime",new Long(dateTimeInMillis));
									continue;
								}
								else
								{
									long lastReportTime = lastLogonReportTime.longValue();
									System.out.println("[LogonMonitor] lastReportTime--->"+ lastReportTime );
									if(dateTimeInMillis > lastReportTime )
									{
										logonReportCompleteFlag =1;
										lastLogonReportTimeHash.put("lastLogonTime",new Long(dateTimeInMillis));

									}
									System.out.println("[LogonMonitor] After lastLogonReportTimeHash--->"+ lastLogonReportTimeHash);
								}
							}
						}
						else
						{
							continue;
						}
					}
					clientLogonStr="-5";
					userProfileStr="-5";
					profileSyncStr="-5";
					hiveLoadStr="-5";
					userGpoStr="-5";
					shellLoadStr="-5";
					clientConnectWaitStr="-5";
					protocolStartupStr="-5";
					userScriptStr="-5";
					protocolStartupLateStr="-5";

				}
				// Lines that come before an accepted report are ignored.
				if(logonReportCompleteFlag == 0)
				{
					continue;
				}

				// The duration value follows the marker line, either on the next line or the one after it
				if(tempLine.indexOf("clientLogon") > -1)
				{
					// The bounds checks give null when the look-ahead runs past the last line. The
					// duration line is split on "=", and its second piece is trimmed and stripped
					// of double quotes, e.g. duration = "350" gives 350. Every keyword branch
					// below uses the same pattern. Lines read by look-ahead are not skipped, so
					// they are scanned again as ordinary lines.
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);

					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String clientLogon=(nextList .get(1)).toString();
							clientLogon = replace(clientLogon.trim(),"\"","");
							clientLogonStr=clientLogon;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);

						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String clientLogon=(nextList .get(1)).toString();
								clientLogon = replace(clientLogon.trim(),"\"","");
								clientLogonStr=clientLogon;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("userProfile") > -1)
				{
					// Reached only when the line lacks "clientLogon". The chain tests each keyword
					// only if all earlier ones failed, so a line containing several keywords feeds
					// only the first one.
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);

					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String userProfile=(nextList .get(1)).toString();
							userProfile = replace(userProfile.trim(),"\"","");
							userProfileStr=userProfile;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);

						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String userProfile=(nextList .get(1)).toString();
								userProfile = replace(userProfile.trim(),"\"","");
								userProfileStr=userProfile;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("profileSync") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String profileSync=(nextList .get(1)).toString();
							profileSync = replace(profileSync.trim(),"\"","");
							profileSyncStr=profileSync;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String profileSync=(nextList .get(1)).toString();
								profileSync = replace(profileSync.trim(),"\"","");
								profileSyncStr=profileSync;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("hiveLoad") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String hiveLoad=(nextList .get(1)).toString();
							hiveLoad = replace(hiveLoad.trim(),"\"","");
							hiveLoadStr=hiveLoad;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String hiveLoad=(nextList .get(1)).toString();
								hiveLoad = replace(hiveLoad.trim(),"\"","");
								hiveLoadStr=hiveLoad;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("userGpo") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String userGpo=(nextList .get(1)).toString();
							userGpo = replace(userGpo.trim(),"\"","");
							userGpoStr=userGpo;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String userGpo=(nextList .get(1)).toString();
								userGpo = replace(userGpo.trim(),"\"","");
								userGpoStr=userGpo;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("shellLoad") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String shellLoad=(nextList .get(1)).toString();
							shellLoad = replace(shellLoad.trim(),"\"","");
							shellLoadStr=shellLoad;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String shellLoad=(nextList .get(1)).toString();
								shellLoad = replace(shellLoad.trim(),"\"","");
								shellLoadStr=shellLoad;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("userScript") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String userScript=(nextList .get(1)).toString();
							userScript = replace(userScript.trim(),"\"","");
							userScriptStr=userScript;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String userScript=(nextList .get(1)).toString();
								userScript = replace(userScript.trim(),"\"","");
								userScriptStr=userScript;
								continue;
							}
						}
					}
				}
				else if(tempLine.indexOf("protocolStartup") > -1)
				{		String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
						// The regular value comes from one or two lines after the marker, as in
						// the other branches. This branch does not continue, so the late value
						// below is looked for whether or not the regular one was found.
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String protocolStartup=(nextList .get(1)).toString();
								protocolStartup = replace(protocolStartup.trim(),"\"","");
								protocolStartupStr=protocolStartup;
							}
						}
						else
						{
						    nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
							if(nextLine != null  && nextLine.indexOf("duration") > -1)
							{
								ArrayList nextList=myTokenizer(nextLine,"=");
								if ( nextList  != null && nextList .size() >= 2)
								{
									String protocolStartup=(nextList .get(1)).toString();
									protocolStartup = replace(protocolStartup.trim(),"\"","");
									protocolStartupStr=protocolStartup;
								}
							}
						}
						// The late protocol startup duration sits seven lines after the marker
					    nextLine= (lfl+7 < logFileListSize ? (String)logFileList.get(lfl+7) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String protocolStartupLate=(nextList .get(1)).toString();
								protocolStartupLate = replace(protocolStartupLate.trim(),"\"","");
								protocolStartupLateStr=protocolStartupLate;
								continue;
							}
						}
				}
				else if(tempLine.indexOf("clientConnectWait") > -1)
				{
					String nextLine= (lfl+1 < logFileListSize ? (String)logFileList.get(lfl+1) : null);
					if(nextLine != null  && nextLine.indexOf("duration") > -1)
					{
						ArrayList nextList=myTokenizer(nextLine,"=");
						if ( nextList  != null && nextList .size() >= 2)
						{
							String clientConnectWait=(nextList .get(1)).toString();
							clientConnectWait = replace(clientConnectWait.trim(),"\"","");
							clientConnectWaitStr=clientConnectWait;
							continue;
						}
					}
					else
					{
						nextLine= (lfl+2 < logFileListSize ? (String)logFileList.get(lfl+2) : null);
						if(nextLine != null  && nextLine.indexOf("duration") > -1)
						{
							ArrayList nextList=myTokenizer(nextLine,"=");
							if ( nextList  != null && nextList .size() >= 2)
							{
								String clientConnectWait=(nextList .get(1)).toString();
								clientConnectWait = replace(clientConnectWait.trim(),"\"","");
								clientConnectWaitStr=clientConnectWait;

								continue;
							}
						}
					}
				}

			}

			list.add(new String(clientLogonStr));
			list.add(new String(userProfileStr));
			list.add(new String(profileSyncStr));
			list.add(new String(hiveLoadStr));
			list.add(new String(userGpoStr));
			list.add(new String(shellLoadStr));
			list.add(new String(protocolStartupLateStr));
			list.add(new String(userScriptStr));
			list.add(new String(protocolStartupStr));
			list.add(new String(clientConnectWaitStr));

			if(isDebugOn)
				System.out.println("[EgInsideViewLogReadBase] outList ->"+list);

           globalList.add(list);
		   globalList.add(new ArrayList());

		}
        catch(Exception e)
        {
			e.printStackTrace();
        }
        return globalList;
    }

	/**
	 * Returns the lines to scan. The newest debug- log is read through LogFileReader, which is
	 * given the file length minus LogfileReadLen, or 0 when the file is not longer than the
	 * window. An empty list comes back when no matching file exists, and null when a needed
	 * previous file is missing. After an exception, whatever logList held at that point is
	 * returned.
	 */
	public ArrayList collectLogs()
	{
		ArrayList logList = null;
		try
		{

			String systemDrive = System.getenv("SystemDrive");
			// The path uses backslashes, matching the "\\" split that getLatestLogFile uses to
			// find file names.
			logFilePath  = systemDrive+"\\ProgramData\\VMware\\VDM\\logs";

			if ( logFilePath == null || logFilePath.length() == 0 )
			{
				return null;
			}
			String currFileName = getLatestLogFile(logFilePath);

			if(isDebugOn)
			{
				System.out.println("[EgInsideViewLogReadBase] current log file name ->"+currFileName);
			}

			File logFile = new File(currFileName);

			if(isDebugOn)
			{
				System.out.println("[EgInsideViewLogReadBase] is current file exists ---> "+logFile.exists());
			}

			// getLatestLogFile yields "" when no debug- file matches, and new File("") does not
			// exist, so this case returns an empty list.
			if(logFile == null || logFile.exists() == false)
			{
				return new ArrayList();
			}
			LogFileReader lfr = null;
			if(isDebugOn)
			{
				System.out.println("[EgInsideViewLogReadBase] fileHash---> "+fileHash);
			}

			if(fileHash !=null && fileHash.containsKey(currFileName))
			{
				long fLen = logFile.length();

				// For example, a 10000-byte file with LogfileReadLen 4000 passes 6000, while a
				// 3000-byte file passes 0.
				if(fLen > LogfileReadLen)
				{
					long readcnt = fLen - LogfileReadLen;
					lfr = new LogFileReader( logFile, readcnt );
					logList  = lfr.readAllLines();
				}
				else
				{
					lfr = new LogFileReader( logFile, 0 );
					logList  = lfr.readAllLines();
				}
				fileHash.put(currFileName,new Long(logFile.length()));
			}
			else if(!fileHash.containsKey(currFileName))
			{
				long fLen = logFile.length();

				System.out.println("[EgInsideViewLogReadBase] fileHash having the new name with size = >"+fLen+" and LogfileReadLen =>"+LogfileReadLen);
				// A newly seen file at least as long as the window is read like the same-file
				// case; at equal length the value passed is 0.
				if(fLen >= LogfileReadLen)
				{
						long readcnt = fLen - LogfileReadLen;
						lfr = new LogFileReader( logFile, readcnt );
						logList  = lfr.readAllLines();

				}
				else if(fLen < LogfileReadLen)
				{
					lfr = null;
					ArrayList prevFileList = null;
					String prevFileName = getPreviousLogFileName(logFilePath,currFileName );

					System.out.println("[EgInsideViewLogReadBase] prevFileName =>"+prevFileName);
					// When no other debug- file is found the name is "", and only the current file
					// is read. When the name is found but the file no longer exists, logList stays
					// null.
					if(prevFileName != null && prevFileName.trim().length() >0)
					{
						File prevFile = new File(prevFileName);

						if(prevFile !=null && prevFile.exists())
						{
							if(isDebugOn)
								System.out.println("[EgInsideViewLogReadBase] when new file is created previous file loop");

							long prevFLen = prevFile.length();

							if(prevFLen > LogfileReadLen)
							{
								long readcnt = prevFLen - LogfileReadLen;
								lfr = new LogFileReader( prevFile, readcnt );
								prevFileList  = lfr.readAllLines();
								lfr=null;

							}
							else
							{
								lfr = new LogFileReader( prevFile, 0 );
								prevFileList  = lfr.readAllLines();
							}

							if(isDebugOn)
								System.out.println("[EgInsideViewLogReadBase] prevFileList==>"+prevFileList);

							lfr = new LogFileReader( logFile, 0 );
							ArrayList currFileList = lfr.readAllLines();
							logList =  getNewAndPrevFileEntries(prevFileList,currFileList);
							lfr=null;
							prevFileList=null;
						}
					}
					else
					{
						lfr = new LogFileReader( logFile, 0 );
						logList  = lfr.readAllLines();
					}
				}
				if(fileHash == null)
					fileHash = new Hashtable();
				// Clearing first leaves only the current file name in the table, so the next call
				// takes the same-file branch for it.
				fileHash.clear();
				fileHash.put(currFileName,new Long(logFile.length()));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	   if(isDebugOn)
	   {
		   System.out.println("logFileList--->"+(logList == null ? 0 : logList.size()));
       }
       return  logList;
	}


 /**
  * Picks the regular file in dirLoc whose name, taken after the last backslash of its path, starts
  * with "debug-" and has the latest modification time. Returns null for an empty dirLoc or a null
  * or empty listing, and "" when dirLoc is not a directory or no file matches. A pick is replaced
  * only by a strictly later time, so among equal times the first file in listFiles order wins, and
  * that order is not defined.
  */
 private String getLatestLogFile(String dirLoc)
 {
	String latestLogFileName ="";
	try
	{
		if(dirLoc == null || dirLoc.length() <= 0)
			return null;

		File dirFile = new File(dirLoc);

		if(dirFile.isDirectory() == false)
			return latestLogFileName;

		//Fetch the files in the log directory
		File[] logFileArray = dirFile.listFiles();

		if(logFileArray == null || logFileArray.length <= 0)
			return null;

		int listLen = logFileArray.length;

		long latestModifyTime = 0;

		String fileName = "";
		String filePathStr = "";
		int start = 0;

		for(int i=0; i<listLen; i++)
		{
			 File currFile = logFileArray[i];

			 if (currFile.exists()&& currFile.isFile())
			 {
				filePathStr = currFile.getPath();

				if(filePathStr != null && filePathStr.length() > 0 )
				{
					filePathStr = filePathStr.trim();
					// A path with no backslash gives -1 and is skipped.
					start=filePathStr.lastIndexOf("\\");

					if(start >= 0)
					{
						fileName = filePathStr.substring( start+1 );

						if (fileName != null && fileName.length() > 0 && fileName.trim().startsWith("debug-"))
						{
							long currModifyTime = currFile.lastModified();

							if (currModifyTime > latestModifyTime)
							{
								latestLogFileName = filePathStr;
								latestModifyTime = currModifyTime;
							}
						}
					}
				} // filepath check
			 }  //  file exist and file check
		} // for loop
	} // try block
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return latestLogFileName;
 } // getLatestLogFile

 /**
  * Same search as getLatestLogFile, but it skips any debug- file whose bare name occurs inside
  * currFileName. That excludes the current file itself, so the result is the newest other debug-
  * file, or "" when there is none.
  */
 private String getPreviousLogFileName(String dirLoc,String currFileName)
 {
	String latestLogFileName ="";
	try
	{
		if(dirLoc == null || dirLoc.length() <= 0)
			return null;

		File dirFile = new File(dirLoc);

		if(dirFile.isDirectory() == false)
			return latestLogFileName;

		//Fetch the files in the log directory
		File[] logFileArray = dirFile.listFiles();

		if(logFileArray == null || logFileArray.length <= 0)
			return null;

		int listLen = logFileArray.length;

		long latestModifyTime = 0;

		String fileName = "";
		String filePathStr = "";
		int start = 0;

		for(int i=0; i<listLen; i++)
		{
			 File currFile = logFileArray[i];

			 if (currFile.exists()&& currFile.isFile())
			 {
				filePathStr = currFile.getPath();

				if(filePathStr != null && filePathStr.length() > 0 )
				{
					filePathStr = filePathStr.trim();
					start=filePathStr.lastIndexOf("\\");

					if(start >= 0)
					{
						fileName = filePathStr.substring( start+1 );

						if (fileName != null && fileName.length() > 0 && fileName.trim().startsWith("debug-") )
						{
							fileName = fileName.trim();
							if(currFileName.indexOf(fileName) == -1)
							{
								long currModifyTime = currFile.lastModified();

								if (currModifyTime > latestModifyTime)
								{
									latestLogFileName = filePathStr;
									latestModifyTime = currModifyTime;
								}
							}
						}
					}
				} // filepath check
			 }  //  file exist and file check
		} // for loop
	} // try block
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return latestLogFileName;
 } // getPreviousLogFileName

 /**
  * Appends the previous lines and then the current lines, trimming each one and dropping null or
  * zero-length entries. A null list adds nothing, and an exception returns what has been gathered
  * so far. A line of only spaces passes the length check and is kept as an empty string.
  */
 private ArrayList getNewAndPrevFileEntries(ArrayList prevList,ArrayList currList)
 {
	 ArrayList entries = new ArrayList();

	 try
	 {
		 if(prevList !=null && prevList.size() >0)
		 {
			 int prevListSize = prevList.size() ;

			 for(int i=0; i<prevListSize;i++)
			 {
				 String prevEntry = (String)prevList.get(i);

				 if(prevEntry != null && prevEntry.length() >0)
					 entries.add(prevEntry.trim());
			 }

		 }
		 if(currList !=null && currList.size() >0)
		 {
			 int currListSize = currList.size() ;

			 for(int j=0; j<currListSize;j++)
			 {
				 String currEntry = (String)currList.get(j);

				 if(currEntry != null && currEntry.length() >0)
					 entries.add(currEntry.trim());
			 }
		 }
	 }catch(Exception e)
	 {
	 }
	 return entries;
 }


/**
 * Splits str at each literal occurrence of pattern and trims every piece, keeping empty pieces.
 * For example, duration = "350" split on "=" gives [duration, "350"], and a=b= gives [a, b, ""]. A
 * non-empty str always yields at least one piece: the whole trimmed string when the pattern is
 * absent. A null or empty str yields an empty list.
 */
public ArrayList myTokenizer(String str,String pattern) {

		if ( str == null || str.length() == 0)
		{
			return new ArrayList();
		}

		ArrayList tokens = new ArrayList();
		int startpos = 0;
		int endpos = 0;
		try
		{
			for (endpos = str.indexOf(pattern); endpos >= 0; endpos = str.indexOf(pattern, startpos))
			{
				tokens.add((str.substring(startpos, endpos)).trim());
				startpos = endpos + pattern.length();
			}
			tokens.add(str.substring(startpos).trim());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tokens;
}

 /**

	 * Replace occurrences of pattern in s, returning newly formed String.

	 */

   public static String replace( String s, String pattern, String replace ) {

    if (s == null || pattern == null || replace == null)
    {
		return s;
	}

    int s_length = s.length();

    int maxSize= s_length;
	int t = 0;

	t = s.indexOf(pattern, t);

	// When the pattern is absent, s itself is returned and no builder is made.
	if(t < 0)
		return s;

    int patLength = pattern.length(), replaceLength = replace.length();
    // The capacity leaves room for 16 growing replacements. Replacing a 1-char pattern with a
    // 3-char string adds 32, and removing quotes with "" adds 0. The StringBuilder grows further
    // if more room is needed.
    maxSize += 16*Math.max(0, replaceLength - patLength);

    StringBuilder sb = new StringBuilder(maxSize);

    int s_index=0;
    for (;(t = s.indexOf(pattern, s_index)) >= 0;) {

      sb.append( s, s_index, t ).append( replace );

      // The search resumes after the matched pattern, so inserted replacement text is never
      // searched again.
      s_index = t + patLength;

    }

    sb.append( s, s_index, s_length );

    return sb.toString();

  } // end replace

} // End Class
