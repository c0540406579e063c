// Stand-in for the game server's API (see README.md): reaches the one running stand-in server.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
	
	static Server server;
	
	public static Server getServer() {
		return server;
	}
	
	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

}
