package com.baoyz.swipemenulistview;

/*
 * Stand-in for com.baoyz.swipemenulistview (not served here): the items a row shows when it is
 * swiped open, filled by the SwipeMenuCreator.
 */

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final Context mContext;
    final List<SwipeMenuItem> mItems = new ArrayList<>();

    SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
