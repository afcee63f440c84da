/*
 * Base for a feature of the plugin: the plugin calls checkIfCanLoad, then prepare at proxy start,
 * and disable at shutdown. A module can join the proxy's event bus and read its own config file in
 * the plugin's data folder.
 */
package cybevel.mc.starocean;

import ninja.leaping.configurate.ConfigurationNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginModule
{
	protected final AbstractPlugin plugin;

	public PluginModule(AbstractPlugin plugin) {
		this.plugin = plugin;
	}

	public abstract boolean checkIfCanLoad();

	public ConfigurationNode createDefaultConfig() {
		return ConfigurationNode.root();
	}

	public abstract void prepare();

	public abstract void disable();

	public abstract void reload();

	public void registerAsListener() {
		plugin.getServer().getEventManager().register(plugin, this);
	}

	public ConfigurationNode getConfig() {
		// The file is named from the lowercased simple class name, so WhiteList reads
		// whitelist.conf, as LoginGateTest expects; every call re-reads the file.
		return plugin.loadConfig(getClass().getSimpleName().toLowerCase() + ".conf", createDefaultConfig());
	}

	public Logger logger() {
		return LoggerFactory.getLogger(getClass());
	}
}
