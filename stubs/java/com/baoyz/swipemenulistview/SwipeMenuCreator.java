package com.baoyz.swipemenulistview;

/*
 * Stand-in for com.baoyz.swipemenulistview (not served here): a small working replacement holding
 * only what the app calls. The creator fills the menu of each row of a SwipeMenuListView.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
