import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Terminal sessions through CustomWtsapi32 and the Windows stand-in's `session` lines. */
class ClientUserDetailsTest {

	@Test
	void activeAndDisconnectedSessions() throws Exception {
		Files.write(Paths.get(System.getenv("EG_WINDOWS_MACHINE")), Arrays.asList(
				"session 1|Active|RDP-Tcp#0|ann|DOM|127.0.0.1|2",
				"session 2|Disconnected|RDP-Tcp#1|bob|DOM|127.0.0.2|2"));
		ClientUserDetails details = new ClientUserDetails();
		assertEquals(Arrays.asList("ProtocolType=rdp#*#DomainName=DOM#*#UserName=ann#*#IpAddress=127.0.0.1#*#ann"),
				details.getTSUsersInfo());
		assertEquals(Arrays.asList("1;RDP-Tcp#0;DOM\\ann", "2;-;DOM\\bob"), details.getTSClientUserNames());
	}

	@Test
	void sessionWithoutClientInfoGetsNoAddressOfTheSessionBefore() throws Exception {
		Files.write(Paths.get(System.getenv("EG_WINDOWS_MACHINE")), Arrays.asList(
				"session 1|Active|RDP-Tcp#0|ann|DOM|127.0.0.1|2",
				"session 5|Active|RDP-Tcp#2"));
		List users = new ClientUserDetails().getTSUsersInfo();
		assertEquals(2, users.size());
		assertTrue(((String) users.get(1)).contains("#*#IpAddress=0.0.0.0#*#"), users.toString());
	}
}
