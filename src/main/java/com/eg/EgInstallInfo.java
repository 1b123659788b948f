/*
 * Holds process-wide static settings (OS detection, the install directory, the SSL URL prefix,
 * version strings and feature flags) and a set of file copy and rename helpers. The install
 * directory comes from a system property if one is set; otherwise it is read from an environment
 * variable by spawning a shell, and that lookup is retried once on demand. Text copies decode
 * strictly as UTF-8 first and fall back to the platform charset on malformed input. Renames chain
 * copy-and-delete, shell ren/move and File.renameTo in different orders. SSL state changes only
 * when setUrlPrefix runs after setSSLFlag.
 */
package com.eg;

import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;

public class EgInstallInfo {
	 /**
	  * Matches "win" case-insensitively in os.name, so "Windows 10" gives true; it selects the
	  * shell commands in getInstallDirVar and atomicFileCopy.
	  */
	 public static boolean isWindows = System.getProperty( "os.name" ).toLowerCase().indexOf( "win" ) >= 0;

	 /**
	  * Checked before installDirVar in getInstallDir; it is null when the JVM was started without
	  * the property, and setInstallDir replaces it.
	  */
	 public static String installDirProp  = System.getProperty( "egurkhaInstallDir" );

	 /**
	  * Read only by setUrlPrefix, which compares it case-insensitively with "true".
	  */
	 public static String sslStr = System.getProperty("sslValue");

	 /**
	  * Static fields initialise in textual order, so isWindows must stay declared above this line;
	  * declared below it, it would still be false when getInstallDirVar spawns its shell.
	  */
	 public static String installDirVar = getInstallDirVar();

	 public static boolean b_debug = false;
	 public static String version = "7.1.2";
	/**
	 * Takes a copy of version at class load, so a later assignment to version does not change
	 * getManagerVersion.
	 */
	private static String managerVersion = version;
	private static String agentVersion = "7.1.2";

	public static boolean isConfigSupported = false;
	public static boolean isAggSupported = false;
	public static boolean sslFlag = false;
	public static String urlPrefix = "http:";

	public static boolean isClusterSupported = false;
	public static boolean isSMSupported = false;
	public static boolean isReporterSupported = false;
	public static boolean isClientEmulationEnabled = false;

	public static boolean isAgentPerSystemEnabled = false;

	public static String clusterType = "";
	public static int iclusterType = 0;

	public static String getXCmdRemoteDirectory()
	{
		return "..\\";
	}

	/**
	 * These two flags cache the reflective lookup below, so the class search runs only on the
	 * first call that finds egutilChecked false.
	 */
	public static boolean egutilChecked = false;
	public static boolean egutilExists = false;

	public static boolean atomicFileCopy(String src, String dest){

		if (!egutilChecked){
			try{
				Class.forName ("com.egurkha.util.EgUtilities");
				egutilChecked = true;
				egutilExists = true;
			} catch(Exception ex){
				egutilChecked = true;
				egutilExists = false;
			}
		}
		if (egutilExists){
			EgUtilities utils = EgUtilities.createInstance(true);
			ArrayList output = null;
			// cmd's copy needs backslash separators; the quotes keep paths that contain spaces as
			// single arguments.
			if((EgInstallInfo.isWindows)){
				// copy source to target with the Windows shell
				String copyCmd = "copy /Y ";

				String winSrc = EgInstallInfo.replace(src, "/", "\\");
				String winDest = EgInstallInfo.replace(dest, "/", "\\");
				output = utils.getExecOutputLines(copyCmd+"\""+winSrc+"\" \""+winDest+"\"");
			} else{
				output = utils.getExecOutputLines("nohup cp \"" + src + "\" \"" + dest + "\"");
			}
			//The second element of the output should contain an ArrayList.  Check that it is empty
			if (output != null && output.size()>=2){
				ArrayList errorLines = (ArrayList)output.get(1);
				if (errorLines != null && errorLines.size()<=0){
					//successful copy
					return true;
				} else{
					return false;
				}

			} else{
				//unknown error
				return false;
			}
		} else{
			//default to File copy method
			return EgInstallInfo.fileCopy(src, dest, false);
		}
	}

