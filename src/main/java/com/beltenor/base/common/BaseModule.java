package com.beltenor.base.common;

import android.content.Intent;
import android.os.IBinder;

import com.beltenor.base.ProviderRemoteService;

/**
 * Base of the service modules; the lifecycle methods do nothing unless a module overrides them.
 */
public abstract class BaseModule implements IModule {

	private final String moduleName;

	public BaseModule(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public void initialize(ProviderRemoteService server) {
	}

	@Override
	public void start() throws IllegalStateException {
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
	}

	/** A module that offers no binder returns null. */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Modules without a worker of their own count as running. */
	public boolean isCheckRunning() {
		return true;
	}

	/**
	 * The default stops and starts again; WriterThread overrides this to keep its connection.
	 */
	public void reStart() {
		stop();
		start();
	}
}
