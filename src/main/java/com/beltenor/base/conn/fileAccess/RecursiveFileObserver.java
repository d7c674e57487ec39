package com.beltenor.base.conn.fileAccess;

/**
 * Directory watcher kept by FileObserverModule. Nothing creates one yet, so there is no watch to
 * stop.
 */
public class RecursiveFileObserver {

	/**
	 * Does nothing, so calling it any number of times has no effect.
	 */
	public void stopWatching() {
	}
}
