/*
 * Read-only serializable record of a coordinate pair, an address text and a timestamp; with no
 * setters and no constructor that assigns them, code in this class never sets its fields.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 位置记录
 */
public class PositionRecord implements Serializable {

    private double lat;
    private double lng;
    private String address;
    private Date time;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public Date getTime() {
        return time;
    }
}
