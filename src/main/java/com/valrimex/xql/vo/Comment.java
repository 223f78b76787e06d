/*
 * Holds a commenter name and comment text as Serializable fields with plain getters and setters.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 相册评论
 */
public class Comment implements Serializable {

    private String usersName;
    private String comment;

    public String getUsersName() {
        return usersName;
    }

    public void setUsersName(String usersName) {
        this.usersName = usersName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
