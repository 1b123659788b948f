import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.jna.platform.win32.COM.WbemcliUtil;

/** WMI queries through the Windows stand-in's `wmi` rows. */
class WmiQueryHandlerTest {
	/**
	 * The constant names are the property names read from each row.
	 */
	enum Citrix_Sessions { SessionKey, SessionID, IsHDXProtocolUDP }

	WbemcliUtil.WmiQuery<Citrix_Sessions> query = new WbemcliUtil.WmiQuery<Citrix_Sessions>("Citrix_Sessions", Citrix_Sessions.class);

	@Test
	void rowsWithStringIntAndBoolean() throws Exception {
		// The rows go to the file named by EG_WINDOWS_MACHINE. The Citrix_Other row is of another
		// class, so only two results are expected.
		Files.write(Paths.get(System.getenv("EG_WINDOWS_MACHINE")), Arrays.asList(
				"wmi Root\\Citrix\\HDX|Citrix_Sessions|SessionKey=str:{a1}|SessionID=int:2|IsHDXProtocolUDP=bool:true",
				"wmi Root\\Citrix\\HDX|Citrix_Sessions|SessionKey=str:{b2}|IsHDXProtocolUDP=bool:false",
				"wmi Root\\Citrix\\HDX|Citrix_Other|SessionKey=str:{c3}"));
		WbemcliUtil.WmiResult<Citrix_Sessions> r = new WmiQueryHandler().queryWMI("Root\\Citrix\\HDX", query);
		assertEquals(2, r.getResultCount());
		assertEquals("{a1}", WmiQueryHandler.getString(r, Citrix_Sessions.SessionKey, 0));
		assertEquals(2, WmiQueryHandler.getInt(r, Citrix_Sessions.SessionID, 0));
		assertTrue(WmiQueryHandler.getBoolean(r, Citrix_Sessions.IsHDXProtocolUDP, 0));
		assertEquals("{b2}", WmiQueryHandler.getString(r, Citrix_Sessions.SessionKey, 1));
		assertEquals(0, WmiQueryHandler.getInt(r, Citrix_Sessions.SessionID, 1)); // null value
		assertFalse(WmiQueryHandler.getBoolean(r, Citrix_Sessions.IsHDXProtocolUDP, 1));
		// A namespace with no rows gives null, not an empty result.
		assertNull(new WmiQueryHandler().queryWMI("Root\\NoSuchNamespace", query));
	}
}
