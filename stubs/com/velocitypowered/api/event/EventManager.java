// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager
{
	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	public void register(Object plugin, Object listener) {
		listeners.add(listener);
	}

	/** Calls, in the order of registration, each @Subscribe method that takes this kind of event. */
	public <E> CompletableFuture<E> fire(E event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						return CompletableFuture.failedFuture(e);
					}
				}
			}
		}
		return CompletableFuture.completedFuture(event);
	}
}
