/*
 * Holds one card record as Serializable fields with plain getters and setters and no checks.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;

/**
 * 动态(首页卡片): type 0闹钟 1纪念日 2相册
 */
public class Dongtai implements Serializable {

    /**
     * A boxed Long, so it can be null.
     */
    private Long id;
    private String imei;
    /**
     * The type code is a String, so callers compare it as text rather than as a number.
     */
    private String type;
    private String content;
    private String time;
    private String url;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
