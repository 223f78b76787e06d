/*
 * Stand-in for the RongIM SDK's conversation model (not served by any registry): only the
 * private (one to one) conversation type the app uses.
 */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE("private");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
