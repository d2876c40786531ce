package z9.drivers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of one driver in its thread group, numbered after a common name prefix.
 */
public class TrackingThreadFactory implements ThreadFactory {

	private final ThreadGroup threadGroup;
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public TrackingThreadFactory(ThreadGroup threadGroup, String prefix) {
		this.threadGroup = threadGroup;
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(threadGroup, r, prefix + "-" + count.incrementAndGet());
	}
}
