// Stand-in for the Velocity proxy: runs StarOcean and logs in each player name typed on a line.
package com.velocitypowered.proxy;

import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;

import org.slf4j.LoggerFactory;

import cybevel.mc.starocean.StarOcean;

public class Velocity
{
	public static void main(String[] args) throws Exception {
		ProxyServer server = new ProxyServer();
		start(server, Paths.get("plugins", "starocean"));

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String name = input.readLine(); name != null; name = input.readLine()) {
			if (!name.isBlank()) {
				System.out.println(login(server, name.trim()));
			}
		}
		server.getEventManager().fire(new ProxyShutdownEvent()).join();
	}

	public static void start(ProxyServer server, Path dataFolder) {
		StarOcean plugin = new StarOcean(server, LoggerFactory.getLogger("starocean"), dataFolder);
		server.getEventManager().register(plugin, plugin);
		server.getEventManager().fire(new ProxyInitializeEvent()).join();
	}

	public static String login(ProxyServer server, String name) {
		// Makes an offline-mode UUID with no authentication, unlike Velocity in online mode, which
		// uses the profile returned by authentication.
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		GameProfile profile = new GameProfile(id, name);
		var result = server.getEventManager().fire(new LoginEvent(() -> profile)).join().getResult();
		return result.getReasonComponent()
				.map(reason -> name + " was refused: " + ((TextComponent) reason).content())
				.orElse(name + " joined");
	}
}
