import com.egurkha.util.EgUtilities;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

/*
 * Pull mode: answers one request of the eG agent. The agent sends the command it wants (a String, e.g.
 * "vmggetcpu.exe", "ts_users.exe rdp", "netstat /s"); the reply is the ArrayList [stdout lines, stderr lines].
 */
public class EgInsideViewWorker extends Thread
{
	public boolean done = false;
	public String cmd = null;
	private String homeDir = "";
	private Socket client = null;

	public EgInsideViewWorker(String homeDir, Socket client) {
		this.homeDir = homeDir;
		this.client = client;
		start();
	}

	public void run() {
		try {
			ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			cmd = (String) in.readObject();
			ArrayList output = getOutput(cmd);
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			out.writeObject(output);
			out.flush();
		} catch(Exception e) {
			System.out.println(new Date() + " [EgInsideViewWorker] error for command " + cmd + ": " + e);
		} finally {
			try {
				client.close();
			} catch(Exception e) {}
			done = true;
		}
	}

	private ArrayList getOutput(String cmd) {
		// the exec line and table key, as EgInsideViewPushThread builds it
		String key;
		if (cmd.indexOf(".vbs") > 0)
			key = "cscript.exe  /nologo " + homeDir + "/bin/" + cmd;
		else if (cmd.indexOf(".exe") > 0)
			key = homeDir + "/bin/" + cmd;
		else
			key = "cmd.exe /c " + cmd;

		String name = cmd.trim();
		int k = name.indexOf(" ");
		if (k > 0 && !name.equals("netstat /s"))
			name = name.substring(0, k);

		ArrayList output = null;
		if (EgVMAgentConfigInfo.isUseJni()) {
			output = getJniOutput(name);
			if (output != null) {
				if (name.equals("vmgoshandletest.exe")) // the helper reads the agent's own handle count from it
					EgInsideViewHelper.outputs.put(key, output);
				return output;
			}
		}

		// register the command (a DD measure: its base test) so that the helper keeps its output fresh
		String regKey = key;
		int index = key.lastIndexOf("/");
		String baseTest = (String) EgInsideViewHelper.ddTestMapHash.get(key.substring(index + 1).trim());
		if (baseTest != null)
			regKey = key.substring(0, index + 1) + baseTest;
		long now = System.currentTimeMillis();
		Long lastTime = (Long) EgInsideViewHelper.commands.put(regKey, new Long(now));
		if (lastTime != null)
			EgInsideViewHelper.diffTimes.put(regKey, new Long(now - lastTime.longValue()));

		boolean separate = EgInsideViewHelper.separateCmds.contains(name) || EgInsideViewHelper.separateCmds.contains("\"" + name + "\"");
		if (!separate)
			output = (ArrayList) EgInsideViewHelper.outputs.get(key);
		if (output == null) {
			output = EgUtilities.createInstance().getExecOutputLines(key);
			EgInsideViewHelper.outputs.put(key, output);
		}
		return output;
	}

	// the collector that replaces the command when the agent runs with JNI; null when there is none
	private ArrayList getJniOutput(String name) {
		if (name.equals("vmggetcpu.exe"))
			return GetCPU.getInstance().getGetCPUData();
		if (name.equals("vmgsystemtest.exe"))
			return SystemInfo.getInstance().getSystemInfoData();
		if (name.equals("vmgdiskactivitytest.exe"))
			return DiskActivity.getInstance().getDiskActivityData();
		if (name.equals("vmgdiskactivitytest_dd.exe"))
			return DiskActivity_DD.getInstance().getDiskActivityDDData();
		if (name.equals("vmgpagefiletest.exe"))
			return PageFile.getInstance().getPageFileData();
		if (name.equals("vmgwinmemorytest.exe"))
			return WinMemory.getInstance().getWinMemoryData();
		if (name.equals("vmgoshandletest.exe"))
			return OSHandle.getInstance().getOSHandleData();
		if (name.equals("netstat /s"))
			return NetStats.getInstance().getNetStatsData();
		if (name.equals("eg_diskspace.vbs"))
			return DiskSpace.getInstance().getDiskSpaceData();
		if (name.equals("vmgwinservicetest.vbs"))
			return WindowsServices.getInstance().getWindowsServicesData();
		if (name.equals("vmgicasessiontest.exe"))
			return CitrixICASession.getInstance().getCitrixICASessionData();
		if (name.equals("vmgpcoipsession.exe"))
			return VMwarePCoIP.getInstance().getVMwarePCoIPData();
		if (name.equals("vmgblasttest.exe"))
			return VMwareBlast.getInstance().getVMwareBlastData();
		if (name.equals("remotefxusers.vbs"))
			return RemoteFXUsers.getInstance().getRemoteFxUsersData();
		if (name.equals("vmgctxxcxaframe.vbs"))
			return CitrixFrames.getInstance().getCitrixFramesData();
		if (name.equals("vmgctxprofilemgmt.exe"))
			return CitrixProfileMgmt.getInstance().getCitrixProfileMgmtData();
		if (name.equals("ts_users.exe"))
			return TSUsersInfo.getInstance().getTSUsersData();
		return null;
	}
}
