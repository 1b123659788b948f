/*
 * Checks that the UniService service exists, then scans ulayersvc.log under ProgramData for the
 * newest completed logon and returns its lines. getLogData runs the service, directory, file and
 * freshness checks in order. It then reads every line through readFromLogFile and walks them from
 * newest to oldest, using myTokenizer to pull user names out of request lines. An empty list means
 * one of these cases: no service, no recent log, an unfinished logon, or a search that ran too
 * long.
 */
import com.egurkha.util.EgUtilities;
import com.egurkha.util.LogFileReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CtxAppLayerReadLog {
	/**
	 * Passed unchanged to LogFileReader as its encoding setting.
	 */
	private String encode = "none";
	/**
	 * If more non-null lines than this are walked before a logon block is complete, the result is
	 * emptied.
	 */
	private int maxReadLines = 250;
	private long fileReadLimit = 50000;
	private boolean appLayerAvailability = false;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	public ArrayList getLogData(long timeLimit){
		ArrayList outList = new ArrayList();
		
		try {
			appLayerAvailability = checkAppLayerServiceAvailability();
			if(!appLayerAvailability){
				return outList;
			}
			
			String programDataPath = System.getenv("ProgramData");
			if(programDataPath == null || programDataPath.trim().length() == 0){
				return outList;
			}
			
			String appLayerLogFilePath = programDataPath + "/" + "unidesk/logs";
			
			File logFileLocationObj = new File(appLayerLogFilePath);
			if(logFileLocationObj == null || !logFileLocationObj.exists() || !logFileLocationObj.isDirectory()){
				return outList;
			}
			
			appLayerLogFilePath = appLayerLogFilePath + "/" + "ulayersvc.log";
			File logFileObj = new File(appLayerLogFilePath);
			if(logFileObj == null || !logFileObj.exists() || !logFileObj.isFile()){
				return outList;
			}
			
			long lastModified = logFileObj.lastModified();
			long timeTTEclipsed = (System.currentTimeMillis() - lastModified);
			// timeLimit is in milliseconds: with 60000, a log last written 90000 ms ago yields an
			// empty list.
			if(timeTTEclipsed > timeLimit){
				System.out.println("[CtxAppLayerReadLog] given time limit log is not updated, So return! " + "timeLimit: " + timeLimit + ", flie last update : " + timeTTEclipsed);
				return outList;
			}
			
			long seekPoint = logFileObj.length();
			if(seekPoint > fileReadLimit){
				seekPoint = (seekPoint - fileReadLimit);
			}
			
			ArrayList logLines = readFromLogFile(appLayerLogFilePath, seekPoint);
			
			if(logLines == null || logLines.size() == 0){
				return outList;
			}
			
			int readLinesCount = 0;
			int logonOccured = 0;
			String userName = null;
			
			// walk the log backwards from the newest line
			for (int i=(logLines.size()-1); i>=0 ; i--) {
				String line = (String)logLines.get(i);
				if(line == null){
					continue;
				}
				
				readLinesCount ++;
				
				line = line.trim();
				// Both markers must appear past index 0. Lines without them are collected only
				// after the closing logon line has been found, so the result holds the logon block
				// in newest-to-oldest order.
				if(line.indexOf("INFO") > 0 && line.indexOf("RequestService:") > 0) {
					// A closing line counts only when the line just above it in the file holds
					// "Finished processing logon event". The text before "started on behalf of"
					// must split into at least 8 space-separated tokens, and the last token is
					// taken as the user.
					if (line.indexOf("Ending request") > 0 && line.indexOf("started on behalf of") > 0) {
						String checkStr1 = "Finished processing logon event";
						String tempStr = (i > 0) ? (String)logLines.get(i-1) : "";
						if(tempStr.indexOf(checkStr1) >= 0){
							String timeCheckStr = " ";
							int timeCheckStrIndex = line.indexOf("started on behalf of");
							String tokenStr = line.substring(0, timeCheckStrIndex);
							tokenStr = tokenStr.trim();
							ArrayList tokensList = myTokenizer(tokenStr, timeCheckStr);
							if (tokensList == null || tokensList.size() < 8) {
                            	continue;
							}
							
							userName = (String) tokensList.get(tokensList.size() - 1);
							userName = userName.trim();
							
							if(userName != null){
								logonOccured = 1;
								outList.add(line);
							}
						}
					}else if (line.indexOf("Starting request") > 0 && line.indexOf("on behalf of") > 0) {
						// Before any closing line is found, a start line directly followed in the
						// file by "Received logon event" means the newest logon has not finished,
						// so the result is emptied and the walk stops.
						if (userName == null || logonOccured == 0) {
							String checkStr1 = "Received logon event";
							String tempStr = (i + 1 < logLines.size()) ? (String) logLines.get(i + 1) : "";
							if (tempStr.indexOf(checkStr1) >= 0) {
								outList = new ArrayList();
								break;
							}
						} else {
							String timeCheckStr = " ";
							int timeCheckStrIndex = line.indexOf("on behalf of");
							String tokenStr = line.substring(0, timeCheckStrIndex);
							tokenStr = tokenStr.trim();
							ArrayList tokensList = myTokenizer(tokenStr,timeCheckStr);
							
							if (tokensList == null || tokensList.size() < 8) {
                            	continue;
							}
							
							String userName1 = (String) tokensList.get(tokensList.size() - 1);
							userName1 = userName1.trim();
							
							// A start line naming the same user (case ignored) is added and ends
							// the walk; a start line for any other user is skipped.
							if(userName.equalsIgnoreCase(userName1)){
								outList.add(line);
								break;
							}
							continue;
						}
					}
				}else{
					if(logonOccured != 0){
						outList.add(line);
					}
				}
				
				// Checked after each line, so the 251st non-null line clears everything gathered
				// so far.
				if(readLinesCount > maxReadLines){
					System.out.println("[CtxAppLayerReadLog] readLinesCount > maxReadLines: readLinesCount: " + readLinesCount);
					outList = new ArrayList();
					break;
				}
				
			}
		} catch (Exception e) {
			System.out.println("[CtxAppLayerReadLog] got exception at getting log data time: " + e);
		}
		
		System.out.println("[CtxAppLayerReadLog] final outList: " + outList);
		
		return outList;
	}

	/**
	 * Returns null if the reader throws; getLogData treats null like an empty file.
	 */
	private ArrayList readFromLogFile(String appLayerLogFilePath, long seekPoint) {
		ArrayList outList = null;
		LogFileReader lfReader = null;
		try {
			lfReader = new LogFileReader(appLayerLogFilePath, 0L, encode);
			outList = lfReader.readAllLines();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outList;
	}
	
	/**
	 * Splits on every exact occurrence of the delimiter and trims each piece, keeping empty
	 * pieces: "a  b" with " " gives [a, , b], so doubled spaces add tokens toward the 8-token
	 * minimum. Null or empty input gives an empty list.
	 */
	private static ArrayList myTokenizer(String line, String delimiter){
		if(line == null || line.length() == 0){
			return new ArrayList();
		}
		ArrayList tokensList = new ArrayList();
		String tempStr = null;
		
		int fromIndex = 0;
		int index = line.indexOf(delimiter);
		
		while(index >= 0){
			tempStr = line.substring(fromIndex, index);
			tempStr = tempStr.trim();
			tokensList.add(tempStr);
			
			fromIndex = index + delimiter.length();
			index = line.indexOf(delimiter, fromIndex);
		}
		
		tempStr = line.substring(fromIndex);
		tempStr = tempStr.trim();
		tokensList.add(tempStr);
		
		return tokensList;
	}
	
	/**
	 * Returns 0 when the text is null or does not match the pattern.
	 */
	private long getTimeInMilliSec(String timeStr){
		long timeVal = 0;
		try {
			// expects yyyy-MM-dd HH:mm:ss,SSS
			timeVal = sdf.parse(timeStr).getTime();
		} catch (Exception e) {
			System.out.println("[CtxAppLayerReadLog] got some Exception when converting String to date, Given Time: , " + timeStr);
		}		
		return timeVal;
	}

	/**
	 * Returns true only when an output line of sc query starts with SERVICE_NAME and contains
	 * uniservice in any case. A short result list or an exception gives false.
	 */
	private boolean checkAppLayerServiceAvailability() {
		boolean isAvailable = false;
		
		String cmdLine = "sc query UniService";
		
		try {
			ArrayList subList = EgUtilities.createInstance().getExecOutputLines(cmdLine);
			if(subList == null || subList.size() < 2){
				System.out.println("[CtxAppLayerReadLog] Could not Run cmdLine: " + cmdLine);
				return isAvailable;
			}
			
			ArrayList out = (ArrayList)subList.get(0);
			if(out != null && out.size() > 0){
				String line = null;
				int outSize = out.size();
				for(int i=0; i<outSize; i++){
					line = (String)out.get(i);
					if(line.startsWith("SERVICE_NAME") && line.toLowerCase().indexOf("uniservice") >= 0){
						isAvailable = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("[CtxAppLayerReadLog] cmdLine: " + cmdLine + " running time exception occured e: " + e);
			isAvailable = false;
		}
		
		return isAvailable;
	}

}
