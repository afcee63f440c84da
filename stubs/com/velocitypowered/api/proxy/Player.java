// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.util.GameProfile;

public interface Player
{
	GameProfile getGameProfile();
}
