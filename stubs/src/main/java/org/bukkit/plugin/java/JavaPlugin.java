/*
 * Stand-in for the Bukkit API (not the real one): only the members that MTS3V calls, and the
 * state that the stand-in server keeps for a plugin.
 */
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin
{
	
	public final Map<String, PluginCommand> commands = new HashMap<>();
	public boolean enabled;
	
	public void onEnable() {}
	
	public void onDisable() {}
	
	public PluginCommand getCommand(String name)
	{
		return commands.get(name);
	}
}
