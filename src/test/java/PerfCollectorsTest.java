import com.eg.EgInstallInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The perfmon collectors through EgPerfInstrumentation and lib/EnumPdhInstances.exe, on a machine description. */
class PerfCollectorsTest {
	/**
	 * A fixed folder under target, kept across runs, not a temp folder.
	 */
	static Path installDir = Paths.get("target/perf-install").toAbsolutePath();

	@BeforeAll
	static void install() throws Exception {
		Files.createDirectories(installDir.resolve("lib"));
		// COPY_ATTRIBUTES keeps the executable bit of the native helper.
		Files.copy(Paths.get("target/native/EnumPdhInstances.exe"), installDir.resolve("lib/EnumPdhInstances.exe"),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	@BeforeEach
	void reset() {
		// The install dir is static and other test classes change it, so it is set before each
		// test.
		EgInstallInfo.setInstallDir(installDir.toString());
		// Zero makes GetCPU's cache look expired, so each test reads its own machine description.
		GetCPU.lastRunTime = 0;
	}

	static void machine(String... lines) throws Exception {
		machine(Arrays.asList(lines));
	}

	static void machine(List<String> lines) throws Exception {
		// EG_WINDOWS_MACHINE names the file describing the machine; each call replaces it whole.
		Files.write(Paths.get(System.getenv("EG_WINDOWS_MACHINE")), lines, StandardCharsets.UTF_8);
	}

	static List<String> counters(String object, String instance, String... nameValues) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < nameValues.length; i += 2)
			lines.add("counter \\" + object + (instance == null ? "" : "(" + instance + ")") + "\\" + nameValues[i] + "=" + nameValues[i + 1]);
		return lines;
	}

	static List<String> out(ArrayList result) {
		// Element 0 of a collector result holds its output lines.
		return (List<String>) result.get(0);
	}

	/** Processes Idle, chrome, chrome#1 with six of GetCPU's counters; the others are missing (-5). */
	static void processes() throws Exception {
		List<String> m = new ArrayList<>(Arrays.asList("process 0|0|[System Process]|[System Process]|NT AUTHORITY\\SYSTEM|2",
				"process 200|100|chrome.exe|C:\\Apps\\chrome.exe|DOM\\ann|10", "process 204|200|chrome.exe|C:\\Apps\\chrome.exe|DOM\\ann|8"));
		// Columns: instance, Working Set, ID Process, Handle Count, % Processor Time, IO Read
		// Bytes/sec, Creating Process ID.
		String[][] v = { { "Idle", "8192", "0", "0", "125", "0", "0" }, { "chrome", "4096", "200", "300", "50", "512", "100" },
				{ "chrome#1", "2048", "204", "100", "25", "256", "200" }, { "_Total", "14336", "0", "400", "200", "768", "0" } };
		for (String[] p : v)
			m.addAll(counters("Process", p[0], "Working Set", p[1], "ID Process", p[2], "Handle Count", p[3], "% Processor Time", p[4],
					"IO Read Bytes/sec", p[5], "Creating Process ID", p[6]));
		machine(m);
	}

	@Test
	void getCPUGivesEachProcessItsShareOfTotalProcessorTime() throws Exception {
		processes();
		// The #2 share is % Processor Time over _Total's 200: Idle 125/200 = 62.5, chrome 50/200 =
		// 25, chrome#1 25/200 = 12.5. chrome#1 is reported as chrome, and _Total has no #2 line.
		assertEquals(Arrays.asList("##Idle#chrome#chrome#_Total",
				"#1:Idle=8192.0#0.0#0.0#-5.0#-5.0#-5.0#-5.0#-5.0", "#1:chrome=4096.0#200.0#300.0#-5.0#-5.0#-5.0#-5.0#-5.0",
				"#1:chrome=2048.0#204.0#100.0#-5.0#-5.0#-5.0#-5.0#-5.0", "#1:_Total=14336.0#0.0#400.0#-5.0#-5.0#-5.0#-5.0#-5.0",
				"#2:Idle=62.5#0.0#-5.0#-5.0#0.0#-5.0#-5.0#-5.0#-5.0", "#2:chrome=25.0#200.0#-5.0#-5.0#512.0#-5.0#-5.0#-5.0#-5.0",
				"#2:chrome=12.5#204.0#-5.0#-5.0#256.0#-5.0#-5.0#-5.0#-5.0"), out(GetCPU.getInstance().getGetCPUData()));
	}

