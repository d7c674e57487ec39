package com.beltenor.base.android.listener;

/**
 * Receives the result code of an asynchronous request.
 */
public interface IgrsResultListener {

	/**
	 * The code is the only value passed back, so the listener has to know which request it
	 * answers.
	 */
	void result(int errorCode);
}
