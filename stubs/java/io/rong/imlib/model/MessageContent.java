/*
 * Stand-in for the RongIM SDK's message content base class (not served by any registry).
 * Subclasses carry a MessageTag and a public (byte[]) constructor that decodes what encode() wrote.
 */
package io.rong.imlib.model;

public abstract class MessageContent {

    public abstract byte[] encode();
}
