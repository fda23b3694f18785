/*
 * Stand-in for woxthebox DragListView 1.2.x (not served by the registries): a RecyclerView whose
 * rows are dragged by their grab handle (or anywhere on the row when the adapter drags on long
 * press) and dropped on the row under the finger; the adapter's list takes the new order.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {
    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    private final RecyclerView mRecyclerView;
    private DragItemAdapter<?, ?> mAdapter;
    private DragListListener mListener;
    private boolean mCanDragHorizontally = true;
    private int mDragFrom = RecyclerView.NO_POSITION;
    private int mDragTo;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        mListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    private int positionAt(float x, float y) {
        View child = mRecyclerView.findChildViewUnder(x, y);
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mAdapter != null) {
            View child = mRecyclerView.findChildViewUnder(ev.getX(), ev.getY());
            if (child != null) {
                DragItemAdapter.ViewHolder holder = (DragItemAdapter.ViewHolder) mRecyclerView.getChildViewHolder(child);
                Rect grab = new Rect();
                holder.mGrabView.getDrawingRect(grab);
                offsetDescendantRectToMyCoords(holder.mGrabView, grab);
                // With drag on long press, a drag starts here on touch-down anywhere on the row,
                // with no wait; the library waits for a long press. Rows also stay in place until
                // the drop (772), whereas the library moves them while the finger moves.
                if (mAdapter.mDragOnLongPress || grab.contains((int) ev.getX(), (int) ev.getY())) {
                    mDragFrom = mDragTo = holder.getAdapterPosition();
                    if (mListener != null) mListener.onItemDragStarted(mDragFrom);
                    return true;
                }
            }
        }
        return mDragFrom != RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == RecyclerView.NO_POSITION) return super.onTouchEvent(ev);
        float x = mCanDragHorizontally ? ev.getX() : getWidth() / 2f;
        int pos = positionAt(x, ev.getY());
        if (pos != RecyclerView.NO_POSITION) mDragTo = pos;
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mListener != null) mListener.onItemDragging(mDragFrom, ev.getX(), ev.getY());
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int from = mDragFrom;
            mDragFrom = RecyclerView.NO_POSITION;
            if (mDragTo != from) mAdapter.moveItem(from, mDragTo);
            if (mListener != null) mListener.onItemDragEnded(from, mDragTo);
        }
        return true;
    }
}
