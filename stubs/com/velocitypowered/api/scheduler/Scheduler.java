// Stand-in for the Velocity API, not served here: only what this project calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler
{
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "scheduler");
		thread.setDaemon(true);
		return thread;
	});

	public TaskBuilder buildTask(Object plugin, Runnable task) {
		return new TaskBuilder(task);
	}

	public class TaskBuilder {
		private final Runnable task;
		private Duration repeat;

		private TaskBuilder(Runnable task) {
			this.task = task;
		}

		public TaskBuilder repeat(Duration repeat) {
			this.repeat = repeat;
			return this;
		}

		public void schedule() {
			// Needs repeat set, unlike Velocity, which runs a task without repeat once.
			executor.scheduleAtFixedRate(task, 0, repeat.toMillis(), TimeUnit.MILLISECONDS);
		}
	}
}
