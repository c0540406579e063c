/*
 * Builds a chat component with hover text from the messages.remove.clickMsg and
 * messages.remove.hoverMsg settings of the given config; no click event is set here, so callers
 * add one. ChatColor.valueOf needs an enum constant name such as RED and throws
 * IllegalArgumentException on any other text.
 */
package me.norbemex.CommandTimers;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.configuration.file.FileConfiguration;

public class ClickableMessage {
	
	public static TextComponent message(FileConfiguration config) {
        TextComponent msg = new TextComponent();
        msg.setText(config.getString("messages.remove.clickMsg.msg"));
        msg.setColor(ChatColor.valueOf(config.getString("messages.remove.clickMsg.chatColor")));
        msg.setBold(config.getBoolean("messages.remove.clickMsg.bold"));
        msg.setHoverEvent( new HoverEvent( HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(config.getString("messages.remove.hoverMsg.msg"))
                .color(ChatColor.valueOf(config.getString("messages.remove.hoverMsg.chatColor")))
                .bold(config.getBoolean("messages.remove.hoverMsg.bold"))
                .italic(config.getBoolean("messages.remove.hoverMsg.italic"))
                .create() ) );
        return msg;
	}

}
