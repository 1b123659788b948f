package com.eg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/*
 * The manager settings file (lib/eg_managersetup.ini, lib/eg_manager.ini) as SetManagerDetails writes it.
 * Load gives the proxy settings under the names the readers use, the password in clear;
 * store writes them back under the file's names.
 */
public class EgManagerObject {

	// { name in the file, name the readers use }
	private static String[][] names = {
		{ "ProxySet", "IsProxySet" },
		{ "proxyHost", "ProxyHost" },
		{ "proxyPort", "ProxyPort" },
		{ "proxyUserName", "ProxyUser" },
		{ "proxyPassword", "ProxyPassword" },
	};

	public static Properties loadEgManagerIniFile(String fileName) {
		Properties props = new Properties();
		File f = new File(fileName);
		if (!f.exists()) {
			return props;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
		rename(props, 0, 1);
		String pwd = props.getProperty("ProxyPassword");
		if (pwd != null) {
			pwd = EgCrypt.decrypt(pwd);
			props.setProperty("ProxyPassword", pwd);
		}
		if (isSet(props.getProperty("ProxyUser")) && isSet(pwd)) {
			props.setProperty("IsAuthenticationRequired", "true");
		}
		return props;
	}

	public static void storeEgManagerIniFile(Properties props, String fileName) {
		Properties fileProps = new Properties();
		fileProps.putAll(props);
		fileProps.remove("IsAuthenticationRequired");
		rename(fileProps, 1, 0);
		String pwd = fileProps.getProperty("proxyPassword");
		if (pwd != null) {
			fileProps.setProperty("proxyPassword", EgCrypt.encrypt(pwd));
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			fileProps.store(out, "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}

	// renames src over dest, replacing dest (log rotation)
	public static boolean fileRename(String src, String dest) {
		File d = new File(dest);
		d.delete();
		return new File(src).renameTo(d);
	}

	private static void rename(Properties props, int from, int to) {
		for (int i = 0; i < names.length; i++) {
			String value = (String) props.remove(names[i][from]);
			if (value != null) {
				props.setProperty(names[i][to], value);
			}
		}
	}

	private static boolean isSet(String s) {
		return s != null && s.trim().length() > 0 && !s.equalsIgnoreCase("null") && !s.equalsIgnoreCase("none");
	}
}
