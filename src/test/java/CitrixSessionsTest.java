import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Citrix sessions: the HDX WMI rows, collected again when the terminal sessions change. */
class CitrixSessionsTest {

	@Test
	void firstCallWithoutSessionsCollectsTheClients() throws Exception {
		Files.write(Paths.get(System.getenv("EG_WINDOWS_MACHINE")), Arrays.asList(
				"wmi Root\\Citrix\\HDX|Citrix_Client_Enum|Address=str:127.0.0.1|Name=str:ANN-PC|Version=str:23.9|HardwareID=str:5A1F|ProductID=int:1|SessionID=int:3"));
		ArrayList result = CitrixSessions.getInstance().getCitrixSessionsData();
		assertEquals(Arrays.asList(Arrays.asList("Session Info", "------------", "3;127.0.0.1;ANN-PC;23.9;5A1F;Windows;-;-;-;-",
				"Display Mode", "------------"), new ArrayList()), result);
	}
}
