/*
 * Stand-in for the remote eG agent, a server this project does not have, that VM agents in push mode
 * send their command outputs to. `receive <port> <component>` accepts pushes on the port: each is the header
 * EgCrypt.oldencrypt("eGVmAgent:<component>^#~<VM name>"), the VM info string and the Hashtable of outputs.
 * It checks the header against the one it expects for its component and the VM the info names, prints the
 * info and each key with its output, answers with one String, and keeps listening.
 * Usage: java -cp target/egvmagentmon.jar:target/egstubs.jar RemoteAgentStandIn receive <port> <component>
 */
import com.eg.EgCrypt;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class RemoteAgentStandIn
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3 || !args[0].equals("receive"))
		{
			System.out.println("Usage: RemoteAgentStandIn receive <port> <component>");
			return;
		}
		String component = args[2];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
		System.out.println("remote agent stand-in for " + component + " listening on port " + args[1]);
		while (true)
		{
			Socket client = server.accept();
			try
			{
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(client.getInputStream()));
				String header = (String) in.readObject();
				String info = (String) in.readObject();
				Hashtable outputs = (Hashtable) in.readObject();
				String vm = info.substring(info.indexOf("Machine Name:") + 13, info.indexOf("~!~"));
				String reply = "received " + outputs.size() + " outputs of " + vm;
				if (!header.equals(EgCrypt.oldencrypt("eGVmAgent:" + component + "^#~" + vm)))
					reply = "rejected: the header is not one for " + component + " and " + vm;
				else
				{
					System.out.println(new Date() + " push from " + client.getInetAddress().getHostAddress() + ": " + info);
					for (Iterator keys = new TreeSet(outputs.keySet()).iterator(); keys.hasNext();)
					{
						Object key = keys.next();
						Object value = outputs.get(key);
						System.out.println("  [" + key + "]");
						// a command's output is [stdout lines, stderr lines]
						if (value instanceof List && ((List) value).size() > 0 && ((List) value).get(0) instanceof List)
							value = ((List) value).get(0);
						for (Iterator lines = value instanceof List ? ((List) value).iterator() : null; lines != null && lines.hasNext();)
							System.out.println("    " + lines.next());
					}
				}
				System.out.println(reply);
				ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
				out.writeObject(reply);
				out.flush();
			}
			catch (Exception e)
			{
				System.out.println("bad push: " + e);
			}
			client.close();
		}
	}
}
