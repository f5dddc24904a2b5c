/*
 * Stand-in for a BungeeCord proxy (not the real one), over the real bungeecord-api and its PluginManager.
 * Run in a server folder, it loads the jars in plugins/ by their bungee.yml, enables them, then reads the
 * console: "join NAME IP SERVER [PERMISSION...]", "NAME /COMMAND [ARGS...]" and "stop". Messages to a
 * player are printed as "[NAME] text". Members that nothing here calls refuse.
 */
package stub;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer
{
	
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final ProxyConfig config = fake(ProxyConfig.class, Map.of("isLogCommands", false));
	
	/** An object of an API interface that answers the named methods with the given values and prints what is sent to it. */
	private static <T> T fake(Class<T> type, Map<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
		{
			if (method.getName().equals("sendMessage"))
			{
				// Only the first argument is printed, through its toString, so text sent as
				// components does not print as chat text, unlike BungeeCord, which renders it for
				// the client.
				System.out.println("[" + answers.get("getName") + "] " + args[0]);
				
				return null;
			}
			
			if (method.getName().equals("hasPermission"))
			{
				return ((List<?>) answers.get("hasPermission")).contains(args[0]);
			}
			
			if (!answers.containsKey(method.getName()))
			{
				throw refused();
			}
			
			return answers.get(method.getName());
		}));
	}
	
	private static UnsupportedOperationException refused()
	{
		return new UnsupportedOperationException("not in the stand-in proxy");
	}
	
	private void console(String[] words) throws Exception
	{
		ProxiedPlayer player = players.get(words[0]);
		
		if (words[0].equals("join") && words.length > 3)
		{
			ServerInfo server = servers.computeIfAbsent(words[3], name -> fake(ServerInfo.class, Map.of("getName", name, "getPlayers", new ArrayList<ProxiedPlayer>())));
			Map<String, Object> answers = new HashMap<>();
			answers.put("getName", words[1]);
			answers.put("getUniqueId", UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
			answers.put("getAddress", new InetSocketAddress(InetAddress.getByName(words[2]), 25565));
			answers.put("getServer", fake(Server.class, Map.of("getInfo", server)));
			answers.put("hasPermission", Arrays.asList(words).subList(4, words.length));
			players.put(words[1], fake(ProxiedPlayer.class, answers));
			server.getPlayers().add(players.get(words[1]));
		}
		else if (player != null && words.length > 1 && words[1].startsWith("/"))
		{
			if (!pluginManager.dispatchCommand(player, String.join(" ", words).substring(words[0].length() + 2)))
			{
				// BungeeCord passes a command that no plugin takes on to the player's server
				// instead of printing this line.
				System.out.println("Unknown command: " + words[1]);
			}
		}
		else
		{
			System.out.println("Unknown console command: " + words[0]);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		BungeeProxy proxy = new BungeeProxy();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		System.out.println("Done");
		Console.run(proxy::console);
		
		for (Plugin plugin : proxy.pluginManager.getPlugins())
		{
			try
			{
				plugin.onDisable();
			}
			catch (Throwable t)
			{
				proxy.logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
			}
		}
		
		System.exit(0);
	}
	
	public Logger getLogger() { return logger; }
	public PluginManager getPluginManager() { return pluginManager; }
	public File getPluginsFolder() { return new File("plugins"); }
	public Map<String, ServerInfo> getServers() { return servers; }
	public ServerInfo getServerInfo(String name) { return servers.get(name); }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	public int getOnlineCount() { return players.size(); }
	public Collection<String> getDisabledCommands() { return List.of(); }
	public ProxyConfig getConfig() { return config; }
	/**
	 * Returns the key and ignores args, where BungeeCord looks up the translated message and
	 * formats the arguments into it.
	 */
	public String getTranslation(String name, Object... args) { return name; }
	public String getName() { return "stand-in proxy"; }
	public String getVersion() { throw refused(); }
	public ProxiedPlayer getPlayer(UUID uuid) { throw refused(); }
	public ConfigurationAdapter getConfigurationAdapter() { throw refused(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw refused(); }
	public ReconnectHandler getReconnectHandler() { throw refused(); }
	public void setReconnectHandler(ReconnectHandler handler) { throw refused(); }
	/**
	 * stop refuses here, unlike BungeeCord, where it shuts the proxy down; this stub only ends
	 * when its console reads stop.
	 */
	public void stop() { throw refused(); }
	public void stop(String reason) { throw refused(); }
	public void registerChannel(String channel) { throw refused(); }
	public void unregisterChannel(String channel) { throw refused(); }
	public Collection<String> getChannels() { throw refused(); }
	public String getGameVersion() { throw refused(); }
	public int getProtocolVersion() { throw refused(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw refused(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw refused(); }
	public CommandSender getConsole() { throw refused(); }
	public TaskScheduler getScheduler() { throw refused(); }
	/**
	 * Broadcasting refuses here, where BungeeCord sends the message to every player.
	 */
	public void broadcast(String message) { throw refused(); }
	public void broadcast(BaseComponent... message) { throw refused(); }
	public void broadcast(BaseComponent message) { throw refused(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw refused(); }
	public Title createTitle() { throw refused(); }
	public Unsafe unsafe() { throw refused(); }
}
