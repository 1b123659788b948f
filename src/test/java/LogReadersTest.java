import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The log readers, each run in a JVM of its own whose environment points at the test's folder:
// %SystemDrive% is <dir>/C:, %ProgramData% is <dir>/ProgramData, and <dir>/bin comes first on the PATH.
class LogReadersTest {

	static final String REPORT = "2026-12-11T10:00:00.000+00:00 INFO (0E2C) [LogonMonitor] Logon Monitor report logon complete for DOM\\ann";

	@Test
	void horizonMarkerOnTheLastLineKeepsTheDurationsBeforeIt(@TempDir File dir) throws Exception {
		horizonLog(dir, REPORT, "userProfile", "  duration=\"2.50\"", "clientLogon");
		assertEquals("[[-5, 2.50, -5, -5, -5, -5, -5, -5, -5, -5], []]", read(dir, "horizon"));
	}

	@Test
	void horizonProtocolStartupNearTheEndIsReported(@TempDir File dir) throws Exception {
		horizonLog(dir, REPORT, "protocolStartup", "  duration=\"1.20\"");
		assertEquals("[[-5, -5, -5, -5, -5, -5, -5, -5, 1.20, -5], []]", read(dir, "horizon"));
	}

	@Test
	void appLayerStartingRequestAsNewestLineStillGivesTheLastLogon(@TempDir File dir) throws Exception {
		write(new File(dir, "bin/sc"), "#!/bin/sh\necho \"SERVICE_NAME: UniService\"\n").setExecutable(true);
		String[] log = { "2026-12-11 10:00:00,000 INFO [1] RequestService: Starting request 11 ann on behalf of ann",
				"2026-12-11 10:00:00,100 INFO [1] LayerService: Received logon event",
				"2026-12-11 10:00:04,000 INFO [1] LayerService: Finished processing logon event",
				"2026-12-11 10:00:04,100 INFO [1] RequestService: Ending request 11 ann started on behalf of ann",
				"2026-12-11 10:05:00,000 INFO [1] RequestService: Starting request 12 bob on behalf of bob" };
		write(new File(dir, "ProgramData/unidesk/logs/ulayersvc.log"), String.join("\n", log) + "\n");
		assertEquals(Arrays.asList(log[3], log[2], log[1], log[0]).toString(), read(dir, "applayer"));
	}

	// the reader's child JVM: prints what the reader gives
	public static void main(String[] args) throws Exception {
		if (args[0].equals("horizon"))
			System.out.println("result=" + new InsideViewUserLogon(null).GetHrznLogOutput());
		else
			System.out.println("result=" + new CtxAppLayerReadLog().getLogData(60000));
	}

	static String read(File dir, String reader) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "LogReadersTest", reader);
		pb.environment().put("SystemDrive", dir + "/C:");
		pb.environment().put("ProgramData", dir + "/ProgramData");
		pb.environment().put("PATH", dir + "/bin:" + System.getenv("PATH"));
		Process p = pb.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String result = null;
		for (String line; (line = out.readLine()) != null; )
			if (line.startsWith("result="))
				result = line.substring(7);
		p.waitFor();
		return result;
	}

	// %SystemDrive%\ProgramData\VMware\VDM\logs\debug-<date>.log
	static void horizonLog(File dir, String... lines) throws Exception {
		write(new File(dir, "C:\\ProgramData\\VMware\\VDM\\logs/\\debug-2026-12-11.log"), String.join("\n", lines) + "\n");
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}
}
