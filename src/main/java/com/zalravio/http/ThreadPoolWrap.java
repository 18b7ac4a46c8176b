/*
 * Runs background work on one lazily created, process-wide fixed pool of four threads; tasks
 * beyond four wait in the executor's unbounded queue. getThreadPool is synchronized, so concurrent
 * first calls create only one pool. The threads are daemons named exam-pool-1, exam-pool-2 and so
 * on.
 */
package com.zalravio.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool of background threads for the network and database work.
 */
public class ThreadPoolWrap {

	private static final int POOL_SIZE = 4;

	private static ThreadPoolWrap mThreadPoolWrap;

	private final ExecutorService mExecutor;

	private ThreadPoolWrap() {
		// The counter is atomic because the pool may call the factory from several threads as it
		// fills.
		final AtomicInteger count = new AtomicInteger(1);
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "exam-pool-" + count.getAndIncrement());
				// 守护线程，不阻止进程退出
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public synchronized static ThreadPoolWrap getThreadPool() {
		if (mThreadPoolWrap == null) {
			mThreadPoolWrap = new ThreadPoolWrap();
		}
		return mThreadPoolWrap;
	}

	public void executeTask(Runnable task) {
		mExecutor.execute(task);
	}
}