	public static boolean isConfigTest(String tname) {
		// For example "disk_cf" and "disk_cf_ex" give true and "disk_ex" gives false; a null name
		// throws NullPointerException here, unlike isIcTest.
		if(tname.endsWith("_cf_ex") || tname.endsWith("_cf"))
		{
			return true;
		}
		else {
			return false;
		}
	}
	public static void setUrlPrefix(){
		// Both fields are set together so getUrlPrefix and isSSL agree; a null sslStr gives http.
		if ("true".equalsIgnoreCase(sslStr)){
			urlPrefix = "https:";
			sslFlag = true;
		}else{
			urlPrefix = "http:";
			sslFlag = false;
		}
	}

	public static String getAgentVersion(){
		return agentVersion;
	}
	public static String getManagerVersion(){
		return managerVersion;
	}

	public static boolean isAggregationSupported(){
		return isAggSupported;
	}

	public static ArrayList getWebTransTypes (){
		// A new empty list on every call.
		ArrayList webtransTypes =  new ArrayList();
		return webtransTypes;
	}
	public static ArrayList getBasicTypes(){
		// Built fresh on each call, so a caller may modify the list without affecting others.
		ArrayList types = new ArrayList();
		types.add("Generic_server");
		types.add("Netware_server");
		types.add("AS400_server");
		types.add("Snmp_generic_server");
		types.add("EventLog_server");
		types.add("Win_generic_server");
		types.add("VMS_server");

		types.add("VMware_host");
		types.add("VMware_guest");

		types.add("Client_desktop");

		types.add("Windows_server");
		types.add("AIX_server");
		types.add("HPUX_server");
		types.add("Linux_server");
		types.add("Solaris_server");
		types.add("MS_file_server");
		types.add("MS_print_server");
		return types;
	}

	public static void main (String args[]) {
		System.out.println(getInstallDir());
	}

	public synchronized static void setSSLFlag(String setting){
		// Only stores the setting; urlPrefix and sslFlag keep their old values until setUrlPrefix
		// runs.
		sslStr = setting;
	}
	public static String getUrlPrefix(){
		return urlPrefix;
	}
	public static boolean isSSL(){
		return sslFlag;
	}
	public synchronized static void setInstallDir(String dir){
		installDirProp = dir;
	}

	public static String getInstallDir()
	{

		// Resolution order is the property, then the cached environment value, then one retry
		// under a lock, then a fixed default path.
		if (installDirProp != null) return installDirProp;
		if (installDirVar != null) return installDirVar;
		// Concurrent callers retry one at a time; the null check inside the lock stops a second
		// shell spawn when another thread has already filled installDirVar.
		synchronized(managerVersion)
		{
			if(installDirVar == null)
			{
				//		Try again to get the installation dir
				System.out.println("Install dir could not be found! Trying again!");
				installDirVar = getInstallDirVar();
			}
			if (installDirVar != null) return installDirVar;
		}
		System.out.println("Failed to get eG Install Dir - returning default!!!");
		return "c:/egurkha";
	}

	public static String getBinDir(){
		// For example an install dir of "/opt/app" gives "/opt/app/bin/".
		return EgInstallInfo.getInstallDir() + "/bin/";
	}


	public static boolean isIcTest(String tname) {
		if (tname == null){
			return false;
		}
		// For example "cpu_ex" gives true, and so does any "_cf_ex" name that isConfigTest also
		// accepts.
		if(tname.endsWith("_ex")){
			return true;
		} else{
			return false;
		}
	}

