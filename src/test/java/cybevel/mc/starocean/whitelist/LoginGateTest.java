package cybevel.mc.starocean.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.proxy.Velocity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginGateTest
{
	/**
	 * Needs a MariaDB server on localhost that accepts the same user and password as the plugin's
	 * defaults.
	 */
	static final String DATABASE = "jdbc:mariadb://localhost:3306/starocean_test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Connection database() throws Exception {
		return DriverManager.getConnection(DATABASE, "starocean", "starocean");
	}

	// starts StarOcean on the proxy stand-in with the given database, which holds no bindings
	static void start(ProxyServer server, Path dataFolder, String database) throws Exception {
		try (Connection connection = database()) {
			// Dropping the table makes each test start with no bindings left by an earlier run.
			connection.createStatement().execute("DROP TABLE IF EXISTS starocean_player_mapping");
		}
		// Only database-url is written; the user and password come from the defaults that
		// loadConfig merges in.
		Files.writeString(dataFolder.resolve("config.conf"), "database-url = \"" + database + "\"");
		Velocity.start(server, dataFolder);
	}

	static String code(String refusal) {
		// Keeps only the digits after "/绑定 ", so a refusal ending in "/绑定 4821" followed by a
		// quote gives 4821; a message without that pattern comes back unchanged.
		return refusal.replaceAll(".*/绑定 (\\d+).*", "$1");
	}

	@Test
	public void refusesUnboundPlayersWithTheirCodeAndLetsBoundOnesIn() throws Exception {
		ProxyServer server = new ProxyServer();
		Path data = folder.getRoot().toPath();
		start(server, data, DATABASE);
		// whitelist.conf did not exist, so it holds the WhiteList module's defaults as written by
		// loadConfig.
		assertEquals("mirai-socket-path=path-to-file", Files.readString(data.resolve("whitelist.conf")).trim());

		String refusal = Velocity.login(server, "Steve");
		assertTrue(refusal.matches("Steve was refused: .*/绑定 \\d+\".*"));
		// A second login by the same player must reuse the pending code rather than issue a new
		// one.
		assertEquals(refusal, Velocity.login(server, "Steve"));
		assertNotEquals(code(refusal), code(Velocity.login(server, "Alex")));

		try (Connection connection = database()) {
			// The row is written straight to the table, not through the module, so the next login
			// must see bindings stored in the database.
			connection.createStatement().execute("INSERT INTO starocean_player_mapping VALUES ('5627dd98e6be3c21b8a8e92344183641', 'Steve', 10001)");
		}
		assertEquals("Steve joined", Velocity.login(server, "Steve"));
	}

	@Test
	public void everyoneGetsInWhileTheDatabaseIsNotConnected() throws Exception {
		ProxyServer server = new ProxyServer();
		// Nothing listens on port 1, so the connection fails and no DatabaseConnectedEvent is
		// fired.
		start(server, folder.getRoot().toPath(), "jdbc:mariadb://localhost:1/none");
		assertEquals("Steve joined", Velocity.login(server, "Steve"));
	}

	@Test
	public void aPendingCodeIsDroppedAfterTenMinutes() throws Exception {
		List<Runnable> everyMinute = new ArrayList<>();
		// Records each task instead of running it and schedules an empty runnable, so the test
		// advances time by calling the first recorded task by hand.
		Scheduler scheduler = new Scheduler() {
			@Override
			public TaskBuilder buildTask(Object plugin, Runnable task) {
				everyMinute.add(task);
				return super.buildTask(plugin, () -> { });
			}
		};
		ProxyServer server = new ProxyServer() {
			@Override
			public Scheduler getScheduler() {
				return scheduler;
			}
		};
		start(server, folder.getRoot().toPath(), DATABASE);

		String refusal = Velocity.login(server, "Steve");
		// Ten runs still keep Steve's code, as the next assertion checks; the eleventh run drops
		// it and a new code is issued.
		for (int minute = 0; minute < 10; minute++) {
			everyMinute.get(0).run();
		}
		assertEquals(refusal, Velocity.login(server, "Steve"));
		everyMinute.get(0).run();
		assertNotEquals(refusal, Velocity.login(server, "Steve"));
	}
}
