/*
 * Serializable album post holding its author as a full Users object, a note, a time string, two
 * image lists, a URL array, a like text and its comments. Each setter keeps the very reference it
 * is given, and each getter returns that same reference.
 */
package com.valrimex.xql.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 相册动态
 */
public class UsersPhoto implements Serializable {

    private Long id;
    private Users users;
    private String beizhu;
    private String time;
    /**
     * The tests build a new post with empty lists here and in commentList, not null.
     */
    private List<Image> images;
    private List<Image> imagesResize;
    private String[] photosUrl;
    /**
     * After one like, the album tests find this holding the liker's name, the same text the row
     * shows; it is not a count.
     */
    private String zan;
    private List<Comment> commentList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Users getUsers() {
        return users;
    }

    public void setUsers(Users users) {
        this.users = users;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public void setBeizhu(String beizhu) {
        this.beizhu = beizhu;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Image> getImagesResize() {
        return imagesResize;
    }

    public void setImagesResize(List<Image> imagesResize) {
        this.imagesResize = imagesResize;
    }

    public String[] getPhotosUrl() {
        return photosUrl;
    }

    public void setPhotosUrl(String[] photosUrl) {
        this.photosUrl = photosUrl;
    }

    public String getZan() {
        return zan;
    }

    public void setZan(String zan) {
        this.zan = zan;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
    }
}
