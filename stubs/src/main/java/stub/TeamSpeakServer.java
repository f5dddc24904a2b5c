/*
 * Stand-in for a TeamSpeak 3 server's ServerQuery (not TeamSpeak): one virtual server with its clients,
 * server groups and channel move events, listening on 127.0.0.1 only. Arguments: QUERYPORT VSERVERPORT
 * USER PASSWORD. Console: "join NICK IP", "move CLID CHANNEL", "list" and "stop".
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class TeamSpeakServer
{
	
	private static final String OK = "error id=0 msg=ok", RAW = "\\/ |\n\r\t\f\u000b\u0007", CODES = "\\/spnrtfva";
	
	public static class Client
	{
		
		public final int id, databaseId;
		public final String nickname, ip;
		public int channel = 1;
		
		Client(int id, int databaseId, String nickname, String ip)
		{
			this.id = id;
			this.databaseId = databaseId;
			this.nickname = nickname;
			this.ip = ip;
		}
		
		public String toString()
		{
			return "clid=" + id + " cid=" + channel + " client_database_id=" + databaseId + " client_nickname=" + encode(nickname) + " client_type=0 connection_client_ip=" + ip;
		}
	}
	
	public final ServerSocket socket;
	public final Map<Integer, Client> clients = new LinkedHashMap<>();
	public final Map<Integer, Set<Integer>> groups = new HashMap<>();
	public final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> databaseIds = new HashMap<>();
	private final int vserverPort;
	private final String user, password;
	private int lastClientId;
	
	public TeamSpeakServer(int queryPort, int vserverPort, String user, String password) throws IOException
	{
		this.vserverPort = vserverPort;
		this.user = user;
		this.password = password;
		socket = new ServerSocket(queryPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() ->
		{
			try
			{
				while (true)
				{
					Session session = new Session(socket.accept());
					sessions.add(session);
					session.start();
				}
			}
			catch (IOException e)
			{
				// the socket is closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}
	
	public synchronized Client join(String nickname, String ip)
	{
		Client client = new Client(++lastClientId, databaseIds.computeIfAbsent(nickname, name -> databaseIds.size() + 2), nickname, ip);
		clients.put(client.id, client);
		System.out.println("client " + client.id + " (database id " + client.databaseId + ") joined: " + nickname + " " + ip);
		
		return client;
	}
	
	public synchronized void move(int clientId, int channel)
	{
		clients.get(clientId).channel = channel;
		
		for (Session session : sessions)
		{
			if (session.channelEvents)
			{
				session.send("notifyclientmoved ctid=" + channel + " reasonid=0 clid=" + clientId);
			}
		}
	}
	
	static String encode(String text)
	{
		StringBuilder out = new StringBuilder();
		
		for (char c : text.toCharArray())
		{
			int code = RAW.indexOf(c);
			out.append(code < 0 ? String.valueOf(c) : "\\" + CODES.charAt(code));
		}
		
		return out.toString();
	}
	
	static String decode(String text)
	{
		StringBuilder out = new StringBuilder();
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int code = c == '\\' && i + 1 < text.length() ? CODES.indexOf(text.charAt(++i)) : -1;
			out.append(code < 0 ? text.charAt(i) : RAW.charAt(code));
		}
		
		return out.toString();
	}
	
	public class Session extends Thread
	{
		
		private final Socket client;
		private PrintWriter out;
		private boolean loggedIn;
		volatile boolean channelEvents;
		public volatile String nickname;
		public volatile boolean quit;
		
		Session(Socket client)
		{
			this.client = client;
		}
		
		synchronized void send(String line)
		{
			out.print(line + "\n\r");
			out.flush();
		}
		
		public void run()
		{
			try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)))
			{
				out = new PrintWriter(client.getOutputStream(), false, StandardCharsets.UTF_8);
				send("TS3");
				send("Welcome to the TeamSpeak 3 ServerQuery interface (stand-in).");
				
				for (String line; !quit && (line = in.readLine()) != null;)
				{
					if (!line.isBlank())
					{
						send(answer(line.trim()));
					}
				}
			}
			catch (IOException e)
			{
				// the connection is gone
			}
			
			sessions.remove(this);
		}
		
		private String answer(String line)
		{
			String[] words = line.split(" ");
			Map<String, String> params = new HashMap<>();
			
			for (String word : words)
			{
				int equals = word.indexOf('=');
				
				if (equals > 0)
				{
					params.put(word.substring(0, equals), decode(word.substring(equals + 1)));
				}
			}
			
			if (words[0].equals("quit"))
			{
				quit = true;
				System.out.println("query " + nickname + ": quit");
				
				return OK;
			}
			
			if (words[0].equals("login"))
			{
				loggedIn = words.length > 2 && decode(words[1]).equals(user) && decode(words[2]).equals(password);
				
				return loggedIn ? OK : "error id=520 msg=invalid\\sloginname\\sor\\spassword";
			}
			
			if (!loggedIn)
			{
				return "error id=2568 msg=insufficient\\sclient\\spermissions";
			}
			
			synchronized (TeamSpeakServer.this)
			{
				switch (words[0])
				{
					case "use":
						return String.valueOf(vserverPort).equals(params.get("port")) ? OK : "error id=1024 msg=invalid\\sserverID";
					case "clientupdate":
						if (params.containsKey("client_nickname"))
						{
							nickname = params.get("client_nickname");
							System.out.println("query: nickname " + nickname);
						}
						
						return OK;
					case "servernotifyregister":
						channelEvents |= "channel".equals(params.get("event"));
						
						return OK;
					case "clientlist":
						if (!clients.isEmpty())
						{
							send(clients.values().stream().map(Client::toString).collect(Collectors.joining("|")));
						}
						
						return OK;
					case "servergroupaddclient":
					case "servergroupdelclient":
						int group = Integer.parseInt(params.get("sgid")), databaseId = Integer.parseInt(params.get("cldbid"));
						Set<Integer> held = groups.computeIfAbsent(databaseId, id -> new TreeSet<>());
						boolean add = words[0].equals("servergroupaddclient");
						
						if (add ? !held.add(group) : !held.remove(group))
						{
							return add ? "error id=2561 msg=duplicate\\sentry" : "error id=2563 msg=empty\\sresult\\sset";
						}
						
						System.out.println("query " + nickname + ": server group " + group + (add ? " added to" : " removed from") + " database id " + databaseId);
						
						return OK;
					case "clientkick":
						if (!"4".equals(params.get("reasonid")))
						{
							return "error id=1538 msg=invalid\\sparameter";
						}
						
						for (String part : line.split("[ |]"))
						{
							Client kicked = part.startsWith("clid=") ? clients.get(Integer.parseInt(part.substring(5))) : null;
							
							if (part.startsWith("clid=") && kicked == null)
							{
								return "error id=512 msg=invalid\\sclientID";
							}
							
							if (kicked != null)
							{
								kicked.channel = 1;
								System.out.println("query " + nickname + ": kicked " + kicked.nickname + " (client " + kicked.id + ") to channel 1: " + params.get("reasonmsg"));
							}
						}
						
						return OK;
					default:
						return "error id=256 msg=command\\snot\\sfound";
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		TeamSpeakServer server = new TeamSpeakServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("ServerQuery on 127.0.0.1:" + server.socket.getLocalPort());
		Console.run(words ->
		{
			switch (words[0])
			{
				case "join" -> server.join(words[1], words[2]);
				case "move" -> server.move(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				case "list" -> server.clients.values().forEach(client -> System.out.println(client + " groups=" + server.groups.getOrDefault(client.databaseId, Set.of())));
				default -> System.out.println("Unknown console command: " + words[0]);
			}
		});
		System.exit(0);
	}
}
