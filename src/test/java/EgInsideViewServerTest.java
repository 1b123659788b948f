import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Pull mode: the agent started as EgInsideViewServer -HomeDir <dir> -ServerPort <port>, polled on its socket.
class EgInsideViewServerTest {

	@TempDir
	static File home;
	static int port;

	@BeforeAll
	static void startAgent() throws Exception {
		new File(home, "lib").mkdir();
		new File(home, "logs").mkdir();
		new File(home, "bin").mkdir();
		script("mycheck.exe", "cat \"$(dirname \"$0\")/mycheck.txt\"");
		script("vmggetcpu.exe", "echo getcpu from bin");
		script("slow.exe", "sleep 1; echo slow $1");
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Thread agent = new Thread() {
			public void run() {
				try {
					EgInsideViewServer.main(new String[] { "-HomeDir", home.getPath(), "-ServerPort", "" + port });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		agent.setDaemon(true);
		agent.start();
		EgVMAgentConfigInfo.egvmagentConfigFile = home + "/lib/egvmagent_config.ini";
	}

	@AfterEach
	void jniOn() {
		new File(EgVMAgentConfigInfo.egvmagentConfigFile).delete();
		EgVMAgentConfigInfo.useJni = true;
	}

	@Test
	void jniCommandIsAnsweredFromGetCPU() throws Exception {
		String[] counters = { "Working Set", "ID Process", "Handle Count", "Thread Count", "Virtual Bytes", "Private Bytes",
			"Pool Paged Bytes", "Pool Nonpaged Bytes", "% Processor Time", "IO Data Bytes/sec", "IO Data Operations/sec",
			"IO Read Bytes/sec", "IO Write Bytes/sec", "Page Faults/sec", "IO Read Operations/sec", "IO Write Operations/sec",
			"Creating Process ID" };
		StringBuffer md = new StringBuffer("process 4|0|System|System|NT AUTHORITY\\SYSTEM|90\n"
			+ "process 1200|900|explorer.exe|C:\\Windows\\explorer.exe|DESK\\ann|30\n");
		for (int i = 0; i < counters.length; i++) {
			md.append("counter \\Process(System)\\" + counters[i] + "=" + (i == 8 ? 10 : i == 1 ? 4 : i) + "\n");
			md.append("counter \\Process(explorer)\\" + counters[i] + "=" + (i == 8 ? 30 : i == 1 ? 1200 : 100 + i) + "\n");
			md.append("counter \\Process(_Total)\\" + counters[i] + "=" + (i == 8 ? 40 : 0) + "\n");
		}
		write(new File(System.getenv("EG_WINDOWS_MACHINE")), md.toString());
		GetCPU.lastRunTime = 0;

		ArrayList out = (ArrayList) poll("vmggetcpu.exe").get(0);
		assertEquals("##System#explorer#_Total", out.get(0));
		assertTrue(out.contains("#1:explorer=100.0#1200.0#102.0#103.0#104.0#105.0#106.0#107.0"), out.toString());
		assertTrue(out.contains("#2:explorer=75.0#1200.0#109.0#110.0#111.0#112.0#113.0#114.0#115.0"), out.toString());
	}

	@Test
	void execCommandIsRunThenRegisteredAndServedFromOutputs() throws Exception {
		write(new File(home, "bin/mycheck.txt"), "first\n");
		long before = System.currentTimeMillis();
		assertEquals(reply("first"), poll("mycheck.exe"));
		Long time = (Long) EgInsideViewHelper.commands.get(home + "/bin/mycheck.exe");
		assertTrue(time.longValue() >= before && time.longValue() <= System.currentTimeMillis());

		write(new File(home, "bin/mycheck.txt"), "second\n");
		assertEquals(reply("first"), poll("mycheck.exe"));
		assertNotNull(EgInsideViewHelper.diffTimes.get(home + "/bin/mycheck.exe"));
	}

	@Test
	void withoutJniGetcpuIsRunFromBinAndRegistersItsBaseTest() throws Exception {
		write(new File(EgVMAgentConfigInfo.egvmagentConfigFile), "[VMAGENT_SETTINGS]\nUseJNI=false\n");
		EgVMAgentConfigInfo.lastUpdateTime = 0;
		assertEquals(reply("getcpu from bin"), poll("vmggetcpu.exe"));
		assertNotNull(EgInsideViewHelper.commands.get(home + "/bin/vmgsystemtest.exe"));
	}

	@Test
	void unknownCommandGetsItsErrorAndTheAgentGoesOn() throws Exception {
		ArrayList failed = poll("nosuch.exe");
		assertEquals(new ArrayList(), failed.get(0));
		assertTrue(((ArrayList) failed.get(1)).toString().indexOf("nosuch.exe") >= 0, failed.toString());
		assertEquals(reply("slow again"), poll("slow.exe again"));
	}

	@Test
	void sevenPollsAtOnceAreAllAnswered() throws Exception {
		final ArrayList[] replies = new ArrayList[7];
		Thread[] polls = new Thread[7];
		for (int i = 0; i < 7; i++) {
			final int n = i;
			polls[i] = new Thread() {
				public void run() {
					try {
						replies[n] = poll("slow.exe " + n);
					} catch (Exception e) {
					}
				}
			};
			polls[i].start();
		}
		for (int i = 0; i < 7; i++) {
			polls[i].join(20000);
			assertEquals(reply("slow " + i), replies[i]);
		}
	}

	static ArrayList poll(String cmd) throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(20000);
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				out.writeObject(cmd);
				out.flush();
				ArrayList reply = (ArrayList) new ObjectInputStream(s.getInputStream()).readObject();
				s.close();
				return reply;
			} catch (ConnectException e) {
				if (tries > 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static ArrayList reply(String line) {
		return new ArrayList(Arrays.asList(new ArrayList(Arrays.asList(line)), new ArrayList()));
	}

	static void script(String name, String body) throws Exception {
		File f = new File(home, "bin/" + name);
		write(f, "#!/bin/sh\n" + body + "\n");
		f.setExecutable(true);
	}

	static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
