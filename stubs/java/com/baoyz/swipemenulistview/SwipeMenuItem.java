package com.baoyz.swipemenulistview;

/*
 * Stand-in for com.baoyz.swipemenulistview (not served here): one button of a row's swipe menu.
 */

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    Drawable mBackground;
    String mTitle;
    int mTitleColor;
    int mTitleSize;
    int mWidth;

    /**
     * Ignores the context, which the library keeps.
     */
    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    // in sp
    public void setTitleSize(int size) {
        mTitleSize = size;
    }

    // in px
    public void setWidth(int width) {
        mWidth = width;
    }
}
