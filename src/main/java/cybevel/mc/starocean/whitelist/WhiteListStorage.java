/*
 * Provides JDBC access to one table that maps a player's undashed UUID and name to a `qq` number,
 * with uuid as the primary key. load() must run first: it creates the table if needed and prepares
 * the statements that every other method reuses, all null before that. SQLExceptions are printed
 * and not rethrown, so writes report nothing to the caller and the exists checks return false on
 * error.
 */
package cybevel.mc.starocean.whitelist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class WhiteListStorage {
	private final Connection connection;

	private static final String TABLE_NAME = "starocean_player_mapping";

	private PreparedStatement getQQByName;
	private PreparedStatement getQQByUUID;
	private PreparedStatement getByQQ;
	private PreparedStatement addEntry;
	private PreparedStatement removeByQQ;

	public WhiteListStorage(Connection connection) {
		this.connection = connection;
	}

	public void load() {
		try {
			// MySQL-style DDL; the uuid column holds 32 characters, the length of an undashed
			// UUID.
			connection.createStatement().execute("CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (\n" +
			   "\t   `uuid` VARCHAR(32) NOT NULL ,\n" +
			   "\t   `name` VARCHAR(32) NOT NULL ,\n" +
			   "    `qq` BIGINT NOT NULL,\n" +
			   "    PRIMARY KEY (`uuid`)\n" +
			   ") ENGINE=InnoDB, DEFAULT CHARSET = utf8mb4");

			this.getQQByName = connection.prepareStatement("SELECT * FROM `" + TABLE_NAME + "` WHERE name = ?");
			this.getQQByUUID = connection.prepareStatement("SELECT * FROM `" + TABLE_NAME + "` WHERE uuid = ?");
			this.getByQQ = connection.prepareStatement("SELECT * FROM `" + TABLE_NAME + "` WHERE qq = ?");
			// A second row for the same uuid violates the primary key; qq carries no unique
			// constraint, so keeping one binding per `qq` rests on RobotClient calling existsQQ
			// first.
			this.addEntry = connection.prepareStatement("INSERT INTO `" + TABLE_NAME + "` (uuid, name, qq) values (?, ?, ?)");
			this.removeByQQ = connection.prepareStatement("DELETE FROM `" + TABLE_NAME + "` WHERE qq = ?;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void addEntry(String name, String uuid, long qq) {
		try {
			addEntry.setString(1, uuid);
			addEntry.setString(2, name);
			addEntry.setLong(3, qq);

			addEntry.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean exists(String name) {
		try {
			getQQByName.setString(1, name);

			getQQByName.execute();
			var set = getQQByName.getResultSet();
			// Only whether a first row exists matters, and no column is read; the two methods
			// below follow the same pattern.
			boolean found = set.next();
			set.close();

			return found;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean existsUUID(String uuid) {
		try {
			getQQByUUID.setString(1, uuid);

			getQQByUUID.execute();
			var set = getQQByUUID.getResultSet();
			boolean found = set.next();
			set.close();

			return found;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean existsQQ(long qq) {
		try {
			getByQQ.setLong(1, qq);

			getByQQ.execute();
			var set = getByQQ.getResultSet();
			boolean found = set.next();
			set.close();

			return found;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void removeByQQ(long qq) {
		try {
			removeByQQ.setLong(1, qq);

			// Deleting zero rows is not an error.
			removeByQQ.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
