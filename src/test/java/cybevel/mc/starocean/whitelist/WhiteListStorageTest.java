/*
 * Drives WhiteListStorage directly on the test database: after dropping the table and calling
 * load, it adds two bindings and finds them by name, UUID and QQ number. It then removes one by QQ
 * number and checks that only that binding is gone.
 */
package cybevel.mc.starocean.whitelist;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

public class WhiteListStorageTest
{
	@Test
	public void findsBindingsByNameUuidAndQQAndRemovesThemByQQ() throws Exception {
		try (Connection connection = LoginGateTest.database()) {
			connection.createStatement().execute("DROP TABLE IF EXISTS starocean_player_mapping");
			WhiteListStorage storage = new WhiteListStorage(connection);
			storage.load();
			storage.addEntry("Steve", "5627dd98e6be3c21b8a8e92344183641", 10001);
			storage.addEntry("Alex", "94dbbd2ba28c3a0a9ec31b8a53b6c4a6", 10002);
			assertEquals(List.of(true, true, true), List.of(storage.exists("Steve"),
					storage.existsUUID("5627dd98e6be3c21b8a8e92344183641"), storage.existsQQ(10001)));

			// Removing 10001 must drop Steve under all three keys and leave Alex's 10002 in place.
			storage.removeByQQ(10001);
			assertEquals(List.of(false, false, false, true), List.of(storage.exists("Steve"),
					storage.existsUUID("5627dd98e6be3c21b8a8e92344183641"), storage.existsQQ(10001), storage.existsQQ(10002)));
		}
	}
}
