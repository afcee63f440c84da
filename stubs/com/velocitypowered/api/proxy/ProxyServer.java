// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

public class ProxyServer
{
	private final EventManager eventManager = new EventManager();
	private final Scheduler scheduler = new Scheduler();

	public EventManager getEventManager() {
		return eventManager;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}
}
