// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.util;

import java.util.UUID;

public final class GameProfile
{
	private final UUID id;
	private final String name;

	public GameProfile(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getUndashedId() {
		return id.toString().replace("-", "");
	}
}
