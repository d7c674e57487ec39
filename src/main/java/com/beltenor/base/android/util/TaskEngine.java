package com.beltenor.base.android.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The application's task engine: a cached thread pool for one-off background work and one timer
 * for periodic tasks.
 */
public class TaskEngine {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built engine.
	 */
	private static volatile TaskEngine instance;

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TaskEngine-worker");
			// Daemon threads, so pending work never keeps the process from exiting.
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * One timer thread runs every scheduled task in turn, so a slow task delays the others. A task
	 * that throws ends the timer thread, and later schedule calls then throw.
	 */
	private final Timer timer = new Timer("TaskEngine-timer", true);

	private TaskEngine() {
	}

	public static TaskEngine getInstance() {
		if (instance == null) {
			synchronized (TaskEngine.class) {
				if (instance == null) {
					instance = new TaskEngine();
				}
			}
		}
		return instance;
	}

	/** Runs the task on a pool thread; an exception it throws stays in the returned Future. */
	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	/** Runs the task after delay ms and then every period ms until it is cancelled. */
	public void schedule(TimerTask task, long delay, long period) {
		timer.schedule(task, delay, period);
	}
}
