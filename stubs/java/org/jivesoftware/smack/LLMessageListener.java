// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface LLMessageListener {

	void processMessage(LLChat chat, Message message);
}
