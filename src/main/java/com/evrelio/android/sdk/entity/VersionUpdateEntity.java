/*
 * Holds a version object, a menu list and image, two URLs and three long update times, with
 * getters and setters only.
 */
package com.evrelio.android.sdk.entity;

import java.util.ArrayList;

public class VersionUpdateEntity {

    private String MenuImage;
    private VersionEntity Version;
    private String NoticeUrl;
    private String UserCenterUrl;
    /**
     * NoticeUdate, VerUdate and MenuUdate share names with the parameters EvrelioVersionUpdate
     * sends, whose values come from the NOTICE_UPDATE, VER_UPDATE and MEMU_UPDATE preferences.
     * Nothing here writes those preferences back.
     */
    private long NoticeUdate;
    private long VerUdate;
    private long MenuUdate;
    /**
     * Menus is stored and returned by reference and is null until set; nothing here sorts it by
     * MenuEntity SortIndex.
     */
    private ArrayList<MenuEntity> Menus;

    public String getMenuImage() {
        return MenuImage;
    }

    public void setMenuImage(String MenuImage) {
        this.MenuImage = MenuImage;
    }

    public VersionEntity getVersion() {
        return Version;
    }

    public void setVersion(VersionEntity Version) {
        this.Version = Version;
    }

    public String getNoticeUrl() {
        return NoticeUrl;
    }

    public void setNoticeUrl(String NoticeUrl) {
        this.NoticeUrl = NoticeUrl;
    }

    public String getUserCenterUrl() {
        return UserCenterUrl;
    }

    public void setUserCenterUrl(String UserCenterUrl) {
        this.UserCenterUrl = UserCenterUrl;
    }

    public long getNoticeUdate() {
        return NoticeUdate;
    }

    public void setNoticeUdate(long NoticeUdate) {
        this.NoticeUdate = NoticeUdate;
    }

    public long getVerUdate() {
        return VerUdate;
    }

    public void setVerUdate(long VerUdate) {
        this.VerUdate = VerUdate;
    }

    public long getMenuUdate() {
        return MenuUdate;
    }

    public void setMenuUdate(long MenuUdate) {
        this.MenuUdate = MenuUdate;
    }

    public ArrayList<MenuEntity> getMenus() {
        return Menus;
    }

    public void setMenus(ArrayList<MenuEntity> Menus) {
        this.Menus = Menus;
    }
}
