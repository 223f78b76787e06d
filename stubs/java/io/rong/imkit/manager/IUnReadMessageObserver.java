/*
 * Stand-in for the RongIM kit's unread count observer (not served by any registry).
 */
package io.rong.imkit.manager;

public interface IUnReadMessageObserver {

    void onCountChanged(int count);
}
