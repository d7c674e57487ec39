package com.beltenor.base;

/**
 * Told when a client is connected to the igrs base service.
 */
public interface IgrsBaseConnectListener {

	void onServiceConnected();

	/**
	 * Pairs with onServiceConnected; neither callback carries a reason or any other argument.
	 */
	void onServiceDisconnected();
}
