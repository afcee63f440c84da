/*
 * Carries the connection opened at proxy start to whatever listens on the proxy's event manager.
 */
package cybevel.mc.starocean;

import java.sql.Connection;

public class DatabaseConnectedEvent {
	private final Connection connection;

	public DatabaseConnectedEvent(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
