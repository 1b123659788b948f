import static org.junit.jupiter.api.Assertions.*;

import com.eg.EgCrypt;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Push mode: the agent finds its remote agent through the manager (stand-in) and pushes its outputs to it.
class PushModeTest {

	@TempDir
	static File tmp;
	static String url;
	static File dir;
	static EgCheckRemoteAgent agent;

	@BeforeAll
	static void start() throws Exception {
		write(new File(tmp, "table.txt"), "# VM IP or nick, agent IP, host, port, component, VM name\n"
				+ "vm-one 127.0.0.1 agenthost 60123 vdi_1 vm-one-name\n");
		write(new File(tmp, "mgr/manager/config/eg_managers.ini"), "[PRIMARY]\n127.0.0.1=\n");
		url = "http://127.0.0.1:" + startManager(new File(tmp, "mgr"), new File(tmp, "table.txt")) + "/final/servlet";
		dir = new File(tmp, "inst");
		write(new File(dir, "lib/eg_managersetup.ini"), "ManagerIP=127.0.0.1\nurl=" + url + "\n");
		agent = new EgCheckRemoteAgent(dir.getPath());
		agent.getManagerDetails(EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini"));
	}

	@Test
	void managerNamesTheRemoteAgentAndSendsManagersIni() throws Exception {
		// The install dir is static and shared with other test classes, so it is set here.
		EgInstallInfo.setInstallDir(dir.getPath());
		// The path is relative to the manager's folder.
		assertTrue(agent.downladFileFromMgr("/manager/config/eg_managers.ini", dir + "/lib/eg_managers.ini", new ArrayList(Arrays.asList("127.0.0.1"))));
		assertEquals("[PRIMARY]\n127.0.0.1=\n", read(new File(dir, "lib/eg_managers.ini")));
		// The remote agent fields are static and shared by all tests, so each test sets what it
		// checks.
		EgCheckRemoteAgent.vmNickName = "vm-one";
		assertTrue(agent.connectAndGetRemoteAgentIP());
		assertEquals("127.0.0.1", EgCheckRemoteAgent.remoteAgentIpAddr);
		assertEquals(60123, EgCheckRemoteAgent.remoteAgentPort);
		assertEquals("vdi_1", EgCheckRemoteAgent.componentName);
		assertEquals("vm-one-name", EgCheckRemoteAgent.vmName);
	}

	@Test
	void unknownVmLeavesRemoteAgentUnset() {
		EgCheckRemoteAgent.vmNickName = "vm-two";
		EgCheckRemoteAgent.remoteAgentIpAddr = "127.0.0.1";
		assertTrue(agent.connectAndGetRemoteAgentIP());
		// An unknown VM still counts as a successful call but clears the remote agent fields.
		assertNull(EgCheckRemoteAgent.remoteAgentIpAddr);
		assertNull(EgCheckRemoteAgent.componentName);
		assertNull(EgCheckRemoteAgent.vmName);
	}

	@Test
	void replyHoldingAnotherClassIsRefused() throws Exception {
		HttpServer manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		manager.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				// A Date in place of the expected reply; the agent must refuse it and clear the
				// IP.
				out.writeObject(new Date(0));
				out.close();
				ex.sendResponseHeaders(200, bytes.size());
				ex.getResponseBody().write(bytes.toByteArray());
				ex.close();
			}
		});
		manager.start();
		agent.urlString = "http://127.0.0.1:" + manager.getAddress().getPort() + "/final/servlet";
		EgCheckRemoteAgent.remoteAgentIpAddr = "127.0.0.1";
		try {
			assertTrue(agent.connectAndGetRemoteAgentIP());
			assertNull(EgCheckRemoteAgent.remoteAgentIpAddr);
		} finally {
			// Restores the url for later tests on the shared agent.
			agent.urlString = url;
			manager.stop(0);
		}
	}

	@Test
	void laterManagerWithoutProxyIsAskedDirectly() throws Exception {
		// The port is freed before use, so the proxy is unreachable and the agent can only succeed
		// if the second set-up drops it.
		ServerSocket closed = new ServerSocket(0);
		Properties proxied = EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini");
		proxied.put("IsProxySet", "true");
		proxied.put("ProxyHost", "127.0.0.1");
		proxied.put("ProxyPort", "" + closed.getLocalPort());
		closed.close();
		try {
			agent.getManagerDetails(proxied);
			agent.getManagerDetails(EgManagerObject.loadEgManagerIniFile(dir + "/lib/eg_managersetup.ini"));
			assertTrue(agent.connectAndGetRemoteAgentIP());
		} finally {
			// These JVM-wide properties would otherwise route later tests through the dead proxy.
			System.clearProperty("proxySet");
			System.clearProperty("proxyHost");
			System.clearProperty("proxyPort");
		}
	}

	@Test
	void pushDeliversHeaderVmInfoAndOutputs() throws Exception {
		ServerSocket receiver = new ServerSocket(0);
		EgCheckRemoteAgent.remoteAgentIpAddr = "127.0.0.1";
		EgCheckRemoteAgent.remoteAgentPort = receiver.getLocalPort();
		EgCheckRemoteAgent.componentName = "vdi_1";
		EgCheckRemoteAgent.vmName = "vm-one";
		EgCheckRemoteAgent.vmIpAddress = "127.0.0.1";
		EgCheckRemoteAgent.vmOS = "Windows 10";
		final Hashtable outputs = new Hashtable();
		outputs.put("ts_users.exe rdp", Arrays.asList(Arrays.asList("1#*#user"), new ArrayList()));
		// The push runs on its own thread because this thread plays the remote agent and must
		// accept.
		Thread push = new Thread() {
			public void run() {
				new EgInsideViewPushHelper(dir.getPath()).pushDataToRemoteAgent(outputs);
			}
		};
		push.start();
		Socket s = receiver.accept();
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		// The header is "eGVmAgent:" + component + "^#~" + VM name, encrypted.
		assertEquals(EgCrypt.oldencrypt("eGVmAgent:vdi_1^#~vm-one"), in.readObject());
		assertEquals("Machine Name:vm-one~!~IP Address:127.0.0.1~!~OS:Windows 10~!~State:VM_EXECUTION_STATE_ON~!~DNSname:", in.readObject());
		assertEquals(outputs, in.readObject());
		// The reply lets the push finish; the thread must end within 10 s.
		new ObjectOutputStream(s.getOutputStream()).writeObject("ok");
		push.join(10000);
		assertFalse(push.isAlive());
		s.close();
		receiver.close();
	}

	@Test
	void appLaunchGivesTheLinesAddedSinceTheLastCall() throws Exception {
		File log = new File(dir, "bin/AppLaunch.txt");
		write(log, "10:00 notepad.exe launched\n");
		EgInsideViewAppLaunch appLaunch = new EgInsideViewAppLaunch(dir.getPath());
		// Lines already in the log at the first call are not reported.
		assertNull(appLaunch.execute());
		Files.write(log.toPath(), "10:05 excel.exe launched\n10:06 word.exe launched\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		assertEquals(Arrays.asList(Arrays.asList("10:05 excel.exe launched", "10:06 word.exe launched"), new ArrayList()), appLaunch.execute());
		// With nothing appended since the last call, the result is null again.
		assertNull(appLaunch.execute());
	}

	// the manager stand-in (stubs/manager, on the test class path at run time) on a free port
	// keyStore: nothing for http, or the key store and its password for https
	static int startManager(File folder, File table, String... keyStore) throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		ArrayList args = new ArrayList(Arrays.asList("" + port, folder.getPath(), table.getPath()));
		args.addAll(Arrays.asList(keyStore));
		// The port is used as soon as main returns, so main must leave the server running.
		Class.forName("EgManagerStandIn").getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
		return port;
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}

	static String read(File f) throws Exception {
		// Decoded with the platform default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}
}
