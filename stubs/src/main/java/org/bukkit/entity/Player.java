/*
 * Stand-in for the Bukkit API (not the real one): only the members that MTS3V calls.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
	
	UUID getUniqueId();
	
	InetSocketAddress getAddress();
}
