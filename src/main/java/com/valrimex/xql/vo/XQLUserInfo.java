/*
 * Immutable serializable chat-user record of id, display name and avatar: the constructor sets all
 * three once and only getters follow, so a change needs a new instance.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 保存在SD卡上的聊天用户信息
 */
public class XQLUserInfo implements Serializable {

    private String userId;
    private String userName;
    private String userAvatar;

    public XQLUserInfo(String userId, String userName, String userAvatar) {
        this.userId = userId;
        this.userName = userName;
        this.userAvatar = userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }
}
