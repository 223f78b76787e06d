/*
 * Serializable memorial-day entry tied to a device identifier. It holds an id, a time string, a
 * note and a day count through plain get/set pairs. The count is stored as given, since nothing
 * here works it out from the time.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 纪念日
 */
public class MemorialDay implements Serializable {

    private Long id;
    private String imei;
    private String time;
    private String beizhu;
    private int betweenDays;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public void setBeizhu(String beizhu) {
        this.beizhu = beizhu;
    }

    public int getBetweenDays() {
        return betweenDays;
    }

    public void setBetweenDays(int betweenDays) {
        this.betweenDays = betweenDays;
    }
}
