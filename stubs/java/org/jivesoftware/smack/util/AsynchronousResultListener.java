// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project: the result of an asynchronous start.
package org.jivesoftware.smack.util;

public interface AsynchronousResultListener {

	/** code 2000 ok, 2001 failed. */
	void back(int code);
}
