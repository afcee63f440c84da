// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent
{
	final class ComponentResult {
		private final Component reason;

		private ComponentResult(Component reason) {
			this.reason = reason;
		}

		public boolean isAllowed() {
			return reason == null;
		}

		public Optional<Component> getReasonComponent() {
			return Optional.ofNullable(reason);
		}

		public static ComponentResult allowed() {
			return new ComponentResult(null);
		}

		public static ComponentResult denied(Component reason) {
			return new ComponentResult(reason);
		}
	}
}
