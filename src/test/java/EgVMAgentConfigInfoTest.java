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
}
