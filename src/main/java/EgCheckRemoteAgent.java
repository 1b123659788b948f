/*
 * Runs as a background thread that periodically asks a manager server over HTTP or HTTPS which
 * remote agent should serve this virtual machine, and publishes the answer in public static
 * fields. Each pass of run collects the VM's IP addresses, nickname, host name and operating
 * system. At most every four hours it refreshes eg_managers.ini through downladFileFromMgr and
 * rebuilds primary and secondary manager settings from it in CheckAndGetClusterManagerDetails.
 * getManagerDetails copies one manager's settings into shared instance fields (urlString, proxy,
 * SSL and authentication flags) that connectAndGetRemoteAgentIP reads, so it must run before each
 * connection attempt. The secondary manager is tried only after the primary fails and a SECONDARY
 * section was found.
 */
import com.eg.ConnectionThread;
import com.eg.EgCrypt;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Each instance owns one polling loop; its instance fields carry the currently selected manager's
 * connection settings between the helper methods, while the results of the last successful query
 * live in static fields shared across the JVM.
 */
public class EgCheckRemoteAgent extends Thread {
  public static boolean upgradeThreadStarted = false;
  public static EgCheckRemoteAgent thread = null;
  public String installDir = "";
  public String errorLogLoc = "";
  public String strManagerIniLoc = "";
  public String urlString = "";
  private boolean isAuthenticationRequired = false;
  private String proxyUserName = null;
  private String proxyPassword = null;
  private String proxyHost = null;
  private String proxyPort = null;
  private String sslFlag = null;
  private boolean highSecurity = false;
  private ArrayList ip_list = null;
  private boolean useProxy = false;
  private String managerIP = null;
  /**
   * Filled by setRemoteAgentInfo from the manager's reply; an empty reply clears the address,
   * host, component and VM names but leaves remoteAgentPort untouched, so the port keeps 60010 or
   * the last value the manager sent.
   */
  public static String remoteAgentIpAddr = null;
  public static String remoteAgentHostName = null;
  public static int remoteAgentPort = 60010;
  public static String componentName = null;
  public static String vmName = null;
  public static String vmNickName = null;
  public static String vmIpAddress = null;
  public static String vmOS = null;

  private String vmHostName = null;

  /*
   * For getting eg_managers.ini file from manager periodically
   */
  private long lastMgrIniDownloadTime = 0;
  /**
   * Four hours in milliseconds (4 × 60 × 60 × 1000 = 14,400,000); because lastMgrIniDownloadTime
   * starts at 0, the first pass of run always downloads.
   */
  private long mgrIniDownloadTime = (4 * 60 * 60 * 1000);

  private String egManagersFile = "";
  /**
   * Set to true only once a SECONDARY section is read, and nothing in this class sets it back to
   * false.
   */
  private boolean isToReportClusterManager = false;
  /**
   * Both hold the keys url, ManagerIP, ProxyHost, ProxyPort, ProxyUser, ProxyPassword,
   * IsAuthenticationRequired, IsProxySet and isSSL, the names getManagerDetails reads.
   */
  private Properties primaryMgrDetails = null;
  private Properties secondaryMgrDetails = null;

  /**
   * Derives the error log, setup ini and managers ini paths from installDir; the caller must still
   * call start to begin polling.
   */
  public EgCheckRemoteAgent(String installDir) {
    this.installDir = installDir;
    this.errorLogLoc = installDir + "/logs/error_log";
    this.strManagerIniLoc = installDir + "/lib/eg_managersetup.ini";
    this.egManagersFile = installDir + "/lib/eg_managers.ini";

  }

  @Override
  public void run() {
    // Path of the managers file on the manager side, sent as the File= entry of the download
    // request.
    String remoteFile = "/manager/config/eg_managers.ini";
    while (true) {
      long timeToCheck = EgVMAgentConfigInfo
          .getTimeToCheckManagerConnection();
      // Enforces a floor of five minutes (300,000 ms), so a configured interval of 60,000 ms is
      // raised to 300,000 ms.
      if ((timeToCheck < (5 * 60 * 1000)))
        timeToCheck = (5 * 60 * 1000);
      // Addresses and nickname are re-read on every pass so that changes reach the manager in the
      // next query.
      ip_list = getIpAddressesOfVM();
      // Read Nick Name from file
      vmNickName = readNickNameFromFile();
      vmHostName = getHostNameOfVM();

      vmOS = getOperatingSystemOfVm();

      long timeNow = System.currentTimeMillis();
      if (((timeNow - lastMgrIniDownloadTime) >= this.mgrIniDownloadTime)) {
        // downloading eg_managers.ini file from manager
        boolean isReceived = downladFileFromMgr(remoteFile, egManagersFile,
            ip_list);
        // The timestamp advances only on success, so a failed download is retried on the next pass
        // rather than four hours later.
        if (isReceived) {
          // load manager details from eg_managers.ini file
          CheckAndGetClusterManagerDetails();
          lastMgrIniDownloadTime = timeNow;
        }
      }
      // Falls back to eg_managersetup.ini when no cluster file has yet produced primary settings.
      if (primaryMgrDetails == null || primaryMgrDetails.size() == 0) {
        // then set mgr details from eg_managersetup.ini file
        Properties managerDetails = EgManagerObject
            .loadEgManagerIniFile(strManagerIniLoc);
        primaryMgrDetails = managerDetails;
      }
      if (primaryMgrDetails != null && primaryMgrDetails.size() > 0) {

        // connecting with primary manager
        getManagerDetails(primaryMgrDetails);
        // Returns true only when the manager answered with HTTP 200 within the timeout, and false
        // on any exception.
        boolean isConnected = connectAndGetRemoteAgentIP();
        // if not connected, then connect secondary manager
        if (!isConnected) {
          // connecting with secondary manager
          if (isToReportClusterManager) {
            if (secondaryMgrDetails != null && secondaryMgrDetails.size() > 0) {
              getManagerDetails(secondaryMgrDetails);
              isConnected = connectAndGetRemoteAgentIP();
              System.out
                  .println(" EgCheckRemoteAgent secondary manager isConnected = "
                      + isConnected);
            }
          }
        }
        // connect and get remote agent thread going to sleep
        threadSleep(timeToCheck);
      } else {
        // Reached only when no manager settings could be loaded from either ini file; the loop
        // simply waits and tries again.
        writeToErrorLog("INFO",
            "EgCheckRemoteAgent thread going to be sleep/suspend.....", "");
        threadSleep(timeToCheck);
      }
    }
  }

