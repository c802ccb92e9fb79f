package com.pelverel.pelverel_business.beans;

/**
 * One navigation drawer row: its title and its icon drawable id.
 */
public class DrawerListItem {

    private String title;
    private int icon;

    public DrawerListItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
