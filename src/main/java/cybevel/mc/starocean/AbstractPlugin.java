/*
 * Reads the database settings from config.conf and opens one JDBC connection when the proxy
 * starts, then announces it with a DatabaseConnectedEvent on the proxy's event manager. The
 * modules a subclass puts in the list are prepared before that connection exists, so the
 * connection only reaches listeners through the event. At proxy shutdown every module is disabled
 * first and the connection is closed after. loadConfig is shared with the modules, each of which
 * reads its own file in the same data folder.
 */
package cybevel.mc.starocean;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.hocon.HoconConfigurationLoader;

import org.slf4j.Logger;

import cybevel.mc.starocean.util.FileUtils;

public abstract class AbstractPlugin
{
	private final ProxyServer server;
	private final Logger logger;
	private final Path dataFolder;
	/**
	 * Filled by the subclass constructor before the initialize event arrives; list order is the
	 * order of prepare and of disable.
	 */
	protected final List<PluginModule> modules = new ArrayList<>();
	/**
	 * Stays null when the connect call fails, which the shutdown handler tolerates.
	 */
	private Connection connection;

	public AbstractPlugin(ProxyServer server, Logger logger, Path dataFolder) {
		this.server = server;
		this.logger = logger;
		this.dataFolder = dataFolder;
	}

	public ProxyServer getServer() {
		return server;
	}

	// a HOCON file of the data folder, written from the defaults when missing
	public ConfigurationNode loadConfig(String fileName, ConfigurationNode defaults) {
		Path file = dataFolder.resolve(fileName);
		var loader = HoconConfigurationLoader.builder().setPath(file).build();
		try {
			FileUtils.mkdirsIfNotExist(dataFolder);
			if (!Files.exists(file)) {
				loader.save(defaults);
			}
			// The defaults are written to disk only when the file is missing, and mergeValuesFrom
			// fills in keys absent from an existing file without overwriting present ones. For
			// example, a config.conf holding only database-url still yields the default user and
			// password, and those keys are not written back to it.
			return loader.load().mergeValuesFrom(defaults);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Subscribe
	public void onProxyInitialize(ProxyInitializeEvent event) {
		// Modules whose checkIfCanLoad is false are skipped here, but the shutdown handler still
		// calls disable on them.
		for (PluginModule module : modules) {
			if (module.checkIfCanLoad()) {
				module.prepare();
			}
		}

		var defaults = ConfigurationNode.root();
		defaults.getNode("database-url").setValue("jdbc:mariadb://localhost:3306/starocean");
		defaults.getNode("database-user").setValue("starocean");
		defaults.getNode("database-password").setValue("starocean");
		var config = loadConfig("config.conf", defaults);
		try {
			connection = DriverManager.getConnection(config.getNode("database-url").getString(),
					config.getNode("database-user").getString(), config.getNode("database-password").getString());
		} catch (SQLException e) {
			logger.error("Could not connect to the database", e);
			// Returning here skips the event, so no listener receives a connection for this run of
			// the proxy.
			return;
		}
		server.getEventManager().fire(new DatabaseConnectedEvent(connection));
	}

	@Subscribe
	public void onProxyShutdown(ProxyShutdownEvent event) throws SQLException {
		// Runs before the close so modules can still use the connection while they disable.
		modules.forEach(PluginModule::disable);
		if (connection != null) {
			connection.close();
		}
	}
}
