/*
 * Queues runnables onto a single-thread executor, so tasks never overlap. Its daemon thread does
 * not hold the process open, and a thread killed by a failing task is replaced for the tasks after
 * it.
 */
package lib.common.support.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks in order on one background daemon thread.
 */
public class BackgroundExecutor
{
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "BackgroundExecutor");
		thread.setDaemon(true);
		return thread;
	});

	public static void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}
}
