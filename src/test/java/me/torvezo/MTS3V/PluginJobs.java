package me.torvezo.MTS3V;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stub.TeamSpeakServer;

/**
 * The jobs that Main and Bungee share, in order on one running host: start, /verify, /verify remove, the
 * support alert, stop. The player "mod" holds mts3v.revBroadcast (on the proxy, on another server than
 * "player"); the TeamSpeak client shares the IP of the player "player".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class PluginJobs
{
	
	final String mainClass, configFile, server, ip;
	final String nickname = getClass().getSimpleName();
	Path dir;
	Map<String, Object> config;
	TeamSpeakServer.Client client;
	Host host;
	
	/** server: the name of a server listed under "servers" for the proxy, appended to each join; "" for Bukkit. */
	PluginJobs(String mainClass, String configFile, String server, String ip)
	{
		this.mainClass = mainClass;
		this.configFile = configFile;
		this.server = server;
		this.ip = ip;
	}
	
	@BeforeAll
	void start(@TempDir Path dir) throws Exception
	{
		Host.sql("DROP TABLE IF EXISTS verify");
		this.dir = dir;
		client = Host.TS.join(nickname, ip);
		config = Host.config();
		config.put("nick", Map.of("name", "Bot" + nickname, "randomEnding", 1));
		host = new Host(mainClass, dir, configFile, config);
		host.send("join player " + ip + server);
		host.send("join mod 127.0.9.9" + server.replace("lobby", "survival") + " mts3v.revBroadcast");
		host.await("Done");
	}
	
	@Test
	@Order(1)
	void startCreatesTableAndNamesTheBot() throws Exception
	{
		assertTrue(Host.TS.sessions.stream().anyMatch(session -> String.valueOf(session.nickname).matches("Bot" + nickname + "-\\d{3,6}")));
		assertEquals("0", Host.sql("SELECT count(*) FROM verify"));
	}
	
	@Test
	@Order(2)
	void verifyGivesTheGroupAndStoresTheLink() throws Exception
	{
		host.send("mod /verify");
		host.send("player /verify");
		host.await("[player] [MTS3V] You got verified with " + nickname);
		assertEquals(Set.of(231), Host.TS.groups.get(client.databaseId));
		assertEquals(String.valueOf(client.databaseId), Host.link("player"));
		host.send("player /verify");
		host.await("[player] [MTS3V] You are already verified!");
		assertNull(Host.link("mod"));
	}
	
	@Test
	@Order(3)
	void removeTakesTheGroupKicksAndDeletesTheLink() throws Exception
	{
		Host.TS.move(client.id, 3);
		host.send("player /verify remove");
		host.await("[player] [MTS3V] The verification has been removed!");
		assertEquals(Set.of(), Host.TS.groups.get(client.databaseId));
		assertEquals(1, client.channel);
		assertNull(Host.link("player"));
		host.send("player /verify remove");
		host.await("[player] [MTS3V] You aren't verified yet!");
	}
	
	@Test
	@Order(4)
	void supportAlertReachesThePermittedPlayers() throws Exception
	{
		Host.TS.move(client.id, 7);
		host.await("[mod] [MTS3V] The user " + nickname + " joined the support channel!");
	}
	
	@Test
	@Order(5)
	void stopClosesMysqlAndTheServerQuery() throws Exception
	{
		TeamSpeakServer.Session bot = Host.TS.sessions.stream().filter(session -> String.valueOf(session.nickname).startsWith("Bot" + nickname)).findFirst().get();
		String abortedClients = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'ABORTED_CLIENTS'", aborted = Host.sql(abortedClients);
		List<String> output = host.stop();
		assertTrue(bot.quit);
		assertEquals(aborted, Host.sql(abortedClients));
		// the move into channel 3 alerted nobody, the move into 7 only "mod", and "mod" has no client to verify
		assertEquals(List.of("[mod] [MTS3V] The user " + nickname + " joined the support channel!"), output.stream().filter(line -> line.startsWith("[mod]") || line.contains("support")).toList());
	}
	
	/** Starts a host that cannot reach MySQL or the ServerQuery, and checks that /verify does not answer. */
	void assertVerifyWithdrawn(Path dir, Map<String, Object> config, String failure) throws Exception
	{
		Host host = new Host(mainClass, dir, configFile, config);
		host.await(failure);
		host.send("join other 127.0.9.8" + server);
		host.send("other /verify");
		host.await("Unknown command: /verify");
		host.stop();
	}
	
	@Test
	void unreachableServerQueryWithdrawsVerify(@TempDir Path dir) throws Exception
	{
		Map<String, Object> config = Host.config();
		config.put("queryport", Host.closedPort());
		assertVerifyWithdrawn(dir, config, "Teamspeak3 Connection FAILED: ");
	}
}