    private static String getInstallDirVar()
    {
	   BufferedReader br = null;
	    
	   String cmd = "";
        // On Windows, echo prints the variable name wrapped in percent signs when the variable is
        // unset, which is why that literal is checked below; printenv prints nothing, so readLine
        // gives null.
        if(isWindows){
        	 cmd = "cmd /c echo %EGURKHA_INSTALL_DIR%";
        }else{
        	cmd = "printenv EGURKHA_INSTALL_DIR";
        }
        if( ( br = executeProgram(cmd) ) != null )
		{
	       try {
				String line;
				// Only the first output line is used; with no line at all the method falls through
				// to the failure message and returns null.
				if( ( line = br.readLine() )!=null )
				{ 
					br.close();
					line.trim();
					if( line.equals("") || line.trim().equals("%EGURKHA_INSTALL_DIR%") )
					{
						/* The installation directory is not present */
						System.out.println("Failed to get eG Install Dir ...");
						return null;
					}
					return line.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		System.out.println("Execution of command for install dir failed!");
		return null;
	}
	
	public static String getHostName()
	{
		
	    try {
	    	// Takes the local address and does a reverse lookup on it, lowercased; an unresolvable
	    	// local host gives an empty string.
	    	return InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName().toLowerCase();
	    }catch(UnknownHostException uException)
	    {
	    	return "";
		}
	}

    public static String getHostName(String ipAddress)
    {
        try {
            // When the name lookup throws, the given text comes back unchanged.
            return InetAddress.getByName(ipAddress).getHostName().toLowerCase();
        }catch(Exception uException)
        {
            return ipAddress;
        }
    }
	 
	public static BufferedReader executeProgram(String command){
		 		
		Runtime rt = Runtime.getRuntime();
		 Process p = null;
		try {
			// Does not wait for the process or read its stderr; it returns a UTF-8 reader on
			// stdout, or null if exec throws, and the caller must close it.
			p = rt.exec( command );
			if ( p == null )
	      		 return null;
			return new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
		} catch ( Exception e ) {
			 return null;
		}	
		
	}

	// Copy-delete first; fall back to a plain rename if both copy methods fail
	public static boolean fileRename(File src, File dest) {

		// Tries fileCopy, then safeCopy with up to ten attempts; the source is deleted only after
		// a copy succeeds, and renameTo is the last resort. The delete result is ignored, so true
		// can leave the source in place.
		boolean b_ret = false;

		/* Try file copy ... */
		String s_src = src.getAbsolutePath();
		String s_dest = dest.getAbsolutePath();
		b_ret = fileCopy(s_src,s_dest);
		if (b_ret == false) b_ret = safeCopy(s_src,s_dest);
		if (b_ret == true){
			File delete_src = new File(s_src);
			delete_src.delete();
			return true;
		}
		b_ret = src.renameTo(dest);
		return(b_ret);
	}

	public static boolean fileRename(String src, String dest) {

		boolean b_ret = false;

		// Try copy-delete
		b_ret = fileCopy(src,dest);
		// The same chain as the File overload: copy, retrying copy, delete source, then renameTo.
		if (b_ret == false) b_ret = safeCopy(src,dest);
		if (b_ret == true){
			File delete_src = new File(src);
			delete_src.delete();
			return true;
		}

		File o_src = new File(src);
		File o_dest = new File(dest);
		b_ret = o_src.renameTo(o_dest);
		return(b_ret);
	}

	public static boolean renameOnWindows(String s_src, String s_dest){
	    return renameOnWindows(s_src, s_dest, true);
	}


    public static boolean renameOnWindows(String s_src, String s_dest, boolean trySafeCopy)
	{

		// cmd's ren and move need backslash separators.
		s_src = replace(s_src,"/","\\");
		s_dest = replace(s_dest, "/", "\\");
		File o_src = new File(s_src);
		File o_dest = new File(s_dest);

		if(o_src.exists() == false) {
			sop("Source file does not exist");
			return false;
		}

		// ren takes only a new bare name, so the file is renamed inside its own directory and then
		// moved. For example C:\a\x.tmp to D:\b\y.txt runs "ren C:\a\x.tmp y.txt" and then "move
		// C:\a\y.txt D:\b".
		String s_destfile = o_dest.getName();
		String s_srcpath = o_src.getParent();
		String s_destpath = o_dest.getParent();

		// rename in place, then move the renamed file to the destination directory
		String[] ren_cmd_line = {"cmd", "/c", "ren", s_src, s_destfile};

		String[] move_cmd_line = {"cmd", "/c", "move", s_srcpath + "\\" + s_destfile, s_destpath};

		boolean b_ren = false;

		// Clears the destination name before the move; the result of the delete is not checked.
		if(o_dest.exists() == true) {
			o_dest.delete();
		}

		// move runs only if ren exited with 0. If move fails, the file stays renamed in the source
		// directory and false is returned.
		b_ren = callExecuteProgram(ren_cmd_line);
		if(b_ren == true)
		{
			b_ren = callExecuteProgram(move_cmd_line);
			if(b_ren == true) {
				return(true);
			}
		}
		return(false);
	}

//  Reads the file into a vector of lines, closes the reader, then
//  opens a writer and regenerates the destination file from the lines.
//  Uses character streams, not byte streams.
	public static boolean safeCopy(String s_src, String s_dest)
	{
		File o_src = new File(s_src);
		File o_dest = new File(s_dest);
		// --count >= 0 runs the copy at most ten times, with count going from 9 down to 0, and
		// stops at the first success.
		int count = 10;
		while (--count >= 0) {
			if (o_src != null && o_dest != null) {
				if (safeCopy(o_src,o_dest) == true) {
					return(true);
				}
			}
		}
		return(false);
	}

	public static boolean safeCopy(String s_src, String s_dest, boolean trySafeCopy2) {
		return safeCopy(s_src,s_dest);
	}

	public static boolean safeCopy(File o_src, File o_dest)
	{
		return safeCopy(o_src, o_dest, true);
	}
	/**
	 * All lines are read and the reader closed before the destination is opened and truncated, so
	 * source and destination may name the same file. println rewrites every line ending with the
	 * platform separator.
	 */
	public static boolean safeCopy(File o_src, File o_dest, boolean trySafeCopy2)
	{
		Vector lines = new Vector();
		BufferedReader rd = null;
		PrintWriter out = null;
		String line;
		try {
			// A decoder taken from newDecoder reports malformed bytes as MalformedInputException,
			// which reaches the handler below; an InputStreamReader built from the charset name
			// would replace them silently.
			rd = new BufferedReader  (new InputStreamReader(new FileInputStream(o_src),StandardCharsets.UTF_8.newDecoder()));
			while ((line = rd.readLine()) != null) {
				lines.addElement(line); 
			}
			rd.close();
			rd = null;
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(o_dest),"UTF-8"));
			for (int i=0; i< lines.size(); i++){
				out.println((String) lines.get(i));
			}
			out.close();
			out = null;
			lines = null;
		}catch(MalformedInputException mfie){
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			if (trySafeCopy2){
				return safeCopy2(o_src, o_dest, true);
			} else{
				return safeCopy2(o_src, o_dest, false);
			}
		} catch ( Exception e ) {
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			lines = null;
			out = null;
			return false;
		}
		return true;
	}
	
	public static boolean safeCopy2(File o_src, File o_dest, boolean trySafeCopy2)
	{
		Vector lines = new Vector();
		BufferedReader rd = null;
		PrintWriter out = null;
		String line;
		try {
			// Uses the platform default charset with replacement of bad bytes, so decoding errors
			// do not raise exceptions here.
			rd = new BufferedReader(new InputStreamReader(new FileInputStream (o_src)));
			while ((line = rd.readLine()) != null) {
				lines.addElement(line); 
			}
			rd.close();
			rd = null;
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(o_dest)));
			for (int i=0; i< lines.size(); i++){
				out.println((String) lines.get(i));
			}
			out.close();
			out = null;
			lines = null;
		} catch ( Exception e ) {
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			lines = null;
			out = null;
			return false;
		}
		return true;
	}

	public static boolean fileCopy(String s_src, String s_dest) {
		return fileCopy(s_src, s_dest, true);
	}

	/**
	 * Streams one line at a time. The destination is truncated when it is opened, before any line
	 * is read, so the two paths must differ; safeCopy covers the same-file case.
	 */
	public static boolean fileCopy(String s_src, String s_dest, boolean trySafeCopy2) {

		BufferedReader rd = null;
		PrintWriter out = null;
		String line;

		try {
			rd = new BufferedReader (new InputStreamReader(new FileInputStream(s_src),StandardCharsets.UTF_8.newDecoder()));
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(s_dest),"UTF-8"));
			while ((line = rd.readLine()) != null)
				out.println(line);
			rd.close();
			out.close();
			rd = null;
			out = null;
		}catch(MalformedInputException mfie){
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			if (trySafeCopy2){
				return fileCopy2(s_src, s_dest, true);
			} else{
				return fileCopy2(s_src, s_dest, false);
			}
		} catch (Exception e) {
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			return false;
		}
		return true;
	}

	public static boolean fileCopy2(String s_src, String s_dest, boolean trySafeCopy2) {

		BufferedReader rd = null;
		PrintWriter out = null;
		String line;

		try {
			rd = new BufferedReader (new InputStreamReader(new FileInputStream(s_src)));
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(s_dest)));
			while ((line = rd.readLine()) != null)
				out.println(line);
			rd.close();
			out.close();
			rd = null;
			out = null;
		} catch (Exception e) {
			if(out != null) { try{out.close();}catch(Exception er){} }
			if(rd != null) { try{rd.close();}catch(Exception er){} }
			return false;
		}
		return true;
	}
	public static boolean callExecuteProgram(String[] cmd) {
		BufferedReader dis = null;
		String line;
		Process p = null;
		// The array form passes each path as one argument without shell splitting; if exec throws,
		// dis stays null and false is returned.
		try { p = Runtime.getRuntime().exec(cmd); dis = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8")); } catch ( Exception e ) { }
		if( dis != null )
		{
			try {
				// Stdout is drained before waitFor; the result is true only on exit code 0.
				while( ( line = dis.readLine() )!=null )
				{ sop(line); }
				if(dis != null) { try{dis.close();}catch(Exception er){} }
				dis = null;
				if( p.waitFor() != 0 ) return false;
			} catch ( Exception e ) {
				e.printStackTrace();
				if(dis != null) { try{dis.close();}catch(Exception er){} }
				dis = null;
				return false;
			}
		} else {
			sop("Buffered reader is NULL");
			return false;
		}
		return true;
	}

	public static String replace(String s_line, String findstr, String replacestr)
	{

		int idx = 0;
		StringBuffer sb = null;
		do {
			// Rescans from the start after each change, so every occurrence is replaced, e.g.
			// "a/b/c" with "/" to "\" gives "a\b\c". findstr must be non-empty and must not occur
			// in replacestr, or the loop never ends.
			idx = s_line.indexOf(findstr);
			if (idx >= 0) {
				sb = new StringBuffer(512);
				synchronized (sb) {
					sb.append(s_line.substring(0, idx));
					sb.append(replacestr);
					sb.append(s_line.substring(idx + findstr.length()));
				}
				s_line = sb.toString();
			}
		}while(idx >= 0);
		return s_line;
	}
	public static void sop(String text) {
		// Output is printed only with b_debug on, so shell output and error notes from the rename
		// helpers are silent by default.
		if(b_debug == false) return;

		System.out.println(text);

		return ;
	}
	public static boolean isManagerIpConfigured(String ipAddr) {
		// Always false.
		return false;
	}

	public static boolean fileRename(String src, String dest, boolean safeCopy)
	{
		// Tries a direct renameTo first, then the shell ren/move, then copy-and-delete, the
		// reverse of the two-argument overloads.
		boolean b_ret = new File(src).renameTo(new File(dest));
		if (b_ret == false){
			// rename has failed, try the shell rename, then copy-delete

			b_ret = renameOnWindows(src,dest,false);
			if (b_ret == false) 
			{

				b_ret = fileCopy(src,dest,false);
				if (b_ret == false) b_ret = safeCopy(src,dest,false);
				if (b_ret == true){
					File delete_src = new File(src);
					delete_src.delete();
					return true;
				}
			}
			return b_ret;
		}
		return b_ret;
	}
}
