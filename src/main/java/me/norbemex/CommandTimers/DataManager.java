package me.norbemex.CommandTimers;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps the timers and the enabled switch in data.yml in the plug-in's data folder.
 */
public class DataManager {
	
	private final File folder;
	private final File file;
	private FileConfiguration config;
	
	public DataManager(Main plugin) {
		this.folder = plugin.getDataFolder();
		this.file = new File(folder, "data.yml");
		reloadConfig();
	}
	
	public FileConfiguration getConfig() {
		return config;
	}
	
	// Reads data.yml again; an absent file gives an empty configuration.
	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(file);
	}
	
	public void saveConfig() {
		try {
			folder.mkdirs();
			config.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
