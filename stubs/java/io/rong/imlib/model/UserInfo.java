/*
 * Stand-in for the RongIM SDK's user info (not served by any registry): id, display name and
 * avatar of a chat user for the kit's chat screens, which are not rebuilt, so none of it is kept.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    public UserInfo(String userId, String name, Uri portraitUri) {
    }
}
