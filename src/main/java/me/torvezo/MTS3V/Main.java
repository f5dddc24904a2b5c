/*
 * Links a Minecraft player to a TeamSpeak 3 client through the /verify command, matching them by
 * IP address. A match adds that client to a configured server group and stores the player UUID and
 * client database id in a MySQL table, and "/verify remove" reverses both steps. onEnable writes
 * any missing config defaults, connects MySQL, registers the command, then logs in to the
 * TeamSpeak query and attaches a listener. That listener announces to permission holders when a
 * client enters a configured support channel. The static cfg, sql and api fields are shared by the
 * command executor and the listener, and onDisable closes whichever connections were opened.
 */
package me.torvezo.MTS3V;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.event.ChannelCreateEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDeletedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDescriptionEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelPasswordChangedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientJoinEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientLeaveEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.PrivilegeKeyUsedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ServerEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;
import com.github.theholywaffle.teamspeak3.api.exception.TS3ConnectionFailedException;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin
{
	
	/**
	 * The path is relative to the server's working directory and is loaded when the class
	 * initializes, so cfg exists before onEnable runs; a missing file yields an empty
	 * configuration that onEnable then fills with defaults.
	 */
	public static File f = new File("plugins/MTS3V", "config.yml");
	public static FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
	
	public static TS3Config config;
	public static TS3Query query;
	public static TS3Api api;
	
	public static MySQL sql;
	
	public class CommandVerify implements CommandExecutor
	{
		
		public boolean onCommand(CommandSender sender, Command command, String label, String[] args) 
		{
		    if (sender instanceof Player) 
		     {
		    	Player player = (Player)sender;
		    	
		    	// With no argument the player is verified; with "remove" the link is undone; any
		    	// other argument and any non-player sender get no reply, and the method always
		    	// returns true, so Bukkit never prints a usage message.
		    	if (args.length < 1) 
		        {
		    		// count(*) always returns exactly one row, so the single rs.next() below lands
		    		// on it.
		    		ResultSet rs = sql.doQuery("SELECT count(*) as rowcount FROM verify WHERE uuid='" + player.getUniqueId() + "';");
		    		
		    		// A null result is treated as a failed query, and the command ends without a
		    		// message to the player.
		    		if (rs == null) 
		    		{
		    			return true;
		    		}
		    		
		    		// Try-with-resources on an existing variable closes the result set on both the
		    		// success and the SQLException path.
		    		try (rs)
		    		{
		    			rs.next();
						int rowcount = rs.getInt("rowcount");
						
						// uuid is the table's primary key, so the count is only ever 0 or 1.
						if (rowcount == 0) 
						{
							verifyUser(player);
						} 
						else 
						{
							player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.alreadyverified")));
						}
					} 
		    		catch (SQLException e) 
		    		{
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.error")));
					}
		        } 
		    	else if (args[0].equals("remove")) 
		        {
		    		// With at most one row per uuid, MAX(databaseid) is simply that row's id, and
		    		// the count tells whether a row exists at all.
		    		ResultSet rs = sql.doQuery("SELECT MAX(databaseid) as databaseid, count(*) as rowcount FROM verify WHERE uuid='" + player.getUniqueId() + "';");
		    		
		    		if (rs == null) 
		    		{
		    			return true;
		    		}
		    		
		    		try (rs)
		    		{
		    			rs.next();
		    			int rowcount = rs.getInt("rowcount");
		    			
		    			if (rowcount == 1) 
		    			{
		    				unverifyUser(player, rs.getInt("databaseid"));
		    			} 
		    			else 
		    			{
		    				player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.notverifiedyet")));
		    			}
					} 
		    		catch (SQLException e) 
		    		{
		    			player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.error")));
					}
		        }
		     }
		                 
		   return true;
		}  
		
		/**
		 * Scans every connected TeamSpeak client and links the first one whose IP equals the
		 * player's. If none matches, nothing is written and the player gets no message.
		 */
		public void verifyUser(Player player) 
		{
			// match the TeamSpeak client by the player's IP address
			for (final Client c : api.getClients()) 
			{
				String clientIP = "/" + c.getIp();
				
				if (clientIP.equals(player.getAddress().getAddress().toString())) 
				{
					api.addClientToServerGroup(cfg.getInt("groupid"), c.getDatabaseId());
					
					sql.doInsert("INSERT INTO verify(uuid, databaseid) VALUES ('" + player.getUniqueId() + "', '" + c.getDatabaseId() + "');");
		
					// The %s placeholder in the configured message is replaced with the TeamSpeak
					// nickname, e.g. "You got verified with Alex".
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', String.format(cfg.getString("msg.sucessfullyverified"), c.getNickname())));
					
					// Stops after the first match, so only one client is linked even when several
					// share the player's IP.
					break;
				}
			}
		}
		
		/**
		 * Drops the server group by database id, so the identity loses it whether or not it is
		 * online. It then kicks every online connection with that id from its channel, deletes the
		 * player's row and confirms to the player.
		 */
		public void unverifyUser(Player player, int databaseid) 
		{
			api.removeClientFromServerGroup(cfg.getInt("groupid"), databaseid);
			
			for (final Client c : api.getClients()) 
			{
				if (c.getDatabaseId() == databaseid) 
				{
					api.kickClientFromChannel("Your verification has been removed!", c.getId());
				}
			}
			
			sql.doInsert("DELETE FROM verify WHERE uuid='" + player.getUniqueId() + "';");
			
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.removedverify")));
		}
	}
	
	public void onEnable()
	{
		// Each key below follows the same pattern: only an absent key gets its default, which is
		// saved immediately, so values an admin has edited are never overwritten.
		if (!cfg.contains("ts3host"))
		{
			cfg.set("ts3host", "localhost");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("queryuser"))
		{
			cfg.set("queryuser", "serveradmin");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("querypassword"))
		{
			cfg.set("querypassword", "MyPasswordIsSafe");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("vserverport"))
		{
			cfg.set("vserverport", 9302);
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("queryport"))
		{
			cfg.set("queryport", 10011);
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("groupid"))
		{
			cfg.set("groupid", 231);
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("mysql.user"))
		{
			cfg.set("mysql.user", "root");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("mysql.password"))
		{
			cfg.set("mysql.password", "MyPasswordIsSafe");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("mysql.host"))
		{
			cfg.set("mysql.host", "127.0.0.1");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("mysql.port"))
		{
			// The port is stored as a string because it is passed to sql.connect as a string,
			// alongside host and database.
			cfg.set("mysql.port", "3306");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!cfg.contains("mysql.database"))
		{
			cfg.set("mysql.database", "mts3v");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.alreadyverified"))
		{
			cfg.set("msg.alreadyverified", "[MTS3V] You are already verified! You have to remove the verification with /verify remove first");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.error"))
		{
			cfg.set("msg.error", "[MTS3V] An error occurred! Try again later!");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.notverifiedyet"))
		{
			cfg.set("msg.notverifiedyet", "[MTS3V] You aren't verified yet!");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.sucessfullyverified"))
		{
			cfg.set("msg.sucessfullyverified", "[MTS3V] You got verified with %s");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.removedverify"))
		{
			cfg.set("msg.removedverify", "[MTS3V] The verification has been removed!");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("msg.userjoinedSupport"))
		{
			cfg.set("msg.userjoinedSupport", "[MTS3V] The user %s joined the support channel!");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("nick.name"))
		{
			cfg.set("nick.name", "MTS3V");
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("nick.randomEnding"))
		{
			// Only the value 1 turns on the random suffix on the query nickname; any other value
			// uses nick.name as is.
			cfg.set("nick.randomEnding", 1);
			
			try
			{
				cfg.save(f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("support.enabled"))
		{
			cfg.set("support.enabled", false);
			
			try 
			{
				cfg.save(f);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		if (!cfg.contains("support.channelID"))
		{
			cfg.set("support.channelID", 0);
			
			try 
			{
				cfg.save(f);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		
		//EVERYTHING RELATED TO CONFIG ENDS
		sql = new MySQL();
		
		// MySQL is connected first; on failure the plugin is disabled and the method returns
		// before the command or TeamSpeak connection are set up.
		if (!sql.connect(cfg.getString("mysql.host"), cfg.getString("mysql.port"), cfg.getString("mysql.database"), cfg.getString("mysql.user"), cfg.getString("mysql.password"))) 
		{
			Bukkit.getLogger().log(Level.SEVERE, "MYSQL CONNECTION FAILED!");
			Bukkit.getPluginManager().disablePlugin(this);
			
			return;
		}
		
		// The primary key on uuid allows each player at most one linked TeamSpeak identity.
		sql.doInsert("CREATE TABLE IF NOT EXISTS `verify` (`uuid` varchar(255) NOT NULL, `databaseid` int(11) NOT NULL, PRIMARY KEY (`uuid`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
		
		// The command is registered before the TeamSpeak connection, and both of its paths use
		// api.
		getCommand("verify").setExecutor(new CommandVerify());
		
		try 
		{
			config = new TS3Config();
			config.setHost(cfg.getString("ts3host"));
			config.setQueryPort(cfg.getInt("queryport"));
			config.setDebugLevel(Level.OFF);
			
			query = new TS3Query(config);
			query.connect();
			
			api = query.getApi();
			api.login(cfg.getString("queryuser"), cfg.getString("querypassword"));
			api.selectVirtualServerByPort(cfg.getInt("vserverport"));
			
			// randInt(1, 99) and randInt(99, 1999) are joined as text, so e.g. 42 and 1500 give
			// the nickname "MTS3V-421500".
			if (cfg.getInt("nick.randomEnding") == 1) 
			{
				api.setNickname(cfg.getString("nick.name") + "-" + randInt(1, 99) + "" + randInt(99, 1999));
			} 
			else 
			{
				api.setNickname(cfg.getString("nick.name"));
			}
			
			// Events of every type are subscribed, but only onClientMoved below does any work; the
			// other handlers are empty.
			api.registerAllEvents();
			api.addTS3Listeners(new TS3Listener() 
			{				
				@Override
				public void onTextMessage(TextMessageEvent e) {}
				
				@Override
				public void onClientLeave(ClientLeaveEvent e) {}
				
				@Override
				public void onClientJoin(ClientJoinEvent e) {}
				
				@Override
				public void onClientMoved(ClientMovedEvent e) 
				{
					// Both support settings are read from cfg on each event rather than cached in
					// the listener.
					if (!cfg.getBoolean("support.enabled")) 
					{
						return;
					}
					
					if (e.getTargetChannelId() != cfg.getInt("support.channelID")) 
					{
						return;
					}
					
					// The move event carries only a client id, so the nickname is found by
					// scanning the current client list.
					for (final Client c : api.getClients()) 
					{
						if (c.getId() == e.getClientId()) 
						{
							// The broadcast reaches only senders holding the mts3v.revBroadcast
							// permission.
							Bukkit.getServer().broadcast(ChatColor.translateAlternateColorCodes('&', String.format(cfg.getString("msg.userjoinedSupport"), c.getNickname())), "mts3v.revBroadcast");
							
							break;
						}
					}
				}
				
				@Override
				public void onChannelPasswordChanged(ChannelPasswordChangedEvent e) {}
				
				@Override
				public void onChannelMoved(ChannelMovedEvent e) {}
				
				@Override
				public void onChannelEdit(ChannelEditedEvent e) {}
				
				@Override
				public void onChannelDeleted(ChannelDeletedEvent e) {}
				
				@Override
				public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent e) {}
				
				@Override
				public void onChannelCreate(ChannelCreateEvent e) {}
				
				@Override
				public void onServerEdit(ServerEditedEvent e) {}
				
				@Override
				public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent e) {}
			});
		}
		catch (TS3ConnectionFailedException e) 
		{
			// A failure while connecting or logging in disables the plugin, which in turn runs
			// onDisable to close the MySQL connection already opened.
			Bukkit.getLogger().log(Level.SEVERE, "Teamspeak3 Connection FAILED: " + e.getMessage());
			Bukkit.getPluginManager().disablePlugin(this);
		}
	}
	
	/**
	 * Returns a value in [min, max] inclusive: for (1, 99), nextInt(99) yields 0 to 98, and adding
	 * 1 gives 1 to 99.
	 */
	public int randInt(int min, int max)
	{
	    Random rand = new Random();

	    return rand.nextInt((max - min) + 1) + min;
	}
	
	public void onDisable()
	{
		// onDisable can run after a partial onEnable, e.g. when MySQL failed and query was never
		// created, so each connection is closed only if its field was set.
		if (sql != null) 
		{
			sql.close();
		}
		
		try 
		{
			if (query != null) 
			{
				query.exit();
			}
		} 
		catch (TS3ConnectionFailedException e) 
		{
			// connection already gone, nothing to close
		}
	}
}
