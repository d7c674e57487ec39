// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project: told when a link-local peer appears or leaves.
package org.jivesoftware.smack;

public interface LLPresenceListener {

	/** Called on the first resolve of a service name. */
	void presenceNew(LLPresence presence);

	/** Called when a service name is gone. */
	void presenceRemove(LLPresence presence, boolean serviceNameReplace);
}
