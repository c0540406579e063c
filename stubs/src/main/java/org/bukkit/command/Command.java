// Stand-in for the game server's API (see README.md): the command handed to onCommand, which the
// plug-in only passes along.
package org.bukkit.command;

public class Command {
}