	@Test
	void osHandleReadsGetCPUsHandleCountsOfEachRun() throws Exception {
		processes();
		GetCPU.getInstance().getGetCPUData();
		// Each line is ID Process, Handle Count and Creating Process ID, taken from GetCPU's last
		// run.
		assertEquals(Arrays.asList("Idle=0.0#0.0#0.0", "chrome=200.0#300.0#100.0", "chrome=204.0#100.0#200.0", "_Total=0.0#400.0#0.0"),
				out(OSHandle.getInstance().getOSHandleData()));
		List<String> changed = Files.readAllLines(Paths.get(System.getenv("EG_WINDOWS_MACHINE")));
		changed.replaceAll(line -> line.replace("(chrome)\\Handle Count=300", "(chrome)\\Handle Count=9999"));
		machine(changed);
		GetCPU.lastRunTime = 0;
		GetCPU.getInstance().getGetCPUData();
		// Reflection is needed because the field is private.
		Field ownRunTime = OSHandle.class.getDeclaredField("lastRunTime"); // OSHandle's own 10 s cache has run out
		ownRunTime.setAccessible(true);
		ownRunTime.setLong(null, 0);
		assertEquals("chrome=200.0#9999.0#100.0", out(OSHandle.getInstance().getOSHandleData()).get(1));
	}

	@Test
	void diskActivityDDReadsGetCPUsProcessIO() throws Exception {
		processes();
		// Each line starts with ID Process and IO Read Bytes/sec from GetCPU's run.
		assertEquals(Arrays.asList("Idle=0.0#0.0#-5.0#-5.0#-5.0", "chrome=200.0#512.0#-5.0#-5.0#-5.0", "chrome=204.0#256.0#-5.0#-5.0#-5.0",
				"_Total=0.0#768.0#-5.0#-5.0#-5.0"), out(DiskActivity_DD.getInstance().getDiskActivityDDData()));
	}

	@Test
	void browserActivityKeepsTheBrowsers() throws Exception {
		processes();
		// Only the browser processes are kept; Idle and _Total are dropped.
		assertEquals(Arrays.asList("##chrome#chrome", "#1:chrome=4096.0#200.0#300.0#-5.0#-5.0#-5.0#-5.0#-5.0",
				"#1:chrome=2048.0#204.0#100.0#-5.0#-5.0#-5.0#-5.0#-5.0", "#2:chrome=25.0#200.0#-5.0#-5.0#512.0#-5.0#-5.0",
				"#2:chrome=12.5#204.0#-5.0#-5.0#256.0#-5.0#-5.0"), out(BrowserActivity.getInstance().getBrowserActivityData()));
	}

	@Test
	void diskActivityDiscoversTheDisks() throws Exception {
		List<String> m = counters("PhysicalDisk", "0 C:", "% Idle Time", "90", "Split IO/Sec", "2");
		m.addAll(counters("PhysicalDisk", "_Total", "% Idle Time", "95", "Split IO/Sec", "3"));
		machine(m);
		// Split IO/Sec is the 14th value; the disks come from discovery, not from a list.
		assertEquals(Arrays.asList("0 C:=90.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#2.0",
				"_Total=95.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#3.0"),
				out(DiskActivity.getInstance().getDiskActivityData()));
	}

	static void setStatic(Class<?> c, String field, long value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(null, value);
	}

