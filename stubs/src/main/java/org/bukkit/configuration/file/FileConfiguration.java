/*
 * Stand-in for the Bukkit API (not the real one): only the members that MTS3V calls. A dotted
 * path names nested sections; an absent key reads as null, 0 or false.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration
{
	
	protected Map<String, Object> root = new LinkedHashMap<>();
	
	public abstract void save(File file) throws IOException;
	
	private Object get(String path)
	{
		Object node = root;
		
		for (String key : path.split("\\."))
		{
			node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
		}
		
		return node;
	}
	
	public boolean contains(String path)
	{
		return get(path) != null;
	}
	
	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		
		for (int i = 0; i < keys.length - 1; i++)
		{
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		}
		
		section.put(keys[keys.length - 1], value);
	}
	
	public String getString(String path)
	{
		Object value = get(path);
		
		return value == null ? null : value.toString();
	}
	
	public int getInt(String path)
	{
		Object value = get(path);
		
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	
	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}
}
