/*
 * Runs as a background thread that, after a five-minute delay, asks the eG manager for an agent
 * upgrade package every three hours and starts an installer in a separate JVM once one is
 * downloaded. Each pass of run reloads the manager ini file, applies its SSL, proxy and
 * proxy-credential settings JVM-wide, and, unless UpgradeThreadStarted is set, calls
 * connectAndDownloadUpgradePack. That method opens a POST connection with getConnection, sends the
 * request through a ConnectionThread watched by checkForTimeout, and on HTTP 200 lets getFile save
 * the package. run sets urlString and the proxy fields before the request; getFile sets packageID
 * and filePath, which run then passes to the installer.
 */
import com.eg.ConnectionThread;
import com.eg.EgManagerObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class EgCheckUpgradeThread extends Thread
{
	public static boolean upgradeThreadStarted = false;
	public static EgCheckUpgradeThread thread = null;
    public String installDir = "";
	public String errorLogLoc = "";
	public String egAgentAutoUpgradeOut = "";
	public String strManagerIniLoc = "";
	public String urlString = "";
	public String packageName = "";
	public String packageID = "";
	public String filePath = "";
	private boolean isAuthenticationRequired = false;
	private String proxyUserName=null;
	private String proxyPassword=null;
	private String proxyHost=null;
	private String proxyPort=null;
	private String sslFlag=null;
	private boolean highSecurity=false;


	/**
	 * Paths are fixed here: eg_managersetup.ini is used only if eg_manager.ini is absent at
	 * construction, so a file created later is not picked up.
	 */
	public EgCheckUpgradeThread(String installDir)
	{
		this.installDir = installDir;
		this.errorLogLoc = installDir + "/logs/error_log";
		this.egAgentAutoUpgradeOut = installDir + "/logs/VmAutoUpgradelog.log";
		this.strManagerIniLoc = installDir + "/lib/eg_manager.ini";
		if (!new File(strManagerIniLoc).exists())
			strManagerIniLoc = installDir + "/lib/eg_managersetup.ini";
	}

	public void run()
	{
            // The first check happens only after this delay; an interrupt merely ends the sleep
            // early.
            threadSleep(60 * 5 * 1000); // 5 Minute Sleep
		writeToErrorLog("INFO", "eGVm Upgrade Thread has been started ...", "");

		String javaCmd = "java";
		String jvmOptions = null;
		String osName=System.getProperty("os.name").toLowerCase();
		String jreVersion = System.getProperty("java.version");
		// java.version is compared as a string: "11.0.2" sorts after "10.0", while "1.8.0_202"
		// does not ('.' sorts before '0') but does sort after "1.7", so it gets the
		// MinidumpOnCrash option.
		if (jreVersion.compareTo("10.0") > 0 )
		{
			// Points the JVM crash log and heap-dump path at the null device and turns off crash
			// dumps for the installer JVM.
			jvmOptions="-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateCoredumpOnCrash";
			if (osName.indexOf("win") >= 0){
				jvmOptions="-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateCoredumpOnCrash";
			}
		}
		else if (jreVersion.compareTo("1.7") > 0 )
		{
			jvmOptions="-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateMinidumpOnCrash";
			if (osName.indexOf("win") >= 0){
				jvmOptions="-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateMinidumpOnCrash";
			}
		}
		else if (jreVersion.compareTo("1.6") > 0 )
		{
			jvmOptions="-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null";
			if (osName.indexOf("win") >= 0){
				jvmOptions="-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL";
			}
		}

		// javaCmd stays space-separated so it can be split into separate process arguments below.
		if (jvmOptions != null)
			javaCmd += " " + jvmOptions;

		while (true)
		{
			ArrayList cmd = new ArrayList();

			Properties props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			// A missing or empty ini file skips this pass and retries after one hour instead of
			// three.
			if (props==null || props.size() <= 0){
				props = null;
				threadSleep(60 * 60 * 1000); //Retry in an hour
				continue;
			}

			urlString = props.getProperty("url");
			String isRequiredStr = props.getProperty("IsAuthenticationRequired");
			// Anything but "true" (any case) clears the flag, so removing the key turns
			// authentication off on the next pass.
			if (isRequiredStr != null && isRequiredStr.equalsIgnoreCase("true"))
				isAuthenticationRequired = true;
			else
				isAuthenticationRequired = false;
		
			String highSecurityStr = props.getProperty("HighSecurity");
			if(highSecurityStr != null && highSecurityStr.equalsIgnoreCase("true"))
				highSecurity = true;
			else
				highSecurity = false;
						
			sslFlag = props.getProperty("isSSL");
			// Must come after the HighSecurity read, since enableSSL consults highSecurity.
			enableSSL();

			String isProxy = props.getProperty("IsProxySet");
			if (isProxy != null && isProxy.equalsIgnoreCase("true"))
			{
				proxyHost = props.getProperty("ProxyHost");
				proxyPort = props.getProperty("ProxyPort");

				// A host or port written as "none" or "null" leaves the proxy system properties
				// untouched, but the fields keep those values and getConnection uses proxyHost
				// whenever it is non-empty.
				if (proxyHost != null && proxyPort != null && !proxyHost.equalsIgnoreCase("none") &&
					!proxyHost.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("none"))
					setProxy(proxyHost, proxyPort);
				
				if(isAuthenticationRequired)
				{
					proxyUserName = props.getProperty("ProxyUser");
					proxyPassword = props.getProperty("ProxyPassword");
					if(proxyUserName != null && proxyPassword != null)	
					{
						// The authenticator is JVM-wide and reads the fields at each request, so
						// credentials changed in a later pass take effect without reinstalling it.
						Authenticator.setDefault (new Authenticator() {
						  protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUserName,
															  proxyPassword.toCharArray());
						  }
						});
					   
					}
				}
			}
			
			// This local String shadows the static boolean field; only the ini value decides
			// whether a download is tried, and a missing key counts as false.
			String upgradeThreadStarted = props.getProperty("UpgradeThreadStarted");
			if (upgradeThreadStarted == null || upgradeThreadStarted.equalsIgnoreCase("false") || upgradeThreadStarted.equalsIgnoreCase(""))
			{
				if (connectAndDownloadUpgradePack())
				{
					props = null;
					// Yields e.g. [<installDir>/JRE/bin/java, -XX:..., -cp,
					// <installDir>/lib/egvmagentmon.jar, EgVmAgentPackageInstaller,
					// -absolutePathOfPackage, <filePath>, ...]; only the first token is rewritten
					// to the bundled JRE.
					cmd.addAll(Arrays.asList(javaCmd.split(" ")));
					cmd.set(0, installDir + "/JRE/bin/" + cmd.get(0));
					cmd.addAll(Arrays.asList(new String[] {"-cp", installDir + "/lib/egvmagentmon.jar", "EgVmAgentPackageInstaller",
						"-absolutePathOfPackage", filePath, "-installDir", installDir, "-UpgradePackID", packageID}));
					try
					{
						// The child's output is discarded and it is not waited on, so this loop
						// goes on while the installer runs.
						File nul = new File(osName.indexOf("win") >= 0 ? "NUL" : "/dev/null");
						new ProcessBuilder(cmd).redirectOutput(nul).redirectError(nul).start();
					}
					catch(Exception e){e.printStackTrace();}
				}
			}
			threadSleep(180 * 60 * 1000); //Sleep to check Upgrade for every 3 hrs 
		}//Continuous Loop
	}

	/**
	 * Any exception, including an interrupt, just ends the sleep early and the caller's loop
	 * carries on.
	 */
	public void threadSleep(long time)
	{
		try
		{Thread.sleep(time);}
		catch(Exception e){}

	}
	/**
	 * Returns true only when the manager answered 200 and getFile saved a package; connection
	 * failure, timeout or any other response gives false.
	 */
	public boolean connectAndDownloadUpgradePack()
	{
		Properties props = null;
		HttpURLConnection httpConnection = null;
		ArrayList inputList = null;
		String lastUpgradeID="";
		String managerVersion ="1";

		props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
		lastUpgradeID = props.getProperty("LastUpgradedID");

		URL targetUrl =null;
		try
		{
			targetUrl = new URL(urlString + "/com.eg.VMUpgradeServlet");			
		}
		catch (MalformedURLException e){e.printStackTrace(); return false;}

		try
		{
			httpConnection = getConnection(targetUrl);
			if(httpConnection == null)
			{
				writeToVmAgentAutoUpgradeLog("EgCheckUpgradeThread : Unable to connect the eG manager...");
				return false;
			}
			
			inputList = new ArrayList();
			inputList.add(managerVersion);//Always put in first position as eGVm is designed in this way
			
			// With no recorded upgrade, "0:0" is sent as the last upgrade ID.
			if (lastUpgradeID == null || lastUpgradeID.length() == 0 || lastUpgradeID.equalsIgnoreCase("null"))
				lastUpgradeID="0"+":"+"0";
			inputList.add(lastUpgradeID);//Always put in Second position as eGVm is designed in this way
			// checkForTimeout waits for this thread and code is read only if it finished, so a
			// timeout leaves respCode at 0.
			ConnectionThread connection = new ConnectionThread(httpConnection, false, null, false, inputList, null, 0);
			boolean result = checkForTimeout(connection, true);
			int respCode = 0;
			if (result)
				respCode = connection.code;
			if (respCode == 200)
			{
				int retVal = getFile(httpConnection);
				if (retVal == 0){
					httpConnection.disconnect();
					return true;}
				else
				{
					httpConnection.disconnect();
					return false;
				}
			}
			else
			{
				httpConnection.disconnect();
				return false;
			}
		}
		catch (Exception e)
		{
			writeToErrorLog("INFO", "Exception", e.toString());
			e.printStackTrace(); return false;
		}
	}

	/*
	 * This method will download the upgrade package
	 **/
	 private int getFile(HttpURLConnection httpConnection)
	 {
		 DataInputStream is = null;
		 FileOutputStream fos = null;
		 int i = 0;
	
		 InputStream inputStream;
		 try
		 {
			inputStream = httpConnection.getInputStream();
			if (inputStream == null)
				return 1;
			// The reply starts with a 4-byte code: "RC02" means nothing to upgrade and "RC01" an
			// error; any other 4 bytes are the start of the package name.
			byte [] response = new byte[4];
			is = new DataInputStream (inputStream);
			is.read(response);
			String resultResponse = new String (response);
			if (resultResponse.equals("RC02"))
			{
				writeToVmAgentAutoUpgradeLog("No package to upgrade");
				return 1;
			}
			if (resultResponse.equals("RC01"))
			{
				writeToVmAgentAutoUpgradeLog("Attempt to download upgrade package has resulted in an error code of " + resultResponse);
				return 1;
			}
			StringBuffer sb =new StringBuffer();
			sb.append(new String(response));
			byte b1[] = new byte[1];
			// Reads one byte at a time up to '$': a reply "pkg-v2.zip$17$" followed by data gives
			// packageName "pkg-v2.zip" here and packageID "17" in the next loop; bytes after the
			// second '$' are the package itself.
			while (true)
			{
				b1[0] = is.readByte();
				String chStr = new String(b1);
				if (chStr.equals("$"))
					break;
				sb.append(new String(b1));
			}
			packageName = sb.toString();
			sb = null;
			sb = new StringBuffer();
			while (true)
			{
				b1[0] = is.readByte();
				String chStr = new String(b1);
				if (chStr.equals("$"))
					break;
				sb.append(new String(b1));
			}
			packageID = sb.toString();
			writeToVmAgentAutoUpgradeLog("Going to download "+ packageName);
			File file = new File(installDir + System.getProperty("file.separator") + packageName);
			// Canonical paths resolve ".." and links, so a name like "../x.zip" resolves outside
			// installDir and is refused; the trailing separator also rejects a sibling directory
			// such as installDir + "2".
			if (!file.getCanonicalPath().startsWith(new File(installDir).getCanonicalPath() + File.separator))
			{
				writeToVmAgentAutoUpgradeLog("Package " + packageName + " is outside " + installDir + "; not downloaded");
				return 1;
			}
			filePath = file.getAbsolutePath();
			fos = new FileOutputStream(file);
			i = 0;
			// Copies the rest of the stream up to end of stream; filePath is already set for run
			// to pass to the installer.
			while((i=is.read()) != -1)
				fos.write(i);
			fos.close();
			is.close();
			writeToVmAgentAutoUpgradeLog("File has been downloaded and is available for install");
			return 0;
		 }
		 catch (Exception e)
		 {
			System.out.println(e);
			try
			{
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			}catch(Exception ne){}
			//Package download has failed
			e.printStackTrace();
			return 1;
		 }
	}
	/**
	 * Sets JVM-wide proxy system properties: the https.* set when sslFlag is present and not
	 * exactly "false", otherwise proxySet, proxyHost and proxyPort. If storing the new values
	 * throws, the earlier values are put back and false is returned.
	 */
	public boolean setProxy(String proxyServer, String proxyPort)
	{
		boolean ret = false;

		if (sslFlag != null && !sslFlag.equals("false"))
		{
			String prevProxySet = null;
			String prevPropProxyHost = null;
			String prevPropProxyPort = null;
			try
			{
				prevPropProxyHost = (String)System.getProperties().get("https.proxyHost");
				prevPropProxyPort = (String)System.getProperties().get("https.proxyPort");
				prevProxySet = (String)System.getProperties().get("https.proxySet");
			}
			catch (Exception snsec)
			{
				snsec.printStackTrace();
			}

			try
			{
				System.getProperties().put("https.proxySet", "true");
	         	System.getProperties().put("https.proxyHost", proxyServer);
	         	System.getProperties().put("https.proxyPort", proxyPort);
		        
				ret = true;
			}
			catch (Exception ex)
			{
				ret = false;
				ex.printStackTrace();
				//rollback to older values, if exception occured.
				System.getProperties().put("https.proxySet", prevProxySet);
				System.getProperties().put("https.proxyHost", prevPropProxyHost);
				System.getProperties().put("https.proxyPort", prevPropProxyPort);
			}
		}
		else
		{
			String prevProxySet = null;
			String prevPropProxyHost = null;
			String prevPropProxyPort = null;
			try
			{
				prevProxySet = (String)System.getProperties().get("proxySet");
				prevPropProxyHost = (String)System.getProperties().get("proxyHost");
				prevPropProxyPort = (String)System.getProperties().get("proxyPort");
			}
			catch (Exception snsec)
			{
				snsec.printStackTrace();
			}

			try
			{
				System.getProperties().put("proxySet", "true");
	            System.getProperties().put("proxyHost", proxyServer);
	            System.getProperties().put("proxyPort", proxyPort);

				ret = true;
			}
			catch (Exception ex)
			{
				ret = false;
				ex.printStackTrace();
				//rollback to older values, if exception occured.
				System.getProperties().put("proxySet", prevProxySet);
				System.getProperties().put("proxyHost", prevPropProxyHost);
				System.getProperties().put("proxyPort", prevPropProxyPort);
			}
		}
		return ret;
	}

	/**
	 * Acts only when isSSL is "true" (any case). Unless HighSecurity is true, it replaces the
	 * default socket factory and hostname verifier for every HttpsURLConnection in this JVM with
	 * ones built from MyX509TrustManager and MyHostnameVerifier.
	 */
	private void enableSSL()
	{
		if (sslFlag != null && sslFlag.equalsIgnoreCase("true"))
		{
			EgVmagentSSL ssl = EgVmagentSSL.getInstance();
			ssl.enableSSL();
			SSLSocketFactory.getDefault();

			if(!highSecurity)
			{
				try
				{
					MyX509TrustManager xtm = new MyX509TrustManager();
					KeyManager[] km = null;
					TrustManager[] tm = { xtm };
					SSLContext ctx = SSLContext.getInstance("SSL");
					ctx.init(km, tm, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				}
				catch (Exception e){e.printStackTrace();}
			}
		}
	}

    /**
     * Appends "<date> <type> <errStr><exceptionStr>" with no space between the last two; a file of
     * 1,000,000 bytes or more is first passed to EgManagerObject.fileRename with a ".1" name.
     */
    private synchronized void writeToErrorLog (String type, String errStr, String exceptionStr)
    {
		PrintWriter pw = null;
		File file = null;

		file = new File (errorLogLoc);
		if (file.exists())
		{
			if (file.length() >= 1000000L)
			{
				EgManagerObject.fileRename (errorLogLoc, errorLogLoc + ".1");
			}
		}
		try
		{
			pw = new PrintWriter (new FileWriter (errorLogLoc, true));
			pw.println (new String (new Date() + " " + type + " " + errStr + exceptionStr));
		}
		catch (Exception e)
		{
			System.err.println ("writeToErrorLog: Cannot open log file ");
		}
		finally
		{
			try
			{
				if (pw != null)
				{
					pw.close();
					pw = null;
				}
			}
			catch (Exception e) {}
		}
    }

	/*
	 * This method will write the files update info in the vmUpgradeLog
	 **/
	public synchronized void writeToVmAgentAutoUpgradeLog (String strLog)
    {
		PrintWriter pw = null;
		String currTime = "";
		File file = null;

		currTime = String.valueOf(new Date());
		file = new File (egAgentAutoUpgradeOut);
		// Same size-based rollover as writeToErrorLog; lines read "<date> : <message>", and if the
		// file cannot be opened the message is dropped.
		if (file.exists())
		{
			if (file.length() >= 1000000L)
			{
				EgManagerObject.fileRename (egAgentAutoUpgradeOut, egAgentAutoUpgradeOut + ".1");
			}
		}
	
		try
		{
			pw = new PrintWriter (new FileWriter (egAgentAutoUpgradeOut, true));
		}
		catch (Exception e)
		{
			System.err.println ("writeToVmAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}
		pw.println (currTime + " : " + strLog);
		pw.close();
		pw = null;
    }
	
	/*
	 * Opens a POST connection to the given URL, through the configured proxy if any.
	 **/
	
	private HttpURLConnection getConnection(URL targetUrl)
	{
		HttpURLConnection httpConnection = null;
		try
		{
			//For Proxy If required
			if (proxyHost != null && proxyHost.length()>0)
			{
				// A missing or unparsable port leaves 0.
				int port=0;
				try
				{					
					if (proxyPort != null)
						port = Integer.parseInt(proxyPort.trim());
				}
				catch (Exception e){}
				InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
				httpConnection = (HttpURLConnection) targetUrl.openConnection (proxy);

			}
			else
				httpConnection = (HttpURLConnection)targetUrl.openConnection();
			
			// On any failure above or here null is returned, which connectAndDownloadUpgradePack
			// checks before use.
			httpConnection.setRequestMethod ("POST");
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			httpConnection.setRequestProperty("Content-length", "" +0);
		}
		catch (Exception e)
		{
			httpConnection = null;
			System.out.println ("Exception occured while getting HTTP connection for the URL :" + targetUrl);
			writeToVmAgentAutoUpgradeLog("Exception occured while getting HTTP connection for the URL :" + targetUrl);
			e.printStackTrace();
		}
	
		return httpConnection;
	}
	/**
	 * Polls connection.done every 250 ms for up to three minutes, since the one-minute interval is
	 * raised to the three-minute floor. Returns true once done; when time runs out or the clock
	 * moves backwards it interrupts and stops the thread and returns false.
	 */
	public boolean checkForTimeout(ConnectionThread connection, boolean method)
	{
		//HTTP calls can get stuck waiting on the TCP socket forever,
		//so put a timeout over the HTTP operation.
		long interval = 1 * 60 * 1000;
		if (interval < (3 * 60 * 1000))
			interval = 3 * 60 * 1000;
		long totalSleepTime = 0;
		
		long sleepTime = 250;
		
		while (true)
		{
			long st = System.currentTimeMillis();
			suspendForPeriod(sleepTime);
			
			if (connection.done){
				return true;}
			long et = System.currentTimeMillis();
			
			long diff = et - st;
			totalSleepTime += diff;
			if ((totalSleepTime >= interval) || (diff < 0)) //Something wrong with clock
			{
				connection.interrupt();
				Thread.yield();
				connection.stop();
				return false;
			}
			
			// Trims the last sleep so the total stays within the limit, e.g. at 179,900 ms elapsed
			// the next sleep is 100 ms.
			if (interval - totalSleepTime < sleepTime)
				sleepTime = interval - totalSleepTime;
			if (sleepTime <= 0)
			{
				connection.interrupt();
				Thread.yield();
				connection.stop();
				return false;
			}
		}
	}

	/**
	 * An interrupt just ends the sleep early; the caller then rechecks done and the elapsed time.
	 */
	private void suspendForPeriod (long sleepTime) //in milliSec
	{
		try
		{Thread.sleep(sleepTime);}
		catch (InterruptedException ie)
		{}
	}
	/**
	 * Starts the thread with a fixed Windows install path; its first check still waits five
	 * minutes.
	 */
	public static void main (String arg[])
	{
		EgCheckUpgradeThread thread = new EgCheckUpgradeThread("C:\\eGVmAgent");
		thread.start();
		thread.writeToErrorLog("INFO", "eGVm Upgrade Thread has been started" , "");
    }
}
