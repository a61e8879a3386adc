/*
 * Stand-in for the newpopupmenu library's MenuItem, which no registry here serves: an id, a title
 * and an icon.
 */
package com.selraro.android.lib.newpopupmenu;

import android.graphics.drawable.Drawable;

public class MenuItem {
    private final int mItemId;
    private final String mTitle;
    private Drawable mIcon;

    MenuItem(int itemId, String title) {
        mItemId = itemId;
        mTitle = title;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }
}
