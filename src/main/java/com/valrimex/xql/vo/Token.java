/*
 * Serializable pair of an IM token string and the user id it belongs to, both set and read through
 * plain accessors.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 融云token
 */
public class Token implements Serializable {

    private String token;
    private String userId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
