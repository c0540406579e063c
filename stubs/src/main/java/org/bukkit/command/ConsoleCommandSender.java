// Stand-in for the game server's API (see README.md): the server console, which may do anything.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {
	
	public ConsoleCommandSender() {
		super("", true);
	}

}
