/*
 * Stand-in for the Bukkit API (not the real one): only the members that MTS3V calls.
 */
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;

public final class Bukkit
{
	
	static final Server server = new Server();
	private static final PluginManager pluginManager = new PluginManager();
	
	public static Logger getLogger()
	{
		return Logger.getLogger("Minecraft");
	}
	
	public static PluginManager getPluginManager()
	{
		return pluginManager;
	}
	
	public static Server getServer()
	{
		return server;
	}
}
