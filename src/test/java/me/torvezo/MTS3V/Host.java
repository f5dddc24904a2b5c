/*
 * Starts the stub Bukkit server or BungeeCord proxy as its own JVM in a test folder, with the
 * built MTS3V.jar and an optional written config, then drives it through console lines. A reader
 * thread copies each output line into output, kept whole for assertions and failure messages, and
 * into a queue that await consumes in order. The static ServerQuery stub and the MariaDB helpers
 * are shared across all test classes.
 */
package me.torvezo.MTS3V;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.Yaml;

import stub.TeamSpeakServer;

/** A stand-in host run with the packaged plugin jar in a server folder, and what the tests share: MariaDB and the ServerQuery stand-in. */
class Host
{
	
	static final TeamSpeakServer TS;
	
	static
	{
		try
		{
			TS = new TeamSpeakServer(0, 9302, "serveradmin", "MyPasswordIsSafe");
		}
		catch (IOException e)
		{
			// A static initializer cannot throw IOException, so it is wrapped; Host then fails to
			// initialize and every test using it errors.
			throw new IllegalStateException(e);
		}
	}
	
	final List<String> output = new CopyOnWriteArrayList<>();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final Process process;
	private final PrintWriter console;
	private final Thread reader;
	
	Host(String mainClass, Path dir, String configFile, Map<String, Object> config) throws IOException
	{
		Path plugins = Files.createDirectories(dir.resolve("plugins/MTS3V")).getParent();
		Files.copy(Path.of("target/MTS3V.jar"), plugins.resolve("MTS3V.jar"));
		
		if (config != null)
		{
			Files.writeString(plugins.resolve("MTS3V/" + configFile), new Yaml().dump(config));
		}
		
		// The classpath is absolute because the process runs in dir, and merged stderr puts stack
		// traces into output too.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", Path.of("stubs/target/lib").toAbsolutePath() + "/*", mainClass).directory(dir.toFile()).redirectErrorStream(true).start();
		console = new PrintWriter(process.getOutputStream(), true);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		reader = new Thread(() -> out.lines().forEach(line ->
		{
			output.add(line);
			lines.add(line);
		}));
		reader.start();
	}
	
	void send(String line)
	{
		console.println(line);
	}
	
	String await(String text) throws InterruptedException
	{
		// Each line read is removed from the queue, so a later await never sees lines an earlier
		// one passed over; the 30 seconds apply to each line, not to the whole wait.
		for (String line; (line = lines.poll(30, TimeUnit.SECONDS)) != null;)
		{
			if (line.contains(text))
			{
				return line;
			}
		}
		
		throw new AssertionError("no line with \"" + text + "\" in " + output);
	}
	
	List<String> stop() throws InterruptedException
	{
		send("stop");
		// Bounded waits keep a hung host from stalling the build, and joining the reader lets the
		// last lines reach output before it is returned.
		process.waitFor(30, TimeUnit.SECONDS);
		reader.join(5000);
		
		return output;
	}
	
	static Map<String, Object> bundledConfig() throws IOException
	{
		return new Yaml().load(Files.readString(Path.of("src/main/resources/config_bungee.yml")));
	}
	
	/** The bundled config_bungee.yml, pointed at MariaDB's test database and the ServerQuery stand-in, with the support alert on for channel 7. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> config() throws IOException
	{
		Map<String, Object> config = bundledConfig();
		((Map<String, Object>) config.get("mysql")).putAll(Map.of("host", "localhost", "database", "mts3v_test", "user", "mts3v", "password", "mts3v"));
		config.put("ts3host", "localhost");
		config.put("queryport", TS.socket.getLocalPort());
		config.put("support", Map.of("enabled", true, "channelID", 7));
		
		return config;
	}
	
	/**
	 * The socket is closed on return, so the port very likely has no listener and connections to
	 * it fail.
	 */
	static int closedPort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	/** The database id stored for the player (by its offline-mode UUID), or null when none is. */
	static String link(String player) throws SQLException
	{
		// The same offline-mode UUID that both stub hosts give a joining player, built from the
		// bytes of OfflinePlayer: followed by the name.
		return sql("SELECT databaseid FROM verify WHERE uuid = ?", UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString());
	}
	
	/** The first column of the first row of a query, or null when there is none. */
	static String sql(String query, Object... values) throws SQLException
	{
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/mts3v_test", "mts3v", "mts3v"); PreparedStatement statement = db.prepareStatement(query))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			
			// Statements without a result set, such as DROP TABLE, make execute return false and
			// give null.
			if (!statement.execute())
			{
				return null;
			}
			
			ResultSet rs = statement.getResultSet();
			
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
