/*
 * Lets in only players whose UUID is stored in WhiteListStorage. An unknown player is refused at
 * login with a numeric code kept in playerMap. RobotClient later receives that code together with
 * a `qq` number, stores the binding and drops the code. Storage exists only after
 * DatabaseConnectedEvent, so until then every login passes. A task that runs once a minute ages
 * the pending codes and drops each one after more than ten runs.
 */
package cybevel.mc.starocean.whitelist;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.util.GameProfile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;

import ninja.leaping.configurate.ConfigurationNode;

import cybevel.mc.starocean.AbstractPlugin;
import cybevel.mc.starocean.DatabaseConnectedEvent;
import cybevel.mc.starocean.PluginModule;

public class WhiteList extends PluginModule
{
	private String socketPath = "/tmp/qqrobot.sock";
	private RobotClient client;

	/**
	 * Package-private so RobotClient can query and write bindings from its event loop thread; null
	 * until the database connects.
	 */
	WhiteListStorage storage;

	/**
	 * Keyed by code; synchronized because the login listener, the minute task and RobotClient's
	 * event loop thread all reach it.
	 */
	Map<Integer, PendingPlayerEntry> playerMap = Collections.synchronizedMap(new HashMap<>());
	private Random random = new SecureRandom();
	
	public WhiteList(AbstractPlugin plugin) {
		super(plugin);
	}

	@Override
	public boolean checkIfCanLoad() {
		return true;
	}

	@Override
	public ConfigurationNode createDefaultConfig() {
		var config = super.createDefaultConfig();
		config.getNode("mirai-socket-path").setValue("path-to-file");

		return config;
	}

	@Override
	public void prepare() {
		registerAsListener();

		var config = getConfig();
		this.socketPath = config.getNode("mirai-socket-path").getString("path-to-file");
		// The client starts only if the socket file exists at this moment; if it is missing, an
		// error is logged and no retry is scheduled.
		if (Files.exists(Paths.get(this.socketPath))) {
			this.client = new RobotClient(this, this.socketPath);
			client.start();
		} else {
			logger().error("Mirai Server socket not found");
		}

		plugin.getServer().getScheduler().buildTask(plugin, () -> {
			// timeWaited counts minute ticks, and an entry is dropped on the tick where it reaches
			// 11, about ten to eleven minutes after it was created.
			playerMap.forEach((code, entry) -> entry.timeWaited++);
			playerMap.values().removeIf(entry -> entry.timeWaited > 10);
		}).repeat(Duration.ofMinutes(1)).schedule();
	}

	@Override
	public void disable() {
		if (client != null) {
			client.stop();
		}
	}

	@Override
	public void reload() { }

	@Subscribe
	public void onDatabaseConnected(DatabaseConnectedEvent event) {
		this.storage = new WhiteListStorage(event.getConnection());
		this.storage.load();
	}

	@Subscribe
	public void onLogin(LoginEvent event) {
		// Before the database connects, logins are not checked at all.
		if (storage == null) return;

		if (!storage.existsUUID(event.getPlayer().getGameProfile().getUndashedId())) {
			var playerEntry = playerMap.values().stream()
					.filter(entry -> entry.profile.getUndashedId()
							.equals(event.getPlayer().getGameProfile().getUndashedId())).findFirst();

			int code;
			// Reusing the pending code for the same UUID keeps the code the player sees identical
			// on every retry.
			if (playerEntry.isPresent()) {
				code = playerEntry.get().code;
			} else {
				code = generateRandomCode();

				playerMap.put(code, new PendingPlayerEntry(code, event.getPlayer().getGameProfile()));
			}

			// Denying the login is how the code reaches the player; the login stays refused until
			// the binding exists.
			event.setResult(ResultedEvent.ComponentResult.denied(
				Component.text("请在群内输入\"/绑定 " + code + "\"来绑定玩家，群QQ号为123456789，本随机码只在10分钟内有效。", Style.style(NamedTextColor.RED)))
			);
		}
	}

	public int generateRandomCode() {
		// The first draw is the units digit, and the loop adds five more digits at tens through
		// hundred-thousands; for example, 7 followed by 2, 0, 5, 1, 4 gives
		// 7+20+0+5000+10000+400000 = 415027. The compound assignment narrows the double from
		// Math.pow back to int, and the loop condition tests the value against the codes already
		// pending.
		int code = random.nextInt(10);

		do {
			for (int j = 0; j < 5; j++) {
				int digit = random.nextInt(10);
				code += digit * Math.pow(10, j + 1);
			}
		} while (playerMap.containsKey(code));

		return code;
	}

	public PendingPlayerEntry getByCode(int code) {
		return playerMap.get(code);
	}

	static class PendingPlayerEntry {
		final int code;
		final GameProfile profile;
		int timeWaited = 0;

		private PendingPlayerEntry(int code, GameProfile profile) {
			this.code = code;
			this.profile = profile;
		}
	}
}
