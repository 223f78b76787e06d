/*
 * Read-only serializable product entry of name, picture, price and an external item id; price is a
 * boxed Double, so it can read as null.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 商品
 */
public class ProdVo implements Serializable {

    private String name;
    private String photo;
    private Double price;
    private String taobaoId;

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public Double getPrice() {
        return price;
    }

    public String getTaobaoId() {
        return taobaoId;
    }
}
