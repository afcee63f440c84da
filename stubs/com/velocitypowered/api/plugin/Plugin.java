// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.plugin;

public @interface Plugin {
	String id();
}
