// Stand-in for the game server's API (see README.md): whoever typed a command. Messages print on
// the stand-in server, after the prefix that names who they were sent to.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;

public class CommandSender {
	
	private final String prefix;
	private final boolean op;
	
	protected CommandSender(String prefix, boolean op) {
		this.prefix = prefix;
		this.op = op;
	}
	
	public void sendMessage(String message) {
		Bukkit.getServer().print(prefix + message);
	}
	
	// An op holds every permission, anyone else none.
	public boolean hasPermission(String name) {
		return op;
	}
	
	public CommandSender spigot() {
		return this;
	}
	
	// Prints the component's text and, in brackets, the command that a click on it runs.
	public void sendMessage(BaseComponent component) {
		String click = component.getClickEvent() == null ? "" : " [" + component.getClickEvent().getValue() + "]";
		sendMessage(component.toPlainText() + click);
	}

}
