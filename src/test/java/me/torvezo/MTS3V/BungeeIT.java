/*
 * Runs the shared plugin jobs against the stub BungeeCord proxy and config_bungee.yml, and adds
 * proxy-only checks: the written config survives start, /verify from a player on server survival
 * does nothing, a first start copies the bundled file unchanged, and an unreachable MySQL
 * withdraws /verify.
 */
package me.torvezo.MTS3V;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Jobs 6 to 10: the BungeeCord plugin in the stand-in proxy, /verify on the listed server "lobby". */
class BungeeIT extends PluginJobs
{
	
	BungeeIT()
	{
		// The leading space lets each join line take the server as its fourth word, right after
		// the IP.
		super("stub.BungeeProxy", "config_bungee.yml", " lobby", "127.0.2.1");
	}
	
	@Test
	@Order(1)
	void startKeepsTheEditedConfigAndVerifyOnAnUnlistedServerDoesNothing() throws Exception
	{
		assertEquals(new Yaml().dump(config), Files.readString(dir.resolve("plugins/MTS3V/config_bungee.yml")));
		host.send("join stranger " + ip + " survival");
		host.send("stranger /verify");
		// /none is unknown, so awaiting its reply shows that the /verify sent before it was
		// already handled.
		host.send("stranger /none");
		host.await("Unknown command: /none");
		assertNull(Host.link("stranger"));
		assertTrue(host.output.stream().noneMatch(line -> line.startsWith("[stranger]")));
	}
	
	@Test
	void firstStartCopiesTheBundledConfig(@TempDir Path dir) throws Exception
	{
		Host host = new Host(mainClass, dir, configFile, null);
		host.await("Done");
		host.stop();
		assertEquals(Files.readString(Path.of("src/main/resources/config_bungee.yml")), Files.readString(dir.resolve("plugins/MTS3V/config_bungee.yml")));
	}
	
	@Test
	@SuppressWarnings("unchecked")
	void unreachableMysqlLeavesNoVerify(@TempDir Path dir) throws Exception
	{
		Map<String, Object> config = Host.config();
		((Map<String, Object>) config.get("mysql")).put("port", String.valueOf(Host.closedPort()));
		assertVerifyWithdrawn(dir, config, "MYSQL CONNECTION FAILED!");
	}
}
