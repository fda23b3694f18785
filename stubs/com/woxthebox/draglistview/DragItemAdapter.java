/*
 * Stand-in for woxthebox DragListView 1.2.x's adapter (not served by the registries): a
 * RecyclerView adapter over a list whose rows DragListView moves.
 */
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList = new ArrayList<T>();
    boolean mDragOnLongPress;

    public DragItemAdapter(boolean dragOnLongPress) {
        mDragOnLongPress = dragOnLongPress;
    }

    /** The list is kept, not copied: a drag reorders it in place. */
    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Every bound row is shown here, because no floating copy follows the finger; the library
        // hides the row being dragged while its floating copy is drawn.
        holder.itemView.setVisibility(View.VISIBLE);
    }

    void moveItem(int from, int to) {
        mItemList.add(to, mItemList.remove(from));
        notifyItemMoved(from, to);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        final View mGrabView;

        public ViewHolder(View itemView, int handleResId) {
            super(itemView);
            View grab = itemView.findViewById(handleResId);
            mGrabView = grab != null ? grab : itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClicked(v);
                }
            });
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
