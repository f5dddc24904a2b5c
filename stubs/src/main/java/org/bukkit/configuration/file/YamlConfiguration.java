/*
 * Stand-in for the Bukkit API (not the real one): a FileConfiguration kept as YAML through SnakeYAML.
 * A missing file loads as an empty configuration.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration
{
	
	public static YamlConfiguration loadConfiguration(File file)
	{
		YamlConfiguration config = new YamlConfiguration();
		
		if (file.exists())
		{
			try (Reader reader = new FileReader(file, StandardCharsets.UTF_8))
			{
				Map<String, Object> root = new Yaml().load(reader);
				
				if (root != null)
				{
					config.root = root;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return config;
	}
	
	public void save(File file) throws IOException
	{
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8))
		{
			new Yaml(options).dump(root, writer);
		}
	}
}
