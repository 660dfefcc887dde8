package com.jalrovik.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named with the given prefix followed by a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;

	/**
	 * Starts at 1 and is atomic, so threads created at the same time get distinct numbers: prefix
	 * "reader-" gives reader-1, reader-2 and so on.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, prefix + threadNumber.getAndIncrement());
	}
}
