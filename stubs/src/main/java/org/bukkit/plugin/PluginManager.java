/*
 * Stand-in for the Bukkit API (not the real one): only the members that MTS3V calls.
 */
package org.bukkit.plugin;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
	
	public void disablePlugin(JavaPlugin plugin)
	{
		if (plugin.enabled)
		{
			plugin.enabled = false;
			
			try
			{
				plugin.onDisable();
			}
			catch (Throwable t)
			{
				Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getClass().getName(), t);
			}
		}
	}
}
