// Stand-in for the game server's API (see README.md): a section of a YAML configuration, reached by
// dotted paths such as "timers.every.10m--say-hi.time".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	
	private final String name;
	// Values and child sections in insertion order.
	private final Map<String, Object> values = new LinkedHashMap<>();
	
	public ConfigurationSection(String name) {
		this.name = name;
	}
	
	// The last segment of this section's path.
	public String getName() {
		return name;
	}
	
	// A copy of this section's own keys, so that callers may change the section while they walk
	// them. Only the top level is listed, whatever deep says.
	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<>(values.keySet());
	}
	
	public Object get(String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return values.get(path);
		}
		Object child = values.get(path.substring(0, dot));
		return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1)) : null;
	}
	
	// Creates the sections on the path as needed; a null value deletes the path.
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null) {
				values.remove(path);
			} else {
				values.put(path, value);
			}
			return;
		}
		String key = path.substring(0, dot);
		if (!(values.get(key) instanceof ConfigurationSection)) {
			if (value == null) {
				return;
			}
			values.put(key, new ConfigurationSection(key));
		}
		((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
	}
	
	public ConfigurationSection createSection(String path) {
		ConfigurationSection section = new ConfigurationSection(path.substring(path.lastIndexOf('.') + 1));
		set(path, section);
		return section;
	}
	
	// Null when the path holds no section.
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}
	
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}
	
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	
	public long getLong(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}
	
	// Empty when the path holds no list.
	public List<String> getStringList(String path) {
		Object value = get(path);
		List<String> list = new ArrayList<>();
		if (value instanceof List) {
			for (Object line : (List<?>) value) {
				list.add(String.valueOf(line));
			}
		}
		return list;
	}

}
