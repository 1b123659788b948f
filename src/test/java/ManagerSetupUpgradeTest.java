import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Manager set-up (SetManagerDetails), auto-upgrade (EgCheckUpgradeThread, EgVmAgentPackageInstaller, EgInstallInfo) against the manager stand-in, and restart (EgVmAgentRestart).
class ManagerSetupUpgradeTest {

	/**
	 * Shared by every test in the class, so each test works in its own subfolder of tmp.
	 */
	@TempDir
	static File tmp;
	static int port, httpsPort;
	// the proxy: the connection test of an http url only opens the connection
	static ServerSocket proxy;

	@BeforeAll
	static void start() throws Exception {
		// The http manager serves files from tmp/mgr and answers VM lookups from table.txt.
		port = PushModeTest.startManager(new File(tmp, "mgr"), new File(tmp, "table.txt"));
		File keyStore = new File(tmp, "manager.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "egmanager", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Same folder and table as the http manager, so both managers serve the same files.
		httpsPort = PushModeTest.startManager(new File(tmp, "mgr"), new File(tmp, "table.txt"), keyStore.getPath(), "changeit");
		// A bound socket that never answers. Its 10 s timeout makes accept() in a test throw
		// instead of hanging if SetManagerDetails never connects.
		proxy = new ServerSocket(0);
		proxy.setSoTimeout(10000);
	}

	// runs SetManagerDetails as its own program, with the install dir in EGVMAGENT_INSTALL_DIR
	static String setManagerDetails(File dir, int port) throws Exception {
		// Argument order, as the tests use it: nick, manager host, port, SSL, trusted certificates
		// only, proxy set, proxy host, proxy port, proxy user, proxy password.
		return setManagerDetails(dir, "vm-one", "127.0.0.1", "" + port, "no", "no", "yes", "127.0.0.1", "" + proxy.getLocalPort(), "puser", "p@ss");
	}

	static String setManagerDetails(File dir, String... args) throws Exception {
		new File(dir, "lib").mkdirs();
		// The class path is relative, so the tests must run from the project root.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "SetManagerDetails");
		pb.command().addAll(java.util.Arrays.asList(args));
		pb.environment().put("EGVMAGENT_INSTALL_DIR", dir.getPath());
		// Standard error is merged into the returned text so that failure messages can be
		// asserted. All output is read before waitFor so a full pipe cannot stall the child.
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()));
		p.waitFor();
		return out;
	}

	@Test
	void setManagerDetailsWritesSetupAndNickFiles() throws Exception {
		File dir = new File(tmp, "setup");
		assertTrue(setManagerDetails(dir, port).contains("Connected to http://127.0.0.1:" + port));
		Properties props = EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini");
		assertEquals("http://127.0.0.1:" + port + "/final/servlet", props.getProperty("url"));
		assertEquals("yes", props.getProperty("IsProxySet"));
		assertEquals("127.0.0.1", props.getProperty("ProxyHost"));
		assertEquals("puser", props.getProperty("ProxyUser"));
		assertEquals("p@ss", props.getProperty("ProxyPassword"));
		// The raw file must not hold the proxy password as entered, while the loader gives it back
		// unchanged.
		assertFalse(PushModeTest.read(new File(dir, "lib/eg_managersetup.ini")).contains("p@ss"));
		assertEquals("vm-one", PushModeTest.read(new File(dir, "lib/egvmagent_nick.ini")));
		// Takes the connection the setup's connection test opened to the proxy; throws after 10 s
		// if none arrived.
		proxy.accept().close();
	}

	@Test
	void setManagerDetailsConnectsOverHttps() throws Exception {
		File dir = new File(tmp, "ssl");
		assertTrue(setManagerDetails(dir, "vm-one", "127.0.0.1", "" + httpsPort, "true", "false", "no", "none", "none", "none", "none")
				.contains("Connected to https://127.0.0.1:" + httpsPort));
		Properties props = EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini");
		assertEquals("true", props.getProperty("isSSL"));
		assertEquals("https://127.0.0.1:" + httpsPort + "/final/servlet", props.getProperty("url"));
	}

	@Test
	void setManagerDetailsWithTrustedCertificatesRefusesASelfSignedManager() throws Exception {
		// With trusted certificates on, the self-signed manager key must make the connection fail.
		assertTrue(setManagerDetails(new File(tmp, "trusted"), "vm-one", "127.0.0.1", "" + httpsPort, "true", "true", "no", "none", "none", "none", "none")
				.contains("Connection failed for https://127.0.0.1:" + httpsPort));
	}

	@Test
	void sslDefaultsLeaveSslv3Off() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "EgVmagentSSL");
		pb.environment().put("EGVMAGENT_INSTALL_DIR", tmp.getPath());
		// The printed protocol list must start with TLS versions only, with no SSLv3.
		assertTrue(new String(readAll(pb.start().getInputStream())).startsWith("TLSv1,TLSv1.1,TLSv1.2 "));
	}

	@Test
	void setManagerDetailsReportsAManagerNotListening() throws Exception {
		// Binding port 0 and closing it leaves a port nobody listens on.
		ServerSocket free = new ServerSocket(0);
		int closed = free.getLocalPort();
		free.close();
		File dir = new File(tmp, "nomanager");
		assertTrue(setManagerDetails(dir, "vm-one", "127.0.0.1", "" + closed, "no", "no", "no", "none", "none", "none", "none")
				.contains("Connection failed for http://127.0.0.1:" + closed));
		// A failed connection must not store a url.
		assertNull(EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini").getProperty("url"));
	}

	@Test
	void upgradeThreadDownloadsTheNextPackageOnly() throws Exception {
		File dir = new File(tmp, "download");
		// With 2 recorded as last upgraded, the manager must offer only the package under
		// upgrade/3, not the one under upgrade/2.
		PushModeTest.write(new File(dir, "lib/eg_managersetup.ini"), "LastUpgradedID=2\n");
		PushModeTest.write(new File(tmp, "mgr/upgrade/2/Old2.zip"), "old package");
		PushModeTest.write(new File(tmp, "mgr/upgrade/3/Next3.zip"), "next package");
		EgCheckUpgradeThread upgrade = new EgCheckUpgradeThread(dir.getPath());
		upgrade.urlString = "http://127.0.0.1:" + port + "/final/servlet";
		assertTrue(upgrade.connectAndDownloadUpgradePack());
		assertEquals("3", upgrade.packageID);
		assertEquals("next package", PushModeTest.read(new File(dir, "Next3.zip")));
		// Once 3 is recorded nothing newer exists, so the call returns false and downloads
		// nothing.
		PushModeTest.write(new File(dir, "lib/eg_managersetup.ini"), "LastUpgradedID=3\n");
		new File(dir, "Next3.zip").delete();
		assertFalse(upgrade.connectAndDownloadUpgradePack());
		assertFalse(new File(dir, "Next3.zip").exists());
	}

	@Test
	void upgradeThreadGivesUpOnAnAnswerCutShort() throws Exception {
		HttpServer manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Length 0 sends the body chunked; the exchange closes after just the file name, so the
		// answer is cut short.
		manager.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write("Next3.zip".getBytes()); ex.close(); });
		manager.start();
		EgCheckUpgradeThread upgrade = new EgCheckUpgradeThread(new File(tmp, "cut").getPath());
		upgrade.urlString = "http://127.0.0.1:" + manager.getAddress().getPort() + "/final/servlet";
		// The download must give up within 30 s rather than wait for the rest.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> upgrade.connectAndDownloadUpgradePack()));
		manager.stop(0);
	}

	@Test
	void installerRunsTheHelperAndRecordsTheId() throws Exception {
		// The blank in the folder name checks that paths with spaces survive the install.
		File dir = new File(tmp, "install dir");
		PushModeTest.write(new File(dir, "lib/eg_managersetup.ini"), "ManagerIP=127.0.0.1\n");
		PushModeTest.write(new File(dir, "lib/start_vmagent.bat"), "echo started\n");
		new File(dir, "logs").mkdir();
		File pkg = new File(dir, "PatchHelper.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg));
		zip.putNextEntry(new ZipEntry("PatchHelper.class"));
		// The package and the helper class it carries share the name PatchHelper; the class sits
		// at the zip root.
		zip.write(readAll(getClass().getResourceAsStream("/PatchHelper.class")));
		zip.putNextEntry(new ZipEntry("lib/patch.txt"));
		zip.write("patched".getBytes());
		zip.close();
		assertTrue(new EgVmAgentPackageInstaller(pkg.getPath(), dir.getPath(), "7").installThePackage());
		assertEquals("patched", PushModeTest.read(new File(dir, "lib/patch.txt")));
		// Expected order: preInstall once, then pre and post for each entry in zip order, then
		// postInstall once.
		assertEquals("preInstallProcessing\nfilePreProcessing PatchHelper.class\nfilePostProcessing PatchHelper.class\n"
				+ "filePreProcessing lib/patch.txt\nfilePostProcessing lib/patch.txt\npostInstallProcessing\n",
				PushModeTest.read(new File(dir, "helper.log")));
		// The ID given to the installer is recorded only after a successful install.
		assertEquals("7", EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini").getProperty("LastUpgradedID"));
	}

	@Test
	void installerReportsAFileItCannotWrite() throws Exception {
		File dir = new File(tmp, "unwritable");
		PushModeTest.write(new File(dir, "lib/eg_managersetup.ini"), "LastUpgradedID=6\n");
		PushModeTest.write(new File(dir, "lib/start_vmagent.bat"), "echo started\n");
		// A directory stands where the entry logs/patch.txt must be written, so extraction fails.
		new File(dir, "logs/patch.txt").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Patch7.zip")));
		zip.putNextEntry(new ZipEntry("logs/patch.txt"));
		zip.close();
		assertFalse(new EgVmAgentPackageInstaller(dir + "/Patch7.zip", dir.getPath(), "7").installThePackage());
		// On failure, the previous ID stays.
		assertEquals("6", EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini").getProperty("LastUpgradedID"));
	}

	@Test
	void installerOfACorruptPackageLetsTheAgentAskAgain() throws Exception {
		File dir = new File(tmp, "corrupt");
		PushModeTest.write(new File(dir, "lib/eg_managersetup.ini"), "UpgradeThreadStarted=true\n");
		// An empty file is not a valid zip.
		PushModeTest.write(new File(dir, "Patch8.zip"), "");
		new File(dir, "logs").mkdir();
		assertFalse(new EgVmAgentPackageInstaller(new File(dir, "Patch8.zip").getPath(), dir.getPath(), "8").installThePackage());
		// Resetting the flag to false lets the agent ask for the package again.
		assertEquals("false", EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini").getProperty("UpgradeThreadStarted"));
	}

	@Test
	void restartStartsTheAgentOfAnInstallDirWithABlank() throws Exception {
		File dir = new File(tmp, "restart dir");
		// Shell syntax: the script writes started.txt beside itself, with $0 quoted so the blank
		// in the path survives.
		PushModeTest.write(new File(dir, "lib/start_vmagent.bat"), "echo started >\"$(dirname \"$0\")/started.txt\"\n");
		new File(dir, "logs").mkdir();
		EgVmAgentRestart.main(new String[] { dir.getPath() });
		assertEquals("started\n", PushModeTest.read(new File(dir, "lib/started.txt")));
	}

	@Test
	void atomicFileCopyCopiesPathsWithBlanks() throws Exception {
		File src = new File(tmp, "copy from/a b.txt");
		PushModeTest.write(src, "line\n");
		assertTrue(EgInstallInfo.atomicFileCopy(src.getPath(), tmp + "/copy from/c d.txt"));
		assertEquals("line\n", PushModeTest.read(new File(tmp, "copy from/c d.txt")));
	}

	@Test
	void urlPrefixIsHttpWithoutTheSslSetting() {
		// No SSL setting is present, so the prefix falls back to http:.
		EgInstallInfo.setUrlPrefix();
		assertEquals("http:", EgInstallInfo.getUrlPrefix());
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at end of stream; 0 cannot occur with a non-empty buffer.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
