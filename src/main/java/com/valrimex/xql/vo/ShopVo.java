/*
 * Read-only serializable shop entry of id, name and picture; with no setters, code in this class
 * never assigns them.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 店铺
 */
public class ShopVo implements Serializable {

    private String id;
    private String name;
    private String photo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
