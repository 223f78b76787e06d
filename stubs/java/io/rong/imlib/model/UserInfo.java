/*
 * Stand-in for the RongIM SDK's user info (not served by any registry): id, display name and
 * avatar of a chat user, as cached by RongIM.refreshUserInfoCache.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;
    private final String name;
    private final Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getUserId() {
        return userId;
    }
}
