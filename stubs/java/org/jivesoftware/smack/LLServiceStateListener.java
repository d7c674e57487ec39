// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project. Only used as a parameter type, so it has no methods.
package org.jivesoftware.smack;

public interface LLServiceStateListener {
}
