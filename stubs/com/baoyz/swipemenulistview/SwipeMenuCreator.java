/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which the registry does
 * not serve: builds the menu that SwipeMenuListView opens on a row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
