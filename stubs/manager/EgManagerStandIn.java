/*
 * Stand-in for the eG manager, a server this project does not have. It answers the three servlets the
 * VM agent posts to under the url SetManagerDetails writes (http://<ip>:<port>/final/servlet):
 *  com.eg.download               lines Ip=..., File=<path>, <digest>: answers the line File=<path>, then the
 *                                content of <folder><path>; 404 when there is no such file.
 *  com.eg.vCloudDiscoveryServlet the serialized IP list and nick name of the VM, looked up in the table file,
 *                                lines "<VM IP or nick name> <remote agent IP> <host name> <port> <component> <VM name>":
 *                                answers the RemoteAgentIP:, RemoteAgentHostName:, RemoteAgentPort:, ComponnetName:,
 *                                VMName: strings serialized, or nothing when the VM is not in the table.
 *  com.eg.VMUpgradeServlet       lines <manager version>, <last upgrade id>[:...]: answers the package of the
 *                                lowest id above it, <folder>/upgrade/<id>/<name>.zip, as <name>.zip$<id>$<bytes>,
 *                                or RC02 when there is none.
 * With a key store and its password it serves https (url https://<ip>:<port>/final/servlet) instead.
 * Usage: java -cp target/egvmagentmon.jar:target/egstubs.jar EgManagerStandIn <port> <folder> <table> [<key store> <password>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EgManagerStandIn implements HttpHandler
{
	private File folder;
	private File table;

	public EgManagerStandIn(File folder, File table)
	{
		this.folder = folder;
		this.table = table;
	}

	public static void main(String[] args) throws Exception
	{
		InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length >= 5)
		{
			char[] password = args[4].toCharArray();
			KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream in = new FileInputStream(args[3]);
			keys.load(in, password);
			in.close();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		else
			server = HttpServer.create(address, 0);
		server.createContext("/", new EgManagerStandIn(new File(args[1]), new File(args[2])));
		server.start();
		System.out.println("eG manager stand-in listening on port " + args[0] + (args.length >= 5 ? " (https)" : ""));
	}

	public void handle(HttpExchange ex)
	{
		String path = ex.getRequestURI().getPath();
		byte[] answer = null;
		try
		{
			if (path.endsWith("/com.eg.download"))
				answer = download(lines(ex));
			else if (path.endsWith("/com.eg.vCloudDiscoveryServlet"))
				answer = discover(new ObjectInputStream(ex.getRequestBody()));
			else if (path.endsWith("/com.eg.VMUpgradeServlet"))
				answer = upgrade(lines(ex));
			ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
			if (answer != null && answer.length > 0)
			{
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(path + ": " + e);
		}
		ex.close();
	}

	private ArrayList lines(HttpExchange ex) throws Exception
	{
		ArrayList lines = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
			lines.add(line);
		return lines;
	}

	private byte[] download(ArrayList lines) throws Exception
	{
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.get(i);
			if (!line.startsWith("File="))
				continue;
			File f = new File(folder, line.substring(5));
			System.out.println("download " + f + (f.isFile() ? "" : ": no such file"));
			if (!f.isFile())
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((line + "\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(f.toPath()));
			return out.toByteArray();
		}
		return null;
	}

	private byte[] discover(ObjectInputStream in) throws Exception
	{
		ArrayList ips = (ArrayList) in.readObject();
		String nick = (String) in.readObject();
		BufferedReader rows = new BufferedReader(new FileReader(table));
		String row;
		String[] f = null;
		while ((row = rows.readLine()) != null)
		{
			f = row.trim().split("\\s+");
			if (f.length >= 6 && !f[0].startsWith("#") && (f[0].equalsIgnoreCase(nick) || ips != null && ips.contains(f[0])))
				break;
			f = null;
		}
		rows.close();
		System.out.println("discovery for IPs " + ips + ", nick name " + nick + ": " + (f == null ? "unknown VM" : "remote agent " + f[1] + ":" + f[3]));
		if (f == null)
			return new byte[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject("RemoteAgentIP:" + f[1]);
		out.writeObject("RemoteAgentHostName:" + f[2]);
		out.writeObject("RemoteAgentPort:" + f[3]);
		out.writeObject("ComponnetName:" + f[4]);
		out.writeObject("VMName:" + f[5]);
		out.close();
		return bytes.toByteArray();
	}

	private byte[] upgrade(ArrayList lines) throws Exception
	{
		String last = lines.size() > 1 ? ((String) lines.get(1)).split(":")[0].trim() : "0";
		long lastId = last.matches("\\d+") ? Long.parseLong(last) : 0;
		File next = null;
		long nextId = 0;
		File[] ids = new File(folder, "upgrade").listFiles();
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			File[] zips = ids[i].listFiles();
			if (!ids[i].getName().matches("\\d+") || zips == null)
				continue;
			long id = Long.parseLong(ids[i].getName());
			for (int j = 0; j < zips.length; j++)
				if (id > lastId && (next == null || id < nextId) && zips[j].getName().endsWith(".zip"))
				{
					next = zips[j];
					nextId = id;
				}
		}
		System.out.println("upgrade after id " + lastId + ": " + (next == null ? "RC02" : next.toString()));
		if (next == null)
			return "RC02".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((next.getName() + "$" + nextId + "$").getBytes("UTF-8"));
		out.write(Files.readAllBytes(next.toPath()));
		return out.toByteArray();
	}
}
