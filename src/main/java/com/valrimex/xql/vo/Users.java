/*
 * Serializable profile of one user, keyed by a device identifier, with profile text, birthday,
 * location, a partner link and activity times. Every field is a boxed value or an object, so any
 * of them can be null. Most fields are plain get/set pairs, but city, address, lat and lng have
 * getters only, so nothing in this class assigns them.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户
 */
public class Users implements Serializable {

    private String imei;
    private String code;
    private String name;
    private String avatar;
    private String sex;
    private String mobile;
    private Date birthday;
    private String qianming;
    private String city;
    private String address;
    /**
     * Boxed Double, so a record without coordinates reads as null rather than 0.0, and callers
     * that unbox it must check first.
     */
    private Double lat;
    private Double lng;
    /**
     * In the tests' pairing, each of two users gets the other's identifier here, and time is set
     * to the moment they paired.
     */
    private String friendImei;
    private Date time;
    private Date alivetime;
    /**
     * Settable while the coordinates are not, so the distance is stored as supplied and is never
     * worked out from lat and lng here.
     */
    private Double distance;
    private Long online;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getQianming() {
        return qianming;
    }

    public void setQianming(String qianming) {
        this.qianming = qianming;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getFriendImei() {
        return friendImei;
    }

    public void setFriendImei(String friendImei) {
        this.friendImei = friendImei;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getAlivetime() {
        return alivetime;
    }

    public void setAlivetime(Date alivetime) {
        this.alivetime = alivetime;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Long getOnline() {
        return online;
    }

    public void setOnline(Long online) {
        this.online = online;
    }
}