	@Test
	void diskActivityDiscoversAgainAfterAReadGaveNothing() throws Exception {
		machine("instance PhysicalDisk=0 C:"); // listed, but none of its counters can be read
		// -1 forces discovery on this call; a zero lastRunTime expires the 10 s cache.
		setStatic(DiskActivity.class, "nextDiscoverTime", -1);
		setStatic(DiskActivity.class, "lastRunTime", 0);
		// A disk with no readable counters gives an empty result, so the next call must discover
		// again and find 1 D:.
		assertEquals(Arrays.asList(), out(DiskActivity.getInstance().getDiskActivityData()));
		machine(counters("PhysicalDisk", "1 D:", "% Idle Time", "80"));
		setStatic(DiskActivity.class, "lastRunTime", 0); // the 10 s cache has run out
		assertEquals(Arrays.asList("1 D:=80.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0"),
				out(DiskActivity.getInstance().getDiskActivityData()));
		// Reset so later tests start with a fresh discovery.
		setStatic(DiskActivity.class, "nextDiscoverTime", -1);
		setStatic(DiskActivity.class, "lastRunTime", 0);
	}

	@Test
	void osMemoryFreeIsAvailableLessStandby() throws Exception {
		List<String> m = counters("Memory", null, "Available MBytes", "1024", "Modified Page List Bytes", "5",
				"Standby Cache Core Bytes", "104857600", "Standby Cache Normal Priority Bytes", "209715200");
		m.addAll(Arrays.asList("perfinfo PhysicalTotal=262144", "perfinfo PageSize=4096"));
		machine(m);
		// Free = Available MBytes less both standby sizes in MB: 1024 - 100 - 200 = 724. Total =
		// 262144 pages × 4096 bytes = 1024 MB.
		assertEquals(Arrays.asList("Total:1024.0", "Free:724.0", "AvailablePhysicalMemory:1024.0", "ModifiedPageListBytes:5.0",
				"StandbyCacheCoreBytes:1.048576E8", "StandbyCacheNormalPriorityBytes:2.097152E8", "StandbyCacheReserveBytes:-5.0"),
				out(OSMemory.getInstance().getOSMemoryData()));
	}

	@Test
	void pageFile() throws Exception {
		List<String> m = counters("Paging File", "\\??\\C:\\pagefile.sys", "% Usage", "12.5");
		m.addAll(counters("Paging File", "_Total", "% Usage", "12.5"));
		machine(m);
		assertEquals(Arrays.asList("\\??\\C:\\pagefile.sys=12.5", "_Total=12.5"), out(PageFile.getInstance().getPageFileData()));
	}

	@Test
	void winMemory() throws Exception {
		machine(counters("Memory", null, "Free System Page Table Entries", "100", "Page Reads/sec", "7", "Pool Paged Bytes", "4096"));
		assertEquals(Arrays.asList("Memory=100.0#7.0#-5.0#-5.0#-5.0#-5.0#4096.0"), out(WinMemory.getInstance().getWinMemoryData()));
	}

	@Test
	void netStatsPrintsBothFamiliesAndTheConnections() throws Exception {
		// The first field picks the family: per the expected output, 2 prints as IPv4 and 23 as
		// IPv6. The last field of a tcprow is not printed.
		machine("tcpstats 2|11|12|13|14", "tcpstats 23|1|2|3|4", "tcprow 127.0.0.1:5000|127.0.0.1:80|5", "tcprow 0.0.0.0:135|0.0.0.0:0|2");
		NetStats netStats = NetStats.getInstance();
		assertEquals(Arrays.asList("TCP Statistics for IPv4", "Active Opens=11", "Passive Opens=12", "Current Connections=13",
				"Reset Connections=14", "TCP Statistics for IPv6", "Active Opens=1", "Passive Opens=2", "Current Connections=3",
				"Reset Connections=4"), out(netStats.getNetStatsData()));
		assertEquals(Arrays.asList("127.0.0.1:5000 127.0.0.1:80", "0.0.0.0:135 0.0.0.0:0"), out(netStats.getNetStatsDDData()));
	}

	@Test
	void tcpTrafficSkipsAMissingObject() throws Exception {
		machine(counters("TCPv4", null, "Segments Received/sec", "10", "Segments Sent/sec", "20", "Segments Retransmitted/sec", "1"));
		// Only TCPv4 exists; the absent object gives no line at all.
		assertEquals(Arrays.asList("TCPv4=10.0#20.0#1.0"), out(TCPTraffic.getInstance().getTCPTrafficData()));
	}

	@Test
	void uptime() throws Exception {
		machine(counters("System", null, "System Up Time", "3600"));
		assertEquals(Arrays.asList("System=3600.0"), out(Uptime.getInstance().getUptimeData()));
	}

