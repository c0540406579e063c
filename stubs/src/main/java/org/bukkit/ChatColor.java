// Stand-in for the game server's API (see README.md): only the colour code translation.
package org.bukkit;

public final class ChatColor {
	
	/**
	 * Turns the alternate character before a colour or format code (0-9, a-f, k-o, r) into the
	 * section sign that the game reads, e.g. "&6Hi" into "\u00a76Hi".
	 */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		char[] chars = textToTranslate.toCharArray();
		for (int i = 0; i < chars.length - 1; i++) {
			if (chars[i] == altColorChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
				chars[i] = '\u00a7';
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}
		return new String(chars);
	}

}
