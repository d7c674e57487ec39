// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project.
package org.jivesoftware.smack;

public interface LLChatListener {

	/** Called when a chat with a peer is created, before its first message is delivered. */
	void newChat(LLChat chat);
}
