/*
 * Stand-in for the eG agent, the server that polls a VM agent running in pull mode.
 * "poll <host> <port> <command>" connects to the VM agent's port, sends the command as the eG agent does
 * (one String on an ObjectOutputStream), reads the reply [stdout lines, stderr lines] and prints the first
 * list to stdout and the second to stderr. Exit status 0 when a reply came, 1 when none did.
 */
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class EgAgentStandIn {

	public static void main(String[] args) {
		if (args.length != 4 || !args[0].equals("poll")) {
			System.err.println("usage: EgAgentStandIn poll <host> <port> <command>");
			System.exit(2);
		}
		try {
			Socket socket = new Socket(args[1], Integer.parseInt(args[2]));
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(args[3]);
			out.flush();
			ArrayList reply = (ArrayList) new ObjectInputStream(socket.getInputStream()).readObject();
			socket.close();
			for (int i = 0; i < reply.size(); i++) {
				print((ArrayList) reply.get(i), i == 0 ? System.out : System.err);
			}
		} catch (Exception e) {
			System.err.println("no reply: " + e);
			System.exit(1);
		}
	}

	private static void print(ArrayList lines, java.io.PrintStream ps) {
		for (int i = 0; i < lines.size(); i++) {
			ps.println(lines.get(i));
		}
	}
}
