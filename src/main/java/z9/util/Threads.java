/*
 * Makes scheduled executors whose threads come from the caller's factory; numThreads is the core
 * pool size, threads kept even while idle.
 */
package z9.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public final class Threads {

	private Threads() {
	}

	public static ScheduledExecutorService newScheduledExecutorService(ThreadFactory threadFactory, int numThreads) {
		return new ScheduledThreadPoolExecutor(numThreads, threadFactory);
	}
}
