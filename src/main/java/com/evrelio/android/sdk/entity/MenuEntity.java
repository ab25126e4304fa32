/*
 * Holds one menu item: a code, a title, three icon strings, a URL, a sort position and an action
 * type. All are exposed through getters and setters with no logic.
 */
package com.evrelio.android.sdk.entity;

public class MenuEntity {

    private int ID;
    private String MenuCode;
    private int SortIndex;
    private String Title;
    private String NormalIcon;
    private String HoverIcon;
    private String ClickIcon;
    private String Url;
    private int ActionType;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getMenuCode() {
        return MenuCode;
    }

    public void setMenuCode(String MenuCode) {
        this.MenuCode = MenuCode;
    }

    /**
     * SortIndex is only stored here, so any ordering of menu items by it must happen in the
     * caller.
     */
    public int getSortIndex() {
        return SortIndex;
    }

    public void setSortIndex(int SortIndex) {
        this.SortIndex = SortIndex;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    /**
     * The three icon fields are independent strings; none falls back to another when null.
     */
    public String getNormalIcon() {
        return NormalIcon;
    }

    public void setNormalIcon(String NormalIcon) {
        this.NormalIcon = NormalIcon;
    }

    public String getHoverIcon() {
        return HoverIcon;
    }

    public void setHoverIcon(String HoverIcon) {
        this.HoverIcon = HoverIcon;
    }

    public String getClickIcon() {
        return ClickIcon;
    }

    public void setClickIcon(String ClickIcon) {
        this.ClickIcon = ClickIcon;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    /**
     * ActionType is a raw int with no constants or checks, so its meaning rests on whoever sets
     * and reads it.
     */
    public int getActionType() {
        return ActionType;
    }

    public void setActionType(int ActionType) {
        this.ActionType = ActionType;
    }
}
