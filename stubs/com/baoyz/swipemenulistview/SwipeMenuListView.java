/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which the registry does
 * not serve. A ListView whose rows open a menu when swiped to the left: the menu's buttons come from
 * the SwipeMenuCreator, appear at the row's right end, and a tap on one tells the
 * OnMenuItemClickListener (row position, menu, button index). The menu closes after the tap unless
 * the listener returns true, on a swipe to the right, or when another row is touched.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Wraps the caller's adapter so that each row sits in a horizontal layout. Only the row at
 * openPosition gets its menu, and the menu is built anew from the creator each time that row is
 * bound. A swipe that passes the touch slop and is more than twice as wide as it is tall cancels
 * the list's own handling of the gesture. Lifting the finger left of the start point opens that
 * row's menu, and anything else closes it. Unlike the library, no menu slides out: it appears or
 * disappears at once when setOpenPosition makes the list rebind its rows.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    private MenuAdapter menuAdapter;
    private int openPosition = INVALID_POSITION;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    private void setOpenPosition(int position) {
        if (openPosition == position)
            return;
        openPosition = position;
        if (menuAdapter != null)
            menuAdapter.notifyDataSetChanged();
    }

    private OnTouchListener touchListener;

    /** The listener sees every touch, the swipes that open the menus included, as the library's does. */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null && touchListener.onTouch(this, ev))
            return true;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            swiping = false;
            if (openPosition != INVALID_POSITION && downPosition != openPosition)
                setOpenPosition(INVALID_POSITION);
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (!swiping && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > 2 * Math.abs(dy)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping)
                return true;
            break;
        case MotionEvent.ACTION_UP:
            if (swiping) {
                swiping = false;
                if (ev.getX() < downX && creator != null)
                    setOpenPosition(downPosition);
                else
                    setOpenPosition(INVALID_POSITION);
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            swiping = false;
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Puts each row of the caller's adapter beside its (hidden or shown) menu. */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override public int getCount() { return adapter.getCount(); }
        @Override public Object getItem(int position) { return adapter.getItem(position); }
        @Override public long getItemId(int position) { return adapter.getItemId(position); }
        @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View old = row == null ? null : row.getChildAt(0);
            View content = adapter.getView(position, old, parent);
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
            }
            // A new content view replaces the whole row, while a reused one only loses the menu
            // left over from its last binding, so a recycled row never shows another row's menu.
            if (content != old) {
                row.removeAllViews();
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
                row.addView(content, new LinearLayout.LayoutParams(0, height, 1f));
            } else if (row.getChildCount() > 1) {
                row.removeViewAt(1);
            }
            if (creator != null && position == openPosition)
                row.addView(menuView(position), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return row;
        }

        private View menuView(final int position) {
            final SwipeMenu menu = new SwipeMenu();
            creator.create(menu);
            LinearLayout box = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setText(item.getTitle());
                button.setTextColor(item.getTitleColor());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                button.setGravity(Gravity.CENTER);
                if (item.getIcon() != 0)
                    button.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null || !listener.onMenuItemClick(position, menu, index))
                            setOpenPosition(INVALID_POSITION);
                    }
                });
                int width = item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
                box.addView(button, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return box;
        }
    }
}