  /**
   * Posts this VM's IP list and nickname to the discovery servlet at urlString and stores the
   * reply through setRemoteAgentInfo. It relies on urlString, useProxy, proxyHost and proxyPort
   * having been set by getManagerDetails beforehand.
   */
  public boolean connectAndGetRemoteAgentIP() {

    HttpURLConnection urlcon = null;
    URL url = null;
    // Only https URLs need the SSL defaults, and enableSSL further checks sslFlag.
    if (urlString.toLowerCase().startsWith("https:"))
      enableSSL();
    try {
      url = new URL(urlString + "/com.eg.vCloudDiscoveryServlet");
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return false;
    }

    try {
      if (useProxy) {
        // A missing or unparsable proxy port leaves 0 here.
        int proxyport = 0;
        try {
          if (proxyPort != null)
            proxyport = Integer.parseInt(proxyPort.trim());
        } catch (Exception e) {
        }
        InetSocketAddress inetproxy = new InetSocketAddress(proxyHost,
            proxyport);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, inetproxy);
        urlcon = (HttpURLConnection) url.openConnection(proxy);
      } else {
        urlcon = (HttpURLConnection) url.openConnection();
      }
      urlcon.setRequestMethod("POST");
      urlcon.setDoOutput(true);
      urlcon.setDoInput(true);
      urlcon.setRequestProperty("content-type", "text/html;charset=UTF-8");
      urlcon.setRequestProperty("Content-length", ("" + 0));
      // ConnectionThread receives the IP list as the first record and the nickname as the second.
      ArrayList records = new ArrayList();
      records.add(ip_list);
      // vm nick name for matching with Platform, Region and availability zone
      records.add(vmNickName);
      // checkForTimeout polls this object's done flag, then the response code and data fields are
      // read from it.
      ConnectionThread connectionthread = new ConnectionThread(urlcon, true,
          null, false, null, records, true);
      System.out
          .println(" [EgCheckRemoteAgent] vmNickName : " + vmNickName
              + " ip_list : " + ip_list + "  url " + url.toString()
              + " connected");
      int responseCode = 0;
      ArrayList remoteAgentinfo = null;
      // On timeout responseCode stays 0, which makes the method return false below.
      if (checkForTimeout(connectionthread)) {
        responseCode = connectionthread.code;
        remoteAgentinfo = connectionthread.data;
      }
      urlcon.disconnect();
      urlcon = null;
      if (responseCode != 200) {
        return false;

      }
      // An empty reply clears the assignment fields yet still counts as a successful connection,
      // so run does not try the secondary manager.
      if (remoteAgentinfo != null && remoteAgentinfo.size() > 0)
        setRemoteAgentInfo(remoteAgentinfo);
      else {
        remoteAgentIpAddr = null;
        remoteAgentHostName = null;
        componentName = null;
        vmName = null;

      }

    } catch (IOException e) {
      // Any failure is logged at INFO level and reported as false, which lets run fall over to the
      // secondary manager.
      writeToErrorLog("INFO", "IOException", e.toString());
      e.printStackTrace();
      return false;
    } catch (Exception e) {
      writeToErrorLog("INFO", "Exception", e.toString());
      e.printStackTrace();
      return false;
    }
    return true;

  }

  /**
   * Sets JVM-wide proxy system properties rather than a per-connection proxy. The https.* keys are
   * used whenever sslFlag is non-null and not exactly "false" (case-sensitive), otherwise the
   * plain proxySet/proxyHost/proxyPort keys are used. On an exception while setting, it tries to
   * put back the values it read first and returns false.
   */
  public boolean setProxy(String hostname, String port) {

    if ((sslFlag != null) && (!sslFlag.equals("false"))) {
      String oldproxyset = null;
      String oldproxyhost = null;
      String oldproxyport = null;
      try {
        oldproxyhost = (String) System.getProperties().get("https.proxyHost");
        oldproxyport = (String) System.getProperties().get("https.proxyPort");
        oldproxyset = (String) System.getProperties().get("https.proxySet");
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        System.getProperties().put("https.proxySet", "true");
        System.getProperties().put("https.proxyHost", hostname);
        System.getProperties().put("https.proxyPort", port);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        System.getProperties().put("https.proxySet", oldproxyset);
        System.getProperties().put("https.proxyHost", oldproxyhost);
        System.getProperties().put("https.proxyPort", oldproxyport);
        return false;
      }

    } else {
      String oldproxyset = null;
      String oldproxyhost = null;
      String oldproxyport = null;
      try {
        oldproxyset = (String) System.getProperties().get("proxySet");
        oldproxyhost = (String) System.getProperties().get("proxyHost");
        oldproxyport = (String) System.getProperties().get("proxyPort");
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        System.getProperties().put("proxySet", "true");
        System.getProperties().put("proxyHost", hostname);
        System.getProperties().put("proxyPort", port);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        System.getProperties().put("proxySet", oldproxyset);
        System.getProperties().put("proxyHost", oldproxyhost);
        System.getProperties().put("proxyPort", oldproxyport);
        return false;
      }

    }

  }

  /**
   * Acts only when sslFlag is "true" or "yes", ignoring case. With highSecurity false it also
   * replaces the process-wide default socket factory and hostname verifier of HttpsURLConnection
   * with ones built from MyX509TrustManager and MyHostnameVerifier, which affects every later
   * HTTPS connection in the JVM; setup errors are printed and ignored.
   */
  private void enableSSL() {
    if ((sslFlag != null)
        && (sslFlag.equalsIgnoreCase("true") || sslFlag
            .equalsIgnoreCase("yes"))) {
      EgVmagentSSL.getInstance();
      EgVmagentSSL.enableSSL();
      if (!highSecurity) {
        try {
          MyX509TrustManager tm = new MyX509TrustManager();
          KeyManager[] keyManager = null;
          TrustManager[] tma = { tm };
          SSLContext ctx = SSLContext.getInstance("SSL");
          ctx.init(keyManager, tma, new SecureRandom());
          HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
          HttpsURLConnection
              .setDefaultHostnameVerifier(new MyHostnameVerifier());

        } catch (Exception e) {
          e.printStackTrace();

        }
      }

    }

  }

  // Logs information to the error log.
  private synchronized void writeToErrorLog(String level, String title,
      String detail) {

    PrintWriter error_log_writer = null;
    String timeStamp = "";
    File error_log_file = new File(errorLogLoc);
    if (error_log_file.exists()) {
      long fileSize = error_log_file.length();

      // Rotates once the log reaches 1,000,000 bytes by renaming it to error_log.1, so appending
      // then starts a new file.
      if (fileSize >= 1000000) {
        EgManagerObject.fileRename(errorLogLoc, (errorLogLoc + ".1"));
      }
    }
    try {
      error_log_writer = new PrintWriter(new FileWriter(errorLogLoc, true));
      timeStamp = (new Date()).toString();

      // Title and detail are joined with no separator, e.g. "... INFO
      // IOExceptionjava.io.IOException: ...".
      String entry = new String(timeStamp + " " + level + " " + title + detail);
      error_log_writer.println(entry);

    } catch (Exception e) {
      // A log that cannot be written is reported only on stderr and never stops the caller.
      System.err.println("writeToErrorLog: Cannot open log file ");
    } finally {
      try {
        if (error_log_writer != null)
          error_log_writer.close();
      } catch (Exception e) {
      }
    }
    error_log_writer = null;
    timeStamp = null;
    error_log_file = null;
  }

  /**
   * Interruptions are swallowed so the polling loop in run keeps going.
   */
  public void threadSleep(long time) {
    try {
      Thread.sleep(time);
    } catch (Exception e) {

    }
  }

  /**
   * Returns null when the local host cannot be resolved; setRemoteAgentInfo then cannot use it as
   * a fallback VM name.
   */
  public String getHostNameOfVM() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Runs the ipdetails.vbs script through cmd.exe and cscript, so it works only on Windows.
   * Element 0 of the exec result is the list of output lines, and the result must hold at least
   * two elements or the method returns null. Each line containing "IP Address" yields the trimmed
   * text after its first colon, so "IP Address: fe80::1" gives "fe80::1". Duplicates are skipped,
   * and the address list is kept in vmIpAddress as well.
   */
  public ArrayList getIpAddressesOfVM() {
    ArrayList addresses = null;
    vmIpAddress = null;
    String cmd = "cmd.exe /c cscript.exe " + installDir
        + "/bin/ipdetails.vbs //NOLOGO";

    ArrayList execOutIpDetails = EgUtilities.createInstance().getExecOutputLines(
        cmd);
    if ((execOutIpDetails == null) || (execOutIpDetails.size() < 2)) {
      return addresses;
    }
    ArrayList outIpDetails = (ArrayList) execOutIpDetails.get(0);
    if (outIpDetails == null) {
      // no output; return no IPs
      return addresses;
    }
    int numItems = outIpDetails.size();
    addresses = new ArrayList(); // initialize List
    String match = "IP Address";

    if (match != null)
      for (int i = 0; i < numItems; i++) {
        String curItem = (String) outIpDetails.get(i);
        if (curItem.indexOf(match) >= 0) // value found
        {
          int enddel = curItem.indexOf(":");
          if (enddel >= 0) {
            String dataStr = curItem.substring(enddel + 1);
            dataStr = dataStr.trim();
            System.out.println("Adding " + dataStr);
            int curCount = addresses.indexOf(dataStr);
            if (curCount < 0) // data not found
            {
              addresses.add(dataStr);
              // The first address sets vmIpAddress and each further new address is appended after
              // a comma.
              if ((dataStr != null)	&& (vmIpAddress == null || vmIpAddress.length() < 0))
              {
                vmIpAddress = dataStr;
              } else {
                vmIpAddress = vmIpAddress + "," + dataStr;
              }
            }
          } // enddel >= 0
        } // match found
      }
    return addresses;
  }

  /**
   * Runs eg_osinfo.exe and returns the trimmed text after the first '=' on the first line
   * containing "OS Name=". It returns an empty string when the tool gives no usable output.
   */
  private String getOperatingSystemOfVm() {
    String cmd = installDir + "/bin/eg_osinfo.exe";

    ArrayList execOutOsInfo = EgUtilities.createInstance().getExecOutputLines(cmd);
    String os = "";
    if ((execOutOsInfo == null) || (execOutOsInfo.size() < 2)) {
      return os;
    }
    ArrayList outOsInfo = (ArrayList) execOutOsInfo.get(0);
    String match = "OS Name=";

    if (outOsInfo != null) {
      int numItems = outOsInfo.size();
      for (int i = 0; i < numItems; i++) {
        String curItem = (String) outOsInfo.get(i);
        if (curItem.indexOf(match) >= 0) // value found
        {
          int enddel = curItem.indexOf("=");
          if (enddel >= 0) {
            String dataStr = curItem.substring(enddel + 1);
            dataStr = dataStr.trim();
            os = dataStr;
            return os;

          }
        }
      }
    }
    return os;
  }

  /**
   * Polls the connection every 250 ms for up to one hour (3,600,000 ms, i.e. 14,400 polls). It
   * returns true as soon as done is set; otherwise it interrupts and stops the connection thread
   * and returns false. Because the flag is checked only after sleeping, even an instant reply
   * costs at least 250 ms.
   */
  private static boolean checkForTimeout(ConnectionThread connection) {
    long timeout = 60 * 60 * 1000;// one hour
    long total_time = 0;
    long time_sleep = 250;

    while (true) {
      suspendForPeriod(time_sleep);
      if (connection.done) {
        return true;
      }
      total_time += time_sleep;
      if (total_time >= timeout) {
        connection.interrupt();
        Thread.yield();
        connection.stop();
        // Stop the thread here
        return false;
      }
      // Shortens the last sleep so the total never passes the timeout; with 250 dividing 3,600,000
      // evenly the step stays 250 ms.
      time_sleep = (timeout - total_time) < time_sleep ? (timeout - total_time)
          : time_sleep;
    }
  }

  private static void suspendForPeriod(long sleep_time) {
    try {
      Thread.sleep(sleep_time);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Each reply entry has the form prefix plus value, and the substring offsets equal the prefix
   * lengths: 14 for "RemoteAgentIP:", 20, 16, 14 for "ComponnetName:" and 7. Prefixes are matched
   * exactly as spelled here. The length checks skip entries with an empty value, and fields absent
   * from a reply keep their earlier values.
   */
  public void setRemoteAgentInfo(ArrayList arr) {
    int count = arr.size();
    System.out
        .println("[EgCheckRemoteAgent]  agent details from manger is " + arr);
    String str = null;
    for (int i = 0; i < count; i++) {
      str = (String) arr.get(i);
      if ((str == null) || (str.length() == 0))
        continue;
      if (str.startsWith("RemoteAgentIP:") && str.length() > 14)
        remoteAgentIpAddr = str.substring(14);
      else if (str.startsWith("RemoteAgentHostName:") && str.length() > 20)
        remoteAgentHostName = str.substring(20);
      else if (str.startsWith("RemoteAgentPort:") && str.length() > 16) {
        String port = str.substring(16);
        try {
          // An unparsable port keeps the previous remoteAgentPort.
          remoteAgentPort = Integer.parseInt(port);
        } catch (Exception e) {
          // puts default port
        }
      }
      else if (str.startsWith("ComponnetName:") && str.length() > 14)
        componentName = str.substring(14);
      else if (str.startsWith("VMName:") && str.length() > 7)
        vmName = str.substring(7);

    }
    // When the manager sends no VM name, the host name found in the current pass of run is used
    // instead.
    if ((vmName == null || vmName.length() <= 0) && vmHostName != null && vmHostName.length() > 0)
      vmName = vmHostName;

  }

  /**
   * Reads eg_managersetup.ini and, as side effects, sets urlString, useProxy, proxy credentials,
   * sslFlag, managerIP and highSecurity from it; getManagerDetails later overwrites most of these.
   * It then posts this VM's identity to com.eg.download, writes the reply into a temp file and
   * replaces localpath only when the content differs. It returns true on a change, on identical
   * content and on a non-200 answer for a named path, and false on timeout, empty data or errors.
   */
  public boolean downladFileFromMgr(String manager_path, String localpath,
      ArrayList ip_list) {

    String instDir = EgInstallInfo.getInstallDir();
    String libpath = instDir + "/lib/";
    String data = "";
    String firstdel = "~#";
    String seconddel = "^";
    String hostname = EgInstallInfo.getHostName();
    String addflag = "AESencrypt=false";
    Properties prop = new Properties();
    FileInputStream fin = null;
    try {
      // A missing or unreadable setup file is only printed, leaving prop empty so the URL built
      // below becomes invalid and the method returns false.
      fin = new FileInputStream(strManagerIniLoc); // locate file eg_managersetup.ini and creating the input stream
      if (fin != null)
        prop.load(fin);
      fin.close();
    } catch (Exception ioe) {
      try {
        if (fin != null)
          fin.close();
      } catch (Exception e) {
      }

      fin = null;
      System.out.println("Error in EgCheckRemoteAgent = " + ioe);
    }

    URL downloadUrl = null;
    HttpURLConnection urlcon = null;
    File outputfile = null;
    PrintWriter outputdata = null;
    String md = null;

    if (ip_list != null && ip_list.size() > 0) {
      for (int a = 0; a < ip_list.size(); a++) {
        String temp = (String) ip_list.get(a);
        if (a == (ip_list.size() - 1)) {
          data = data + temp;
          break;
        }
        data = data + temp + seconddel;
      }
      if ((hostname != null) && (!hostname.equals("")))
        data = data + seconddel + hostname;
      else
        data = data + seconddel + " ";

      data = firstdel + data;
      // The digest is derived from the first IP only.
      md = generateMD((String) ip_list.get(0));
    }

    try {
      // reading url from eg_managersetup.ini
      urlString = prop.getProperty("url");
      String proxySet = prop.getProperty("ProxySet");

      this.useProxy = false;
      if ((proxySet != null)
          && (proxySet.equalsIgnoreCase("true") || proxySet
              .equalsIgnoreCase("yes"))) {
        this.useProxy = true;
      }

      boolean isProxyAuthenticationReq = false;
      if (useProxy) {
        proxyHost = prop.getProperty("proxyHost");
        proxyPort = prop.getProperty("proxyPort");
        proxyUserName = prop.getProperty("proxyUserName"); // proxy user name
        // The proxy password is held encrypted in the ini file and decrypted with EgCrypt.
        proxyPassword = EgCrypt.decrypt(prop.getProperty("proxyPassword")); // proxy password
        if (proxyUserName != null && proxyPassword != null)
          isProxyAuthenticationReq = true;
        else
          isProxyAuthenticationReq = false;

      }

      // Installs a JVM-wide default Authenticator, replacing any earlier one.
      if (isProxyAuthenticationReq)
        isAuthenticateProxy(proxyUserName, proxyPassword);
      sslFlag = prop.getProperty("isSSL"); // ssl connection
      enableSSL();

      String str_highSecurity = prop.getProperty("HighSecurity");
      managerIP = prop.getProperty("ManagerIP");
      downloadUrl = new URL(urlString + "/" + "com.eg.download?hostname="
          + hostname + "&" + addflag);
      System.out.println(" url = " + downloadUrl);
      if (str_highSecurity != null
          && str_highSecurity.equalsIgnoreCase("true")) {
        highSecurity = true;
      } else
        highSecurity = false;
      try {
        if (useProxy) {
          int proxyport = 0;
          try {
            if (proxyPort != null)
              proxyport = Integer.parseInt(proxyPort.trim());
          } catch (Exception e) {
          }
          InetSocketAddress inetproxy = new InetSocketAddress(proxyHost,
              proxyport);
          Proxy proxy = new Proxy(Proxy.Type.HTTP, inetproxy);
          urlcon = (HttpURLConnection) downloadUrl.openConnection(proxy);
        } else {
          urlcon = (HttpURLConnection) downloadUrl.openConnection();
        }
      } catch (UnknownHostException e) {
        System.out
            .println("------------------- Not Valid URL -------------------");
      }
      urlcon.setRequestMethod("POST");
      urlcon.setDoOutput(true);
      urlcon.setDoInput(true);
      urlcon.setRequestProperty("content-type", "text/html;charset=UTF-8");
      ArrayList writedata = new ArrayList();
      // The request carries the Ip= entry, the File= entry and the digest, in that order.
      writedata.add("Ip=" + data);
      writedata.add("File=" + manager_path);
      writedata.add(md);
      ConnectionThread connectionthread = new ConnectionThread(urlcon, false,
          writedata);
      int responseCode = 0;
      ArrayList filedata = null;
      boolean isDone = checkForTimeout(connectionthread);
      if (isDone) {
        responseCode = connectionthread.code;
        filedata = connectionthread.data;
      }
      urlcon.disconnect();
      urlcon = null;
      if (!isDone) {
        System.out.println("URL Connection timed out");
        return false;
      }
      // run always passes a path, so a non-200 answer counts as received and run reparses whatever
      // local eg_managers.ini already exists.
      if (responseCode != 200) {
        if (manager_path != null) {
          System.out.println("File was not found in the manager side, Please check it");
          return true;
        } else {
          System.out.println("URL Connection returned bad responseError Code "+ responseCode);
          return false;
        }
      }
      if (filedata == null || filedata.size() == 0) {
        System.out.println("No data has been receieved so return");
        return false;
      }
      File dir = new File(libpath);

      String tempfilePath = null;
      try {
        // The temp file is created in the lib directory, beside the target, so the later rename
        // stays within that directory.
        outputfile = File.createTempFile("Eg_a_", ".ini", dir);
        tempfilePath = outputfile.getAbsolutePath();
        outputdata = new PrintWriter(new OutputStreamWriter(
            new FileOutputStream(outputfile), "UTF-8"));
      } catch (Exception e) {
        System.out.println("Cannot open output file");
        e.printStackTrace();
        if (outputdata != null) {
          outputdata.close();
        }

        if (outputfile != null) {
          try {
            outputfile.delete();
          } catch (Exception excp) {
          }
        }

        return false;

      }
      int size = filedata.size();
      // Starts at index 1, so the first element of the reply is not written to the file.
      for (int p = 1; p < size; p++) {
        outputdata.println(((String) filedata.get(p)));
        if (outputdata.checkError()) {
          outputdata.close();
          try {
            outputfile.delete();
          } catch (Exception e) {
          }
          return false;
        }
      }

      if (outputdata != null) {
        outputdata.close();
        outputdata = null;
      }
      // 1 means changed, so the temp file replaces localpath; 0 means identical, so it is deleted;
      // -1 means the comparison failed, so it is deleted and false returned.
      int changeStatus = diffFile(tempfilePath, localpath);
      if (changeStatus == 1) {
        EgInstallInfo.fileRename(tempfilePath, localpath);
        return true;

      } else if (changeStatus == 0) {
        try {
          outputfile.delete();
        } catch (Exception e) {
        }

        return true;
      } else if (changeStatus < 0) {
        try {
          outputfile.delete();
        } catch (Exception e) {
        }
        return false;
      } else {
        return true;

      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * The Authenticator answers every authentication request in the JVM with these credentials, not
   * only proxy challenges.
   */
  private void isAuthenticateProxy(final String uName,
      final String uPassword) {
    Authenticator.setDefault(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(uName, uPassword.toCharArray());
      }

    });

  }

  /**
   * Returns 1 when the files differ, 0 when they match line by line, and -1 on any error. Lengths
   * are compared first: a missing target reports length 0, so on the first download a non-empty
   * temp file gives 1 without either file being opened.
   */
  public int diffFile(String filePath1, String filepath2) {
    BufferedReader in1 = null;
    BufferedReader in2 = null;
    File file1 = null;
    File file2 = null;
    try {
      file1 = new File(filePath1);
      file2 = new File(filepath2);
      if (file1 == null && file2 != null)
        return 1; // has changed
      else if (file1 != null && file2 == null)
        return 1;
      else if (file1 == null && file2 == null)
        return 0; // no change

      if (file1.length() != file2.length())
        return 1; // has changed

      in1 = new BufferedReader(new FileReader(file1));
      in2 = new BufferedReader(new FileReader(file2));
      String str1 = null;
      String str2 = null;
      // in1 is read first and the && stops the loop as soon as either file ends, so str2 may still
      // hold its previous line.
      while ((str1 = in1.readLine()) != null && (str2 = in2.readLine()) != null) {
        if (!str1.equals(str2)) {
          in1.close();
          in2.close();
          return 1;
        }
      }
      // When file one ends, one more read of file two decides: no further line means same content,
      // an extra line means changed.
      if (str1 == null) {
        in1.close();
        str2 = in2.readLine();
        if (str2 == null) {
          in2.close();
          return 0; // No change
        } else {
          in2.close();
          return 1; // has changed

        }
      } else {
        // data changed
        in1.close();
        in2.close();
        return 1; // has changed
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      in1.close();
    } catch (Exception e) {
    }
    try {
      in2.close();
    } catch (Exception e) {
    }
    // Reached after an exception, e.g. opening a missing target when both lengths are 0.
    return -1;

  }

  /**
   * Returns the MD5 of a fixed prefix followed by key, using the platform default charset. Each of
   * the 16 digest bytes is written as a signed decimal followed by "**", so bytes -12 and 5 start
   * "-12**5**". If MD5 is unavailable, the unhashed prefixed string is returned instead.
   */
  public String generateMD(String key) {
    String md_str = new String("egurkha:" + key);
    byte[] b = md_str.getBytes();

    MessageDigest m = null;
    try {
      m = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      System.out.println(e);
      return md_str;
    }

    m.reset();
    m.update(b);
    byte[] digest = m.digest(); // digest is byte array

    StringBuffer hashvalue = new StringBuffer("");

    for (int i = 0; i < digest.length; i++) {
      hashvalue.append(digest[i] + "**");
    }
    return hashvalue.toString().trim();

  }

  /**
   * Parses eg_managers.ini with IniFile. The first entry listed under PRIMARY names the primary
   * manager's own section, which holds url, natUrl, ssl, authentication, proxy and the proxy
   * settings, and SECONDARY works the same way. A missing file structure, a missing PRIMARY entry
   * or any exception sets primaryMgrDetails from eg_managersetup.ini instead.
   */
  public void CheckAndGetClusterManagerDetails() {
    boolean isPrimaryUsingNatUrl = true;
    try {
      IniFile iniFile = new IniFile(egManagersFile);
      String[] mgrIps = iniFile.getSubjects();
      if (mgrIps == null || mgrIps.length == 0) {
        System.err.println(" [EgCheckRemoteAgent] we are setting mgr which we have in eg-managersetup.ini as primary manager");
        primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
        return;
      }
      String[] vms = iniFile.getVariables("PRIMARY");
      if (vms == null || vms.length == 0) {
        System.err
            .println(" [EgCheckRemoteAgent] Primary Manager not found!!! so we are setting mgr which we have in eg-managersetup.ini as primary manager");
        primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
        return;
      }
      String primaryMgrIp = vms[0];

      // getting primary manager details
      String proxyHost = iniFile.getValue(primaryMgrIp, "proxyHost");
      String proxyPort = iniFile.getValue(primaryMgrIp, "proxyPort");
      String proxyUser = iniFile.getValue(primaryMgrIp, "proxyUser");
      String proxyPassword = iniFile.getValue(primaryMgrIp, "proxyPassword");
      // new Boolean(String) is true only for "true" in any case, so a missing key reads as false.
      boolean ssl = (new Boolean(iniFile.getValue(primaryMgrIp, "ssl")))
          .booleanValue();
      String primaryUrl = iniFile.getValue(primaryMgrIp, "url");
      String primaryNatUrl = iniFile.getValue(primaryMgrIp, "natUrl");
      if (primaryUrl != null && primaryUrl.indexOf(managerIP) > 0) {
        // configured manager url, not natUrl
        isPrimaryUsingNatUrl = false;
      } else {
        isPrimaryUsingNatUrl = true;
      }
      boolean isAuthenticationRequired = (new Boolean(iniFile.getValue(
          primaryMgrIp, "authentication"))).booleanValue();
      boolean isProxySet = (new Boolean(iniFile.getValue(primaryMgrIp,
          "proxy"))).booleanValue();

      String decryptProxy = EgCrypt.decrypt(proxyPassword);
      // No HighSecurity key is stored, so getManagerDetails sets highSecurity to false for
      // cluster-derived settings.
      primaryMgrDetails = new Properties();
      primaryMgrDetails.put("ManagerIP", primaryMgrIp);
      if (isPrimaryUsingNatUrl) {
        primaryMgrDetails.put("url", primaryNatUrl);
      } else
        primaryMgrDetails.put("url", primaryUrl);

      primaryMgrDetails.put("ProxyHost", proxyHost);
      primaryMgrDetails.put("ProxyPort", proxyPort);
      primaryMgrDetails.put("ProxyUser", proxyUser);
      primaryMgrDetails.put("ProxyPassword", decryptProxy);

      if (isAuthenticationRequired)
        primaryMgrDetails.put("IsAuthenticationRequired", "true");
      else
        primaryMgrDetails.put("IsAuthenticationRequired", "false");
      if (isProxySet)
        primaryMgrDetails.put("IsProxySet", "true");
      else
        primaryMgrDetails.put("IsProxySet", "false");
      if (ssl)
        primaryMgrDetails.put("isSSL", "true");
      else
        primaryMgrDetails.put("isSSL", "false");

      // Getting secondary manager
      vms = iniFile.getVariables("SECONDARY");
      if (vms == null || vms.length == 0) {
        System.err
            .println("[EgCheckRemoteAgent] Secondary Manager not found!!! so return");
        return;
      }
      String secondaryMgrIp = vms[0];
      // Marks that a secondary exists, which run requires before trying it.
      isToReportClusterManager = true;

      isAuthenticationRequired = (new Boolean(iniFile.getValue(
          secondaryMgrIp, "authentication"))).booleanValue();
      isProxySet = (new Boolean(iniFile.getValue(secondaryMgrIp, "proxy")))
          .booleanValue();
      ssl = (new Boolean(iniFile.getValue(secondaryMgrIp, "ssl")))
          .booleanValue();
      String secondaryUrl = iniFile.getValue(secondaryMgrIp, "url");
      String secondaryNatUrl = iniFile.getValue(secondaryMgrIp, "natUrl");
      proxyHost = iniFile.getValue(secondaryMgrIp, "proxyHost");
      proxyPort = iniFile.getValue(secondaryMgrIp, "proxyPort");
      proxyUser = iniFile.getValue(secondaryMgrIp, "proxyUser");
      proxyPassword = iniFile.getValue(secondaryMgrIp, "proxyPassword");
      decryptProxy = EgCrypt.decrypt(proxyPassword);
      secondaryMgrDetails = new Properties();
      secondaryMgrDetails.put("ManagerIP", secondaryMgrIp);
      // The secondary uses its natUrl only when the primary chose its natUrl and a natUrl is
      // present.
      if (secondaryNatUrl != null && isPrimaryUsingNatUrl)
        secondaryMgrDetails.put("url", secondaryNatUrl);
      else
        secondaryMgrDetails.put("url", secondaryUrl);

      secondaryMgrDetails.put("ProxyHost", proxyHost);
      secondaryMgrDetails.put("ProxyPort", proxyPort);
      secondaryMgrDetails.put("ProxyUser", proxyUser);
      secondaryMgrDetails.put("ProxyPassword", decryptProxy);
      if (isAuthenticationRequired)
        secondaryMgrDetails.put("IsAuthenticationRequired", "true");
      else
        secondaryMgrDetails.put("IsAuthenticationRequired", "false");
      if (isProxySet)
        secondaryMgrDetails.put("IsProxySet", "true");
      else
        secondaryMgrDetails.put("IsProxySet", "false");
      if (ssl)
        secondaryMgrDetails.put("isSSL", "true");
      else
        secondaryMgrDetails.put("isSSL", "false");

    } catch (Exception e) {
      // After an exception, secondaryMgrDetails keeps whatever it held before.
      System.err
          .println("[EgCheckRemoteAgent] Exception in CheckAndGetClusterManagerDetails method. So we are setting mgr which we have in eg-managersetup.ini as primary manager");
      primaryMgrDetails = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
      return;
    }

  }

  /**
   * Copies one manager's settings into the shared fields used by connectAndGetRemoteAgentIP and
   * applies SSL through enableSSL. It sets the proxy system properties and useProxy only when
   * IsProxySet is true and neither host nor port is null, "none" or "null". Credentials are
   * installed only when authentication is required and both values are present.
   */
  public void getManagerDetails(Properties managerDetails) {
    urlString = managerDetails.getProperty("url");
    String authRequired = managerDetails
        .getProperty("IsAuthenticationRequired");
    if (authRequired != null
        && authRequired.equalsIgnoreCase("true")) {
      isAuthenticationRequired = true;
    } else
      isAuthenticationRequired = false;
    String str_highSecurity = managerDetails.getProperty("HighSecurity");
    if (str_highSecurity != null
        && str_highSecurity.equalsIgnoreCase("true")) {
      highSecurity = true;
    } else
      highSecurity = false;
    sslFlag = managerDetails.getProperty("isSSL");
    enableSSL();
    useProxy = false;
    String proxySet = managerDetails.getProperty("IsProxySet");
    if (proxySet != null
        && proxySet.equalsIgnoreCase("true")) {
      proxyHost = managerDetails.getProperty("ProxyHost");
      proxyPort = managerDetails.getProperty("ProxyPort");
      if (proxyHost != null && proxyPort != null
          && !proxyHost.equalsIgnoreCase("none")
          && !proxyHost.equalsIgnoreCase("null")
          && !proxyPort.equalsIgnoreCase("null")
          && !proxyPort.equalsIgnoreCase("none")) {
        setProxy(proxyHost, proxyPort);
        useProxy = true;
      }
      if (isAuthenticationRequired) {
        proxyUserName = managerDetails.getProperty("ProxyUser");
        proxyPassword = managerDetails.getProperty("ProxyPassword");

        if ((proxyUserName != null) && (proxyPassword != null)) {
          isAuthenticateProxy(proxyUserName, proxyPassword);
        }
      }

    }

  }

  /**
   * Returns the trimmed first line of egvmagent_nick.ini, or null when the file does not exist. An
   * empty file yields "" because the failure on the missing line is caught and the initial empty
   * value is returned.
   */
  private String readNickNameFromFile() {

    String fileName = installDir + "/lib/egvmagent_nick.ini";
    File agentNick = new File(fileName);
    String nickName = "";
    BufferedReader in = null;

    try {
      if (!agentNick.exists()) {
        System.out
            .println("[EgCheckRemoteAgent] egvmagent_nick.ini is not exist so return");
        return null;
      }
      in = new BufferedReader(new FileReader(agentNick));
      nickName = in.readLine().trim();
      System.out.println("[EgCheckRemoteAgent] vmagent account/ nick name is "
          + nickName);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        in.close();
      } catch (Exception excp) {
      }
      in = null;
    }
    return nickName;

  }

  /**
   * Starts polling with a fixed Windows install directory; run never returns, so the JVM keeps
   * running.
   */
  public static void main(String[] args) {
    new EgCheckRemoteAgent("c:\\egvmagent").start();

  }

}
