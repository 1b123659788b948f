package com.egurkha.util;

import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EgUtilities {

	private static EgUtilities egUtilities = new EgUtilities();

	public static EgUtilities createInstance() {
		return egUtilities;
	}

	public static EgUtilities createInstance(boolean b) {
		return egUtilities;
	}

	/*
	 * Runs the command and waits for it. Returns [stdout lines, stderr lines];
	 * a command that cannot be started gives [[], [its error]], as cmd would.
	 */
	public ArrayList getExecOutputLines(String cmd) {
		Process p = null;
		try {
			if (EgInstallInfo.isWindows) {
				p = Runtime.getRuntime().exec("cmd /c " + cmd);
			} else {
				p = Runtime.getRuntime().exec(splitArgs(cmd));
			}
		} catch (Exception e) {
			ArrayList errList = new ArrayList();
			errList.add(e.getMessage());
			ArrayList output = new ArrayList();
			output.add(new ArrayList());
			output.add(errList);
			return output;
		}
		try {
			p.getOutputStream().close();
		} catch (Exception e) {
		}
		final ArrayList errList = new ArrayList();
		final InputStream err = p.getErrorStream();
		Thread errThread = new Thread() {
			public void run() {
				readLines(err, errList);
			}
		};
		errThread.start();
		ArrayList outList = new ArrayList();
		readLines(p.getInputStream(), outList);
		try {
			errThread.join();
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ArrayList output = new ArrayList();
		output.add(outList);
		output.add(errList);
		return output;
	}

	private static void readLines(InputStream in, ArrayList lines) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			br.close();
		} catch (Exception e) {
		}
	}

	// splits a command line at blanks as a shell would, keeping "quoted parts" together
	private static String[] splitArgs(String cmd) {
		ArrayList args = new ArrayList();
		StringBuffer arg = new StringBuffer();
		boolean inArg = false, quoted = false;
		for (int i = 0; i < cmd.length(); i++) {
			char c = cmd.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArg) {
					args.add(arg.toString());
				}
				arg = new StringBuffer();
				inArg = false;
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		if (inArg) {
			args.add(arg.toString());
		}
		return (String[]) args.toArray(new String[args.size()]);
	}
}
