// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public class LoginEvent implements ResultedEvent
{
	private final Player player;
	private ComponentResult result = ComponentResult.allowed();

	public LoginEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	public ComponentResult getResult() {
		return result;
	}

	/**
	 * No null check here, unlike Velocity.
	 */
	public void setResult(ComponentResult result) {
		this.result = result;
	}
}
