package com.weldedor.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs tasks on the given executor, one at a time; a task that is still waiting when a newer one
 * arrives is dropped, so only the latest waiting task runs.
 */
public class LatestTaskExecutor implements Executor {
	private final ExecutorService executor;
	private final AtomicReference<Runnable> pending = new AtomicReference<Runnable>();
	private final AtomicBoolean running = new AtomicBoolean();

	public LatestTaskExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public void execute(Runnable task) {
		pending.set(task);
		if (running.compareAndSet(false, true)) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Runnable latest = pending.getAndSet(null);
					try {
						if (latest != null) {
							latest.run();
						}
					} finally {
						running.set(false);
						if (pending.get() != null && running.compareAndSet(false, true)) {
							executor.execute(this);
						}
					}
				}
			});
		}
	}
}
