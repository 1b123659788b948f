import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgInsideViewWorkerTest {

	@Test
	void answersFromCachedOutputAndRegistersTheCommand(@TempDir File home) throws Exception {
		new EgInsideViewHelper(home.getPath());
		String key = home.getPath() + "/bin/cached.exe -x";
		ArrayList cached = new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("cached line")), new ArrayList()));
		EgInsideViewHelper.outputs.put(key, cached);

		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		EgInsideViewWorker worker = new EgInsideViewWorker(home.getPath(), server.accept());
		ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
		out.writeObject("cached.exe -x");
		out.flush();
		Object reply = new ObjectInputStream(client.getInputStream()).readObject();
		worker.join(5000);
		server.close();

		assertEquals(cached, reply);
		assertTrue(worker.done);
		assertEquals("cached.exe -x", worker.cmd);
		assertTrue(EgInsideViewHelper.commands.get(key) instanceof Long);
	}
}
