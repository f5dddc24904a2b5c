/*
 * Links proxy players to TeamSpeak 3 clients and relays support-channel arrivals to staff. On
 * enable, the plugin copies a bundled config into its data folder if none exists, loads it,
 * connects to MySQL and creates the verify table, then registers the verify command and logs a
 * ServerQuery session into TeamSpeak. The verify command matches a player to a TeamSpeak client by
 * IP, adds that client to a configured server group and stores the uuid-to-database-id pair; its
 * remove form undoes both. The static cfg, sql, api and srvs are shared by every handler and are
 * filled in onEnable, so the command relies on enabling having run to the end.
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
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Bungee extends Plugin implements Listener {
	
	/**
	 * cfg is loaded from this fixed path, while the default copy is written under getDataFolder();
	 * the two point at the same file only when the data folder is plugins/MTS3V.
	 */
	public static File f = new File("plugins/MTS3V", "config_bungee.yml");
	public static Configuration cfg;
	
	/* TS SETUP */
	public static TS3Config config;
    public static TS3Query query;
    public static TS3Api api;
    
    /* MYSQL VARS */
    public static MySQL sql;
    
    /* SERVERS */
    public static List<String> srvs;
	
    /**
     * Setup order matters: config before MySQL, MySQL before the command, and the command before
     * TeamSpeak, so each later step can read what the earlier ones set.
     */
    @Override
    public void onEnable() {
       if (!getDataFolder().exists()) getDataFolder().mkdir();
	   File file = new File(this.getDataFolder(), "config_bungee.yml");
	   // Only an absent file is replaced by the bundled default, so edits to an existing file are
	   // kept.
	   if (!file.exists()) {
		   try {
		       file.createNewFile();
		       try (InputStream is = getResourceAsStream("config_bungee.yml");
		    		   OutputStream os = new FileOutputStream(file)) {
		           ByteStreams.copy(is, os);
		       }
		   } catch (IOException e) {
		       throw new RuntimeException("Unable to create configuration file", e);
		   }
		}
	   try {
		cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
	   } catch (IOException e) {
		e.printStackTrace();
	   }
       // Names of backend servers on which the verify command responds; anywhere else it returns
       // without a reply.
       srvs = cfg.getStringList("servers");
       sql = new MySQL();
       // A failed connection ends enabling here, so no table, command, listener or TeamSpeak
       // session is set up.
       if(!sql.connect(cfg.getString("mysql.host"), cfg.getString("mysql.port"), cfg.getString("mysql.database"), cfg.getString("mysql.user"), cfg.getString("mysql.password"))) {
    	   getLogger().log(Level.SEVERE, "MYSQL CONNECTION FAILED!");
    	   return;
       }
    // With uuid as primary key each player has at most one row, which the count checks in the
    // command rely on.
    sql.doInsert("CREATE TABLE IF NOT EXISTS `verify` (`uuid` varchar(255) NOT NULL, `databaseid` int(11) NOT NULL, PRIMARY KEY (`uuid`)) ENGINE=InnoDB DEFAULT CHARSET=latin1;");
    getProxy().getPluginManager().registerCommand(this, new CommandVerify());
	ProxyServer.getInstance().getPluginManager().registerListener(this, this);
	// If the TeamSpeak connection fails, the command is unregistered again, but the proxy listener
	// stays registered.
	try {
  	      config = new TS3Config();
  		  config.setHost(cfg.getString("ts3host"));
  		  config.setQueryPort(cfg.getInt("queryport"));
  		  config.setDebugLevel(Level.OFF);
  		  query = new TS3Query(config);
  		  query.connect();
  		  api = query.getApi();
  		  api.login(cfg.getString("queryuser"), cfg.getString("querypassword"));
  		  api.selectVirtualServerByPort(cfg.getInt("vserverport"));
  		  // The two numbers are appended as text, left to right: randInt giving 42 and then 500
  		  // yields the nickname suffix "-42500".
  		  if(cfg.getInt("nick.randomEnding") == 1) {
  			api.setNickname(cfg.getString("nick.name")+"-"+randInt(1, 99)+randInt(99, 1999));  
  		  } else {
  		    api.setNickname(cfg.getString("nick.name"));
  		  }
  		  // Events must be registered with the server for it to push them; the listener below
  		  // receives them.
  		  api.registerAllEvents();
	      api.addTS3Listeners(new TS3Listener() {
			@Override 
			public void onTextMessage(TextMessageEvent e) {}
			@Override 
			public void onClientJoin(ClientJoinEvent e) {}
			@Override 
			public void onClientLeave(ClientLeaveEvent e) {}
			@Override 
			public void onServerEdit(ServerEditedEvent e) {}
			@Override 
			public void onChannelEdit(ChannelEditedEvent e) {}
			@Override 
			public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent e) {}
			@Override 
			public void onClientMoved(ClientMovedEvent e) {
				// Staff are notified only when support is enabled and the client moved into the
				// configured channel.
				if(!cfg.getBoolean("support.enabled")) return;
				if(e.getTargetChannelId() != cfg.getInt("support.channelID")) return;
				// The event carries only the client id, so the client list is scanned to get the
				// nickname; break stops after the first match.
				for(Client cl : api.getClients()) {
					if(cl.getId() == e.getClientId()) {
					   for(ServerInfo srvInfo : ProxyServer.getInstance().getServers().values()) {
						   for(ProxiedPlayer p : srvInfo.getPlayers()) {
							   // Only players that have this node, from any source, get the
							   // notice. The format string receives the nickname as its single
							   // argument.
							   if(p.hasPermission("mts3v.revBroadcast")) {
								   p.sendMessage(ChatColor.translateAlternateColorCodes('&', String.format(cfg.getString("msg.userjoinedSupport"), cl.getNickname())));
							   }
						   }
					   }	
						break;
					}
				}
			}
			@Override 
			public void onChannelCreate(ChannelCreateEvent e) {}
			@Override 
			public void onChannelDeleted(ChannelDeletedEvent e) {}
			@Override 
			public void onChannelMoved(ChannelMovedEvent e) {}
			@Override 
			public void onChannelPasswordChanged(ChannelPasswordChangedEvent e) {}
			@Override 
			public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent e) {}});
      } catch (TS3ConnectionFailedException e) {
    	  getLogger().log(Level.SEVERE, "Teamspeak3 Connection FAILED: "+e.getMessage());
    	  ProxyServer.getInstance().getPluginManager().unregisterCommands(this);
      }
    }
    /**
     * nextInt(max - min + 1) gives 0 to max - min; adding min shifts it, so randInt(1, 99) returns
     * 1 to 99 inclusive.
     */
    public int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }
    
    /**
     * Both fields are checked for null because enabling can stop before they are set; errors while
     * exiting the query are ignored.
     */
    @Override
    public void onDisable() {
    	if(sql != null) sql.close();
    	try {
    	if(query != null) query.exit();
    	} catch(TS3ConnectionFailedException e) {}
    }
    /**
     * With no argument the player is linked; with "remove" the link is undone; any other first
     * argument does nothing.
     */
    public class CommandVerify extends Command {
    public CommandVerify() {
    	super("verify");
    }
    @Override
	public void execute(CommandSender sender, String[] args) {
    	// Senders that are not players, such as the console, get no reply.
    	if(sender instanceof ProxiedPlayer) {
    		ProxiedPlayer player = (ProxiedPlayer)sender;
    		if (!srvs.contains(player.getServer().getInfo().getName())) return;
    		if(args.length < 1) {
     		     // When rs is null no message is sent to the player.
     		     ResultSet rs = sql.doQuery("SELECT count(*) as rowcount FROM verify WHERE uuid='" + player.getUniqueId() + "';" );
    	     	if (rs != null) {
			       try (rs) {
			         rs.next();
					 // The count query always returns one row, so 0 means the uuid has no link
					 // yet.
					 if(rs.getInt("rowcount") == 0) {
						       verifyUser(player);
		    		 } else {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.alreadyverified")));
					 }
			        } catch (SQLException e) {
				        player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.error")));
			       }
		       }
    		} else {
    			if(args[0].equals("remove")) {
	    			// Aggregates without GROUP BY return exactly one row, so rs.next() lands on
	    			// it. Since uuid is the primary key, rowcount is 0 or 1, and MAX(databaseid) is
	    			// that row's databaseid.
	    			ResultSet rs = sql.doQuery("SELECT MAX(databaseid) as databaseid, count(*) as rowcount FROM verify WHERE uuid='" + player.getUniqueId() + "';" );
	    	     	if (rs != null) {
	    		       try (rs) {
	    		         rs.next();
						 if(rs.getInt("rowcount") == 1) {
							       unverifyUser(player, rs.getInt("databaseid"));
			    		 } else {
							player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.notverifiedyet")));
						 }
	    		        } catch (SQLException e) {
					        player.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.error")));
	    		       }
	    		}
    		}	
    	}
    	}
    }
	/**
	 * Scans the online TeamSpeak clients for one whose IP equals the player's connection address;
	 * the first match is linked and the method returns, so with no match the player gets no
	 * message.
	 */
	public void verifyUser(ProxiedPlayer p) {
	for(Client cl : api.getClients()) {
	  // InetAddress.toString() yields "/<ip>" when no host name is resolved
	  if(("/"+cl.getIp()).equals(p.getAddress().getAddress().toString())) {	 
	    // The group is added before the row is inserted; the message then fills the nickname into
	    // the configured format string.
	    api.addClientToServerGroup(cfg.getInt("groupid"), cl.getDatabaseId());
	    sql.doInsert("INSERT INTO verify(uuid, databaseid) VALUES ('"+p.getUniqueId()+"', '"+cl.getDatabaseId()+"');");
		p.sendMessage(ChatColor.translateAlternateColorCodes('&', String.format(cfg.getString("msg.sucessfullyverified"), cl.getNickname())));
		return;
		}
	  }
    }
	/**
	 * Removes the group by database id, kicks every online client carrying that database id out of
	 * its channel, then deletes the row and tells the player.
	 */
	public void unverifyUser(ProxiedPlayer p, int databaseid) {
		api.removeClientFromServerGroup(cfg.getInt("groupid"), databaseid);
		for(Client cl : api.getClients()) {
			if(cl.getDatabaseId() == databaseid) {
				api.kickClientFromChannel("Your verification has been removed!", cl.getId());
			}
		}
	   // Deletion is keyed on the player's uuid, the table's primary key, so it removes that
	   // player's single row.
	   sql.doInsert("DELETE FROM verify WHERE uuid='"+p.getUniqueId()+"';");
	   p.sendMessage(ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.removedverify")));
    }
   }
}
