/*
 * The concrete Velocity plugin with id starocean. The proxy injects the server, logger and data
 * folder, and the constructor adds the WhiteList module so it is in the list before the initialize
 * event prepares modules.
 */
package cybevel.mc.starocean;

import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import javax.inject.Inject;

import org.slf4j.Logger;

import cybevel.mc.starocean.whitelist.WhiteList;

@Plugin(id = "starocean")
public class StarOcean extends AbstractPlugin
{
	@Inject
	public StarOcean(ProxyServer server, Logger logger, @DataDirectory Path dataFolder) {
		super(server, logger, dataFolder);
		modules.add(new WhiteList(this));
	}
}
