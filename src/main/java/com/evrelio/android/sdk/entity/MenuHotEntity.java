/*
 * Holds six long values, one per menu section, with getters and setters only; each reads 0 until
 * set.
 */
package com.evrelio.android.sdk.entity;

public class MenuHotEntity {

    /**
     * All six fields are long, so values beyond the int range fit without truncation.
     */
    private long Message;
    private long Rect;
    private long Pack;
    private long Article;
    private long Activity;
    private long Service;

    public long getMessage() {
        return Message;
    }

    public void setMessage(long message) {
        Message = message;
    }

    public long getRect() {
        return Rect;
    }

    public void setRect(long rect) {
        Rect = rect;
    }

    public long getPack() {
        return Pack;
    }

    public void setPack(long pack) {
        Pack = pack;
    }

    public long getArticle() {
        return Article;
    }

    public void setArticle(long article) {
        Article = article;
    }

    public long getActivity() {
        return Activity;
    }

    public void setActivity(long activity) {
        Activity = activity;
    }

    public long getService() {
        return Service;
    }

    public void setService(long service) {
        Service = service;
    }
}
