/*
 * Runs the shared plugin jobs against the stub Bukkit server and config.yml, and adds two
 * Bukkit-only checks: a first start given only a MySQL host and a closed port fills in every other
 * default and withdraws /verify, and with support off and randomEnding 0 the bot keeps the plain
 * nickname and a move into channel 7 alerts nobody.
 */
package me.torvezo.MTS3V;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Jobs 1 to 5: the Bukkit plugin in the stand-in server. */
class MainIT extends PluginJobs
{
	
	MainIT()
	{
		// Joins carry no server name, since the stub server reads permissions from the fourth word
		// on.
		super("org.bukkit.Server", "config.yml", "", "127.0.1.1");
	}
	
	@Test
	@SuppressWarnings("unchecked")
	void firstStartWritesEveryMissingDefaultAndUnreachableMysqlDisables(@TempDir Path dir) throws Exception
	{
		Map<String, Object> mysql = Map.of("host", "localhost", "port", String.valueOf(Host.closedPort()));
		assertVerifyWithdrawn(dir, Map.of("mysql", mysql), "MYSQL CONNECTION FAILED!");
		// Main's defaults are the bundled proxy config's values, less its server list
		Map<String, Object> expected = Host.bundledConfig();
		expected.remove("servers");
		((Map<String, Object>) expected.get("mysql")).putAll(mysql);
		assertEquals(expected, new Yaml().load(Files.readString(dir.resolve("plugins/MTS3V/config.yml"))));
	}
	
	@Test
	void noAlertWhenSupportIsOffAndNoEndingUnlessRandomEndingIs1(@TempDir Path dir) throws Exception
	{
		Map<String, Object> config = Host.config();
		config.put("support", Map.of("enabled", false, "channelID", 7));
		config.put("nick", Map.of("name", "Plain", "randomEnding", 0));
		Host host = new Host(mainClass, dir, configFile, config);
		host.send("join mod 127.0.9.9 mts3v.revBroadcast");
		host.await("Done");
		assertTrue(Host.TS.sessions.stream().anyMatch(session -> "Plain".equals(session.nickname)));
		Host.TS.move(client.id, 7);
		// a ServerQuery round trip after the move event, then a line to wait for
		host.send("mod /verify");
		host.send("mod /none");
		host.await("Unknown command: /none");
		// stop returns all output, so this check covers everything printed since start.
		assertTrue(host.stop().stream().noneMatch(line -> line.contains("support channel")));
	}
}