	@Test
	void systemInfoAveragesTheProcessors() throws Exception {
		List<String> m = counters("Memory", null, "Committed Bytes", "1000", "Available Bytes", "2000", "Pages/sec", "3");
		m.addAll(counters("System", null, "Processor Queue Length", "2"));
		m.addAll(counters("Processor", "0", "% Processor Time", "10", "% User Time", "4"));
		m.addAll(counters("Processor", "1", "% Processor Time", "30", "% User Time", "6"));
		m.addAll(counters("Processor", "_Total", "% Processor Time", "99", "% User Time", "99"));
		m.addAll(counters("Process", "Idle", "% Processor Time", "60"));
		m.addAll(counters("Process", "System", "% Processor Time", "1"));
		machine(m);
		List<String> lines = out(SystemInfo.getInstance().getSystemInfoData());
		assertEquals(Arrays.asList("Memory##=1000.0#2000.0#3.0", "System##=2.0", "Processor##0=10.0#4.0", "Processor##1=30.0#6.0",
				"Processor##_Total=20.0#5.0", "Process##Idle=60.0", "Process##System=1.0"), lines.subList(1, lines.size()));
	}

	@Test
	void winNetworkTraffic() throws Exception {
		machine(counters("Network Interface", "Intel[R] Ethernet", "Bytes Received/sec", "100", "Bytes Sent/sec", "50",
				"Bytes Total/sec", "150", "Current Bandwidth", "1000000000"));
		assertEquals(Arrays.asList("Intel[R] Ethernet=100.0#50.0#150.0#1.0E9#-5.0#-5.0#-5.0"),
				out(WinNetworkTraffic.getInstance().getWinNetworkTrafficData()));
	}

	@Test
	void citrixProfileMgmt() throws Exception {
		machine(counters("Citrix Profile Management", "_Total", "Logon Duration", "12", "Processed Logoff Files \u2013 Above 5MB", "3"));
		assertEquals(Arrays.asList("_Total=12.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0#3.0"),
				out(CitrixProfileMgmt.getInstance().getCitrixProfileMgmtData()));
	}

	@Test
	void germanNamesAreLookedUpForTheProcessesAndTheirInstances() throws Exception {
		// The lcid and perfname lines give the machine local counter names. The collectors ask in
		// English and must get the mapped values.
		machine("lcid system=0x407", "lcid user=0x407", "perfname Prozess=Process", "perfname Prozesskennung=ID Process",
				"process 4242|3980|explorer.exe|C:\\Windows\\explorer.exe|CORP\\alice|38", "counter \\Prozess(explorer)\\Prozesskennung=4242");
		assertEquals("#1:explorer=-5.0#4242.0#-5.0#-5.0#-5.0#-5.0#-5.0#-5.0", out(GetCPU.getInstance().getGetCPUData()).get(1));
		assertArrayEquals(new String[] { "explorer" }, EgPerfInstrumentation.discoverInstances("Process"));
	}

	@Test
	void aSecondObjectAskedOfTheSameInstanceGetsItsOwnCounters() throws Exception {
		List<String> m = counters("System", null, "System Up Time", "5");
		m.addAll(counters("Memory", null, "Available MBytes", "7"));
		machine(m);
		EgPerfInstrumentation perf = new EgPerfInstrumentation();
		perf.getCounterValue("System", new String[] { "System Up Time" });
		// Asking a second object on the same instance must not return the first object's values.
		assertArrayEquals(new double[] { 7 }, perf.getCounterValue("Memory", new String[] { "Available MBytes" }));
	}

	@Test
	void aMissingCounterIsMinusFiveAndAMissingObjectGivesNothing() throws Exception {
		machine(counters("System", null, "System Up Time", "5"));
		EgPerfInstrumentation perf = new EgPerfInstrumentation();
		// A missing counter reads -5; a missing object gives null.
		assertArrayEquals(new double[] { 5, -5 }, perf.getCounterValue("System", new String[] { "System Up Time", "Threads" }));
		assertNull(new EgPerfInstrumentation().getCounterValue("Nope", new String[] { "Threads" }));
	}
}
