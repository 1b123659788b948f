import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgVMAgentConfigInfoTest {

	@Test
	void missingUseJniKeyKeepsJni(@TempDir File lib) throws Exception {
		File ini = new File(lib, "egvmagent_config.ini");
		FileWriter w = new FileWriter(ini);
		w.write("[VMAGENT_SETTINGS]\nTimeToCheckManagerConnection=\n");
		w.close();
		EgVMAgentConfigInfo.egvmagentConfigFile = ini.getPath();
		EgVMAgentConfigInfo.lastUpdateTime = 0;
		assertTrue(EgVMAgentConfigInfo.isUseJni());
	}

	@Test
	void keyBeforeTheSectionIsSkipped(@TempDir File lib) throws Exception {
		assertEquals(7 * 60 * 1000, timeToCheckFrom(lib, "Version=1\n[VMAGENT_SETTINGS]\nTimeToCheckManagerConnection=7\n"));
	}

	@Test
	void sectionHeaderWithTrailingSpaceIsRead(@TempDir File lib) throws Exception {
		assertEquals(8 * 60 * 1000, timeToCheckFrom(lib, "[VMAGENT_SETTINGS] \nTimeToCheckManagerConnection=8\n"));
	}

	// the manager check interval the agent takes from a settings file holding these lines
	static long timeToCheckFrom(File lib, String lines) throws Exception {
		File ini = new File(lib, "egvmagent_config.ini");
		FileWriter w = new FileWriter(ini);
		w.write(lines);
		w.close();
		EgVMAgentConfigInfo.egvmagentConfigFile = ini.getPath();
		EgVMAgentConfigInfo.lastUpdateTime = 0;
		return EgVMAgentConfigInfo.getTimeToCheckManagerConnection();
	}
}
