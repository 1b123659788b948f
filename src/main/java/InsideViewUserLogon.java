import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.util.ArrayList;

public class InsideViewUserLogon {

	// bytes read from the end of the Horizon log at each pass
	private static final long HRZN_LOG_READ_LEN = 1024 * 1024;

	private String installDir;

	public InsideViewUserLogon(String installDir) {
		this.installDir = installDir;
	}

	public ArrayList GetHrznLogOutput() {
		try {
			return new EgInsideViewLogReadBase(HRZN_LOG_READ_LEN).getUserLogOnValues();
		} catch (Throwable e) {
			System.out.println("[InsideViewUserLogon] GetHrznLogOutput failed: " + e);
			return new ArrayList();
		}
	}

	// one line per logon event (4624) of the Security log, newest first:
	// RecordNumber=..#*#TimeGenerated=..#*#EventId=..#*#Source=..#*#<insertion strings joined by #~#>
	public ArrayList GetEventLogOutput() {
		ArrayList lines = new ArrayList();
		Advapi32Util.EventLogIterator iter = null;
		try {
			iter = new Advapi32Util.EventLogIterator(null, "Security", WinNT.EVENTLOG_BACKWARDS_READ);
			while (iter.hasNext()) {
				Advapi32Util.EventLogRecord record = iter.next();
				if (record.getStatusCode() != 4624) {
					continue;
				}
				StringBuffer sb = new StringBuffer();
				sb.append("RecordNumber=" + record.getRecordNumber() + "#*#TimeGenerated=" + record.getRecord().TimeGenerated.longValue()
						+ "#*#EventId=" + record.getStatusCode() + "#*#Source=" + record.getSource() + "#*#");
				String[] strings = record.getStrings();
				for (int i = 0; strings != null && i < strings.length; i++) {
					sb.append(i == 0 ? "" : "#~#").append(strings[i]);
				}
				lines.add(sb.toString());
			}
		} catch (Throwable e) {
			System.out.println("[InsideViewUserLogon] GetEventLogOutput failed: " + e);
		} finally {
			if (iter != null) {
				iter.close();
			}
		}
		return lines;
	}

	public ArrayList getUserProfileSize(String brokerMachine) {
		ArrayList outList = new ArrayList();
		ArrayList sizes = new ArrayList();
		try {
			File usersDir = new File(System.getenv("SystemDrive") + File.separator, "Users");
			ArrayList names = new ClientUserDetails().getTSClientUserNames();
			for (int i = 0; i < names.size(); i++) {
				// sessionId;station;DOMAIN\\user
				String name = (String) names.get(i);
				name = name.substring(name.lastIndexOf(';') + 1);
				name = name.substring(name.lastIndexOf('\\') + 1);
				if (name.length() == 0) {
					continue;
				}
				long bytes = dirSize(new File(usersDir, name));
				sizes.add(name + "=" + (Math.round(bytes * 100.0 / (1024 * 1024)) / 100.0));
			}
		} catch (Throwable e) {
			System.out.println("[InsideViewUserLogon] getUserProfileSize (broker " + brokerMachine + ") failed: " + e);
		}
		outList.add(sizes);
		outList.add(new ArrayList());
		return outList;
	}

	private long dirSize(File f) {
		File[] files = f.listFiles();
		if (files == null) {
			return f.length();
		}
		long size = 0;
		for (int i = 0; i < files.length; i++) {
			size += dirSize(files[i]);
		}
		return size;
	}
}
