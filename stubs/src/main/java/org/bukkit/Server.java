/*
 * Stand-in for a Bukkit/Spigot server (not the real one). Run in a server folder, it loads each jar
 * in plugins/ by its plugin.yml, enables it, then reads the console: "join NAME IP [PERMISSION...]",
 * "NAME /COMMAND [ARGS...]" and "stop". Messages to a player are printed as "[NAME] text".
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import stub.Console;

public class Server
{
	
	record OnlinePlayer(String name, UUID getUniqueId, InetSocketAddress getAddress, Set<String> permissions) implements Player
	{
		
		public void sendMessage(String message)
		{
			System.out.println("[" + name + "] " + message);
		}
	}
	
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, OnlinePlayer> players = new HashMap<>();
	
	public int broadcast(String message, String permission)
	{
		int count = 0;
		
		for (OnlinePlayer player : players.values())
		{
			if (player.permissions().contains(permission))
			{
				player.sendMessage(message);
				count++;
			}
		}
		
		return count;
	}
	
	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
		Map<String, Object> description;
		
		try (InputStream in = loader.findResource("plugin.yml").openStream())
		{
			description = new Yaml().load(in);
		}
		
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		
		for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet())
		{
			plugin.commands.put(command, new PluginCommand());
		}
		
		plugins.add(plugin);
		plugin.enabled = true;
		
		try
		{
			plugin.onEnable();
		}
		catch (Throwable t)
		{
			Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + jar.getName(), t);
			Bukkit.getPluginManager().disablePlugin(plugin);
		}
	}
	
	private void console(String[] words) throws Exception
	{
		OnlinePlayer player = players.get(words[0]);
		
		if (words[0].equals("join") && words.length > 2)
		{
			UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
			Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
			players.put(words[1], new OnlinePlayer(words[1], uuid, new InetSocketAddress(InetAddress.getByName(words[2]), 25565), permissions));
		}
		else if (player != null && words.length > 1 && words[1].startsWith("/"))
		{
			String label = words[1].substring(1);
			
			for (JavaPlugin plugin : plugins)
			{
				PluginCommand command = plugin.getCommand(label);
				
				if (plugin.enabled && command != null)
				{
					// The boolean result is ignored and no plugin.yml permission is tested, unlike
					// Bukkit, which checks the command's permission first and prints its usage
					// when onCommand returns false; with no executor set this throws, where Bukkit
					// falls back to the plugin's own onCommand.
					command.executor.onCommand(player, command, label, Arrays.copyOfRange(words, 2, words.length));
					
					return;
				}
			}
			
			// Bukkit answers an unknown command with its own help hint, not with this line.
			System.out.println("Unknown command: /" + label);
		}
		else
		{
			System.out.println("Unknown console command: " + words[0]);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar")))
		{
			Bukkit.server.load(jar);
		}
		
		System.out.println("Done");
		Console.run(Bukkit.server::console);
		
		for (JavaPlugin plugin : Bukkit.server.plugins)
		{
			Bukkit.getPluginManager().disablePlugin(plugin);
		}
		
		System.exit(0);
	}
}
