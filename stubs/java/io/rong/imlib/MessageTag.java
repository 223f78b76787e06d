/*
 * Stand-in for the RongIM SDK's message type annotation (not served by any registry): names a
 * MessageContent type on the wire (value) and says whether it is stored and counted as unread
 * (flag; counted when (flag & 2) != 0).
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    int NONE = 0;

    String value();

    int flag();
}
