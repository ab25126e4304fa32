/*
 * A read-only update notice with getters and no setters or constructor, so values get in only
 * through reflection such as Gson; otherwise Forceupdate stays 0.
 */
package com.evrelio.android.sdk.entity;

/**
 * 版本更新信息：是否强制更新(1-强制,0-不强制)、更新标题、更新内容及下载地址
 */
public class VersionEntity {

    private int Forceupdate;
    private String Title;
    private String Content;
    private String Url;

    public int getForceupdate() {
        return Forceupdate;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public String getUrl() {
        return Url;
    }
}
