package com.beltenor.base.common;

import com.beltenor.base.ProviderRemoteService;

/**
 * A module loaded by ProviderRemoteService: built through a public (String moduleName)
 * constructor, then initialized, started, and at the end stopped and destroyed.
 */
public interface IModule {

	void initialize(ProviderRemoteService server);

	/**
	 * May throw IllegalStateException; BaseModule's default never does.
	 */
	void start() throws IllegalStateException;

	void stop();

	void destroy();
}
