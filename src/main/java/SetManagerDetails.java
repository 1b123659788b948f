/*
 * Configures which eG Manager the VM agent connects to, and saves the choice in
 * lib/eg_managersetup.ini under the agent's install directory. The install directory comes from
 * the EGVMAGENT_INSTALL_DIR environment variable, which a shell command reads while the instance
 * fields initialize. The constructor passes command-line arguments to setMgrDetails, which either
 * takes ten positional values or prompts on standard input. setMgrDetails then writes the nickname
 * file, sets up SSL and proxy state, and tests the manager URL with isValidURL. Only when that
 * connection succeeds does updateManagerDetails merge the values into the properties already
 * loaded from the ini file and rewrite it.
 */
import com.eg.EgCrypt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SetManagerDetails {
	FileInputStream readFile = null;
	FileOutputStream writeFile = null;
	BufferedReader br1 = null;
	int total;
	String strNickName;
	String strMgrIp;
	String strMgrPort;
	String choice = "y";
	// ssl and security have default value as false
	String ssl= "false",security = "false",proxy = "n", proxyip = "null", proxyport = "null", proxyuser="null", proxypwd="null", ch = "y",http = "";
	/**
	 * This runs on every construction, before the constructor body. isWindows is static, so it is
	 * already set when this call picks which command to run.
	 */
	String installDir =getVmAgentInstallDir();
	String mgrfile = installDir+"/lib/eg_managersetup.ini";
	String vmagnetNick = installDir+"/lib/egvmagent_nick.ini";
	
	public static boolean isWindows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
	File f= new File(mgrfile);
	/**
	 * Holds the ini file's existing keys once setMgrDetails loads them, so updateManagerDetails
	 * overwrites only the keys it is given values for and keeps the rest.
	 */
	Properties p = new Properties();
	private File vmAgentNickFile = null;
	
	/**
	 * Reads only the first line of the command's output. Returns null when the command can't be
	 * started, prints nothing, prints an empty line or throws while reading; otherwise returns the
	 * trimmed text.
	 */
	public static String getVmAgentInstallDir(){
		String command = null;
		if (isWindows){
			// cmd expands the variable itself, because Runtime.exec runs the command directly
			// rather than through a shell.
			command = "cmd /c echo %EGVMAGENT_INSTALL_DIR%";
		}
		else{
			command = "printenv EGVMAGENT_INSTALL_DIR";
		}
		BufferedReader out = null;
		String installDir = null;
		if((out = executeProgram(command)) != null){
			try{	
				if((installDir = out.readLine()) != null)
				{
					out.close();
				}
				else{
					System.out.println("Execution of command for install dir failed!");
					return null;
				} 
				installDir.trim();
				if(installDir.equals("")){
					System.out.println("Failed to get eG Install Dir ...");
					return null;
				}
				return installDir.trim();
			}catch(Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		else{
			System.out.println("Execution of command for install dir failed!");
			return null;
		}
	}
	
	/**
	 * Runtime.exec splits the command on whitespace, and this returns a UTF-8 reader over the
	 * process's standard output; any exception yields null. The process is not waited on, so the
	 * caller's readLine blocks until output arrives or the stream closes.
	 */
	public static BufferedReader executeProgram(String strCommand){
		BufferedReader out = null;
		Runtime run = Runtime.getRuntime();
		Process p= null;
		try{
			if((p = run.exec(strCommand)) != null){
				out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				return out;
			}
			else{
				return null;
			}
		}
		catch(Exception e){
			return null;
		}
	} 
	public static void main(String[] args) throws IOException {
		new SetManagerDetails(args);
	}
	/**
	 * constructor
	 * @param args
	 * @throws IOException
	 */
	public SetManagerDetails(String args[]) throws IOException {
		
		
		// Must be set before setMgrDetails, because both input paths call writeStringToFile, which
		// opens this file.
		vmAgentNickFile = new File(vmagnetNick);
		setMgrDetails(mgrfile, args);
	}
	public void setMgrDetails(String mgrfilename, String args[]) throws IOException {
		String managerUrl;
		// An empty file is created first so the load below has something to open on a fresh
		// install. A load failure is only printed, and p stays empty.
		if (f.exists() == false) {
			f.createNewFile();
		}
		FileInputStream pInstream = null;
		try{
			pInstream = new FileInputStream(mgrfile);
			if (pInstream != null) {
				p.load(pInstream);
				pInstream.close();
			}
		}catch(Exception pException) {
			try {
				if (pInstream != null) {
					pInstream.close();
				}
			} catch(Exception pException2) {}
			System.out.println("Error = " + pException);
		} 
		
		// Ten or more arguments select the non-interactive path, read by position: nickname,
		// manager host, port, SSL flag, trusted-certificate flag, proxy flag, proxy host, proxy
		// port, user and password. Any extra arguments are ignored.
		if (args != null && args.length >= 10) {
			strNickName = args[0];
			if (strNickName != null)
				writeStringToFile(strNickName);
			strMgrIp = args[1];
			strMgrPort = args[2];
			// The SSL and proxy flags are kept exactly as given here, so a value such as Yes is
			// what ends up under isSSL and ProxySet in the ini file.
			ssl = args[3];
			security = args[4];
			// security is already assigned above, and enableSSL reads it to decide whether to
			// replace the default HTTPS socket factory. The call has to come before isValidURL so
			// the test connection uses that factory.
			if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true")) {
				http = "https://";enableSSL();
			}
			else
				http = "http://";
			proxy  = args[5];
			proxyip  = args[6];
			proxyport  = args[7];
			proxyuser  = args[8];
			proxypwd  = args[9];
			// In this path isAuthenticationRequired is never set, so no Authenticator is installed
			// and the proxy user and password only reach the ini file.
			if(proxy.equalsIgnoreCase("Yes") || proxy.equalsIgnoreCase("Y") || proxy.equalsIgnoreCase("true"))
				useProxy = true;

			System.out.println("Trying to connect to the eG Manager...");
			managerUrl = http + strMgrIp + ":" + strMgrPort;
			if (isValidURL(managerUrl)) {
				System.out.println("Connected to " + managerUrl);
				// Reached only after a successful connection, so a failed test leaves the ini file
				// untouched, although the nickname file has already been written.
				updateManagerDetails(strMgrIp, strMgrPort, ssl, security, proxy, proxyip, proxyport, proxyuser, proxypwd, http); 
			} else {
				System.out.println("**********************************************************");
				System.out.println("Connection failed for " + managerUrl);
				System.out.println("Possible Reasons are");
				System.out.println("1. Manager URL is not valid");
				System.out.println("2. Manager is not started");
				System.out.println("");
				System.out.println("**********************************************************");
			}

		}else {
			System.out.print("This script will configure the eG Manager to which the VM agent will connect to.");
			br1 = new BufferedReader(new InputStreamReader(System.in));

			// choice is forced to Yes, so the prompt block below always runs in interactive mode.
			choice = "Yes";

			if(choice.equalsIgnoreCase("Yes") || choice.equalsIgnoreCase("Y")) {
				System.out.println("Please enter the Nickname of this VM Agent.");
				System.out.print("This name should match the nickname of the Cloud Desktop component: ");
				strNickName = br1.readLine();
				strNickName = strNickName.trim();
				// The nickname is written as soon as it is typed, before any manager detail is
				// checked.
				if (strNickName != null)
					writeStringToFile(strNickName);
				System.out.print("Please enter the eG Manager IP/Name to which the VM Agent should connect: ");
				strMgrIp = br1.readLine();;
				System.out.print("Please enter the Port on which the VM Agent connects to the eG Manager: ");
				strMgrPort = br1.readLine();;
				System.out.print("Is the eG Manager SSL enabled (Yes/No)? "); 
				ssl = br1.readLine();
				// Accepts Yes, Y or true and No, N or false in any case, and normalizes them to
				// the strings true and false. Anything else goes to checkforValidInput, which
				// keeps asking.
				if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true"))
					ssl = "true";
				else if(ssl.equalsIgnoreCase("No") || ssl.equalsIgnoreCase("N") || ssl.equalsIgnoreCase("false"))
					ssl = "false";
				else
					ssl = checkforValidInput();
				// The trusted-certificate question is asked only when SSL is on; otherwise
				// security keeps its default of false.
				if (ssl.equalsIgnoreCase("true")){
					System.out.print("Is the eG Manager configured to use trusted certificates (Yes/No)? "); 
					security = br1.readLine();
					if(security.equalsIgnoreCase("Yes") || security.equalsIgnoreCase("Y") || security.equalsIgnoreCase("true"))
						security = "true";
					else if(security.equalsIgnoreCase("No") || security.equalsIgnoreCase("N") || security.equalsIgnoreCase("false"))
						security = "false";
					else
						security = checkforValidInput();
				}

				System.out.print("Should the VM Agent use a proxy server to connect to the eG Manager (Yes/No)?"); 
				proxy = br1.readLine();
				// Unlike the SSL answer, typing true or false here is not accepted and falls
				// through to the retry prompt.
				if(proxy.equalsIgnoreCase("Yes") || proxy.equalsIgnoreCase("Y"))
					proxy = "true";
				else if(proxy.equalsIgnoreCase("No") || proxy.equalsIgnoreCase("N"))
					proxy = "false";
				else{
					proxy = checkforValidInput();
					if(proxy.equalsIgnoreCase("true"))
						proxy = "true";
					else
						proxy = "false";
				}
				if (proxy.equalsIgnoreCase("true")){
					System.out.print("Please enter the proxy IP/Name: ");
					proxyip = br1.readLine();
					System.out.print("Please enter the proxy port: ");
					proxyport = br1.readLine();
					System.out.print("Does the proxy require user authentication (Yes/No)? "); 
					ch = br1.readLine();
					boolean proxyAuthRequired = false;
					if(ch.equalsIgnoreCase("Yes") || ch.equalsIgnoreCase("Y") || ch.equalsIgnoreCase("true"))
						proxyAuthRequired = true;
					else if(ch.equalsIgnoreCase("No") || ch.equalsIgnoreCase("N") || ch.equalsIgnoreCase("false"))
						proxyAuthRequired = false;
					else{
						if(checkforValidInput().equalsIgnoreCase("true"))
							proxyAuthRequired =true;
						else
							proxyAuthRequired =false;
					}
					
					if(proxyAuthRequired) {
						System.out.print("Please enter the proxy username: ");
						proxyuser = br1.readLine();
						System.out.print("Please enter the proxy password: ");
						proxypwd = br1.readLine();
					}

					// useProxy makes isValidURL route the test connection through proxyip and
					// proxyport.
					if (proxyip != null && proxyport != null)
						useProxy = true;

					// isAuthenticationRequired decides below whether a JVM-wide Authenticator is
					// installed.
					if (proxyuser != null && proxypwd != null)
						isAuthenticationRequired = true;
				}


				if (isAuthenticationRequired) {

					// Authenticator.setDefault affects every connection in this JVM. The anonymous
					// class reads proxyuser and proxypwd only when a proxy asks for credentials,
					// so it answers with the values held at that moment.
					Authenticator.setDefault(

							new Authenticator() {

								protected PasswordAuthentication getPasswordAuthentication() {

									return new PasswordAuthentication(proxyuser, proxypwd.toCharArray());

								}

							});

				}



				// ssl is already normalized to true or false here. As in the argument path,
				// enableSSL runs before the connection test.
				if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true")){
					http = "https://";enableSSL();
				}
				else
					http = "http://";

				System.out.println("Trying to connect to the eG Manager...");
				managerUrl = http + strMgrIp + ":" + strMgrPort;
				if (isValidURL(managerUrl)) {
					System.out.println("Connected to " + managerUrl);
					updateManagerDetails(strMgrIp, strMgrPort, ssl, security, proxy, proxyip, proxyport, proxyuser, proxypwd, http); 
				} else {
					System.out.println("**********************************************************");
					System.out.println("Connection failed for " + managerUrl);
					System.out.println("Possible Reasons are");
					System.out.println("1. Manager URL is not valid");
					System.out.println("2. Manager is not started");
					System.out.println("");
					System.out.println("**********************************************************");
				}
			}
		}
	}

	/**
	* This method will update the details in the inifile
	* @param ip
	* @param port
	* @throws IOException
	*/
	public void updateManagerDetails(String ip, String port, String isSSL, String isSecure, String proxy, String proxyip, String proxyport, String username, String passwd, String protocol) throws IOException {
		// Nothing is written unless the host is non-empty. Host and port are stored together only
		// when the port is also non-empty, and every other key only when its value is non-empty,
		// so blank values keep what the file already held.
		if (ip != null && ip.length() > 0) {
			if (port != null && port.length() > 0) {
				p.setProperty("ManagerIP", ip);
				p.setProperty("ManagerPort", port);
			}
			if ((isSSL != null) && (isSSL.length() > 0)) {
				p.setProperty("isSSL", isSSL);
			}
			if ((isSecure != null) && (isSecure.length() > 0)) {
				p.setProperty("HighSecurity", isSecure);
			}
			if ((proxy != null) && (proxy.length() > 0)) {
				p.setProperty("ProxySet", proxy);
			}
			if ((proxyip != null) && (proxyip.length() > 0)) {
				p.setProperty("proxyHost", proxyip);
			}
			if ((proxyport != null) && (proxyport.length() > 0)) {
				p.setProperty("proxyPort", proxyport);
			}
			if ((username != null) && (username.length() > 0)) {
				p.setProperty("proxyUserName", username);
			}
			if ((passwd != null) && (passwd.length() > 0)) {
				// The password is stored as the output of EgCrypt.encrypt, not as typed.
				p.setProperty("proxyPassword", EgCrypt.encrypt(passwd));
			}
			if ((protocol != null) && (protocol.length() > 0) && (ip != null && ip.length() > 0) && (port != null && port.length() > 0)) {
				String url = protocol + ip + ":" + port + "/final/servlet";
				p.setProperty("url", url);
			}

			FileOutputStream out = null;
			try {
		         File f = new File(mgrfile);
		         // Opening the stream truncates the file, and store then rewrites every property
		         // in p under an empty comment line and a timestamp line. A failure is printed and
		         // the success message is skipped.
		         out = new FileOutputStream(f);
		         p.store(out, "");
		         out.close();
		      }
			catch (Exception e) {
		         e.printStackTrace();
		         try { if (out != null) out.close(); } catch (Exception e2) {}
		         return;
		      }
			System.out.println("Details of the eG Manager have been successfully configured in the file: " + mgrfile);
		}
	}

	/**
	* To check for valid URL
	* @param urlString
	* @return
	* @throws IOException
	*/
	public boolean isValidURL(String urlString) throws IOException {
		// Returns true once the connection, including the TLS handshake for https, completes
		// within the 10-second connect timeout. No request is sent and no status is read. Any
		// failure prints a category message and returns false, and a malformed URL returns false
		// with a stack trace.
		try {
			URL url = new URL(urlString);
			boolean valid = false;
			HttpURLConnection connection = null;
			int timeout = 10000;

			try 
			{
				if (useProxy) 
				{
					int proxyPort = 0;

					// A missing or non-numeric proxy port leaves proxyPort at 0.
					try {
						if (proxyport != null)
							proxyPort = Integer.parseInt(proxyport.trim());
					} catch (Exception e) {}


					InetSocketAddress proxyInet = new InetSocketAddress(proxyip, proxyPort);

					java.net.Proxy proxy =

						new java.net.Proxy(java.net.Proxy.Type.HTTP, proxyInet);



					connection = (HttpURLConnection)url.openConnection(proxy);

				}

				else

					connection = (HttpURLConnection)url.openConnection();

				// Only a connect timeout is set; no read timeout is needed because nothing is
				// read.
				connection.setConnectTimeout(timeout);
				connection.connect();
				valid = true;

				connection.disconnect();

			} 

			catch(UnknownHostException uh) {
				System.out.println("------------------- Not Valid URL -------------------");
				valid =  false;

			} catch(ConnectException ce) {
				System.out.println("------------------- Connection is timed out ------------------");
				valid =  false;

			} catch(SocketTimeoutException ste) {
				System.out.println("------------------Connection is timed out -------------------");
				valid = false;

			} catch(Exception e) {
				System.out.println("------------------Invalid Details-------------------");

				valid = false;
			}
			return valid;
		}
		catch(MalformedURLException ue) {
			ue.printStackTrace();
			return false ;
		}
	}
	/**
	* Prompts repeatedly until the user answers yes or no;
	* returns "true" for yes and "false" for no
	*/
	public String checkforValidInput() throws IOException {
		// Reads into the shared ch field, and creates br1 if it is still null. Only Yes, Y, No or
		// N in any case ends the loop.
		while(true) {
			if (br1 == null)
				br1 = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("Invalid input. Please enter only (Yes/No)");
			ch = br1.readLine();
			if(ch.equalsIgnoreCase("Yes")||ch.equalsIgnoreCase("Y"))
				return "true";
			if(ch.equalsIgnoreCase("No")||ch.equalsIgnoreCase("N"))
				return "false";
		}
	}

	/**
	 * Declared here but read earlier. useProxy switches isValidURL to the proxy connection, and
	 * isAuthenticationRequired gates the Authenticator.
	 */
	boolean useProxy = false;
	boolean isAuthenticationRequired = false;

	private void writeStringToFile(String nickName) {
		DataOutputStream dos = null;
		try {
			// FileOutputStream without append replaces the file each time, and writeBytes writes
			// only the low eight bits of each char.
			dos = new DataOutputStream( new FileOutputStream(vmAgentNickFile));
			dos.writeBytes(nickName);
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
			} catch (Exception e) {}
			dos = null;
		}
	}

	// When the manager does not use trusted certificates, accept any certificate and host name
	public void enableSSL() {
		try {
			// EgVmagentSSL's own enableSSL runs for every SSL setup. The extra context below is
			// added only when security is false or no.
			EgVmagentSSL  obj = EgVmagentSSL.getInstance();
			obj.enableSSL();
			if(security.equalsIgnoreCase("false") || security.equalsIgnoreCase("no")) {
				try{
					MyX509TrustManager xtm = new MyX509TrustManager();
					TrustManager mytm[] = null;
					KeyManager mykm[] = null;
					mytm = new TrustManager[] {xtm};
					SSLContext ctx = SSLContext.getInstance("SSL");
					ctx.init(mykm, mytm, new java.security.SecureRandom());
					// These defaults are JVM-wide, so they apply to the HttpsURLConnection that
					// isValidURL opens afterward.
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				}catch(Exception ex){ ex.printStackTrace();}
			}
		}catch(Exception ex){
			ex.printStackTrace();}
		}
	}
