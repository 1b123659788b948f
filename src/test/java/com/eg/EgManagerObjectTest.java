package com.eg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgManagerObjectTest {

	@Test
	void loadsWhatSetManagerDetailsWritesAndStoresItBack(@TempDir File dir) throws Exception {
		// the keys and values SetManagerDetails.updateManagerDetails writes
		Properties written = new Properties();
		written.setProperty("ManagerIP", "localhost");
		written.setProperty("ManagerPort", "7077");
		written.setProperty("isSSL", "true");
		written.setProperty("HighSecurity", "false");
		written.setProperty("ProxySet", "true");
		written.setProperty("proxyHost", "proxy.local");
		written.setProperty("proxyPort", "3128");
		written.setProperty("proxyUserName", "puser");
		// The '=' and the space check that Properties escaping survives, and that loading decrypts
		// the password.
		written.setProperty("proxyPassword", EgCrypt.encrypt("p=w d"));
		written.setProperty("url", "https://localhost:7077/final/servlet");
		String ini = new File(dir, "eg_managersetup.ini").getPath();
		FileOutputStream out = new FileOutputStream(ini);
		written.store(out, "");
		out.close();

		// Loading renames keys, for example ProxySet to IsProxySet and proxyUserName to ProxyUser.
		// It also adds IsAuthenticationRequired, which the file does not have.
		Properties p = EgManagerObject.loadEgManagerIniFile(ini);
		assertEquals("https://localhost:7077/final/servlet", p.getProperty("url"));
		assertEquals("true", p.getProperty("isSSL"));
		assertEquals("false", p.getProperty("HighSecurity"));
		assertEquals("true", p.getProperty("IsProxySet"));
		assertEquals("proxy.local", p.getProperty("ProxyHost"));
		assertEquals("3128", p.getProperty("ProxyPort"));
		assertEquals("puser", p.getProperty("ProxyUser"));
		assertEquals("p=w d", p.getProperty("ProxyPassword"));
		assertEquals("true", p.getProperty("IsAuthenticationRequired"));

		// A key outside the written set must survive too. The reload must equal p exactly, so
		// storing must write what loading maps back to the same names.
		p.put("UpgradeThreadStarted", "true");
		EgManagerObject.storeEgManagerIniFile(p, ini);
		assertEquals(p, EgManagerObject.loadEgManagerIniFile(ini));
	}

	@Test
	void missingFileGivesEmptyProperties(@TempDir File dir) {
		// A missing file gives empty Properties, not an exception.
		assertTrue(EgManagerObject.loadEgManagerIniFile(new File(dir, "none.ini").getPath()).isEmpty());
	}
}
