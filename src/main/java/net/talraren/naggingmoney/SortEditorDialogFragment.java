/*
 * Shows a dialog listing the rows of a configurable table in their stored sort order, lets the
 * user drag them into a new order, and on OK writes each row's new position back as its sort
 * value. Callers set TITLE, TABLE and the field and filter fields before the dialog is created,
 * because onCreateDialog builds the view and calls refresh, which queries with them at once.
 * refresh turns each row into an (id, name) pair in Items and hands the list to a drag adapter.
 * The OK handler walks Items, then notifies CloseHandler.
 */
package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class SortEditorDialogFragment extends BaseDialogFragment {
	DragListView listView = null;
	/**
	 * TITLE, TABLE, FIELD_NAME, FIELD_SORT and WHERE_COND are put into the SQL text by
	 * String.format; an empty TABLE makes refresh load nothing and OK write nothing.
	 */
	String TITLE = "";
	String TABLE = "";
	String FIELD_NAME = "name";
	String FIELD_SORT = "sort";
	String WHERE_COND = "1=1";
	/**
	 * Receives message 0 after OK has written the order; when left null, nothing is notified.
	 */
	Handler CloseHandler = null;

	/**
	 * (database id, display name) pairs in display order, rebuilt by every refresh call.
	 */
	ArrayList<Pair<Long, String>> Items;
	ViewGroup layout;

	public SortEditorDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.fragment_sort_editor, null);
		listView = layout.findViewById(R.id.listView);

		builder.setTitle(TITLE).setView(layout)
				.setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						if (!TABLE.isEmpty()) {
							// Persist the new order as 1-based sort values
							for (int i = 0; i < Items.size(); i++) {
								Pair<Long, String> item = Items.get(i);
								String id = String.valueOf(item.first);
								String name = item.second;
								// Positions start at 1: with three rows, the row at position 0
								// with id 42 gets UPDATE table SET sort=1 WHERE id=42, the next
								// one sort=2 and the last one sort=3.
								String sql = String.format(
										"UPDATE %s SET %s=%d WHERE id=%s",
										TABLE, FIELD_SORT, (i + 1), id);
								DB.exec(sql);
							}
							// Sent only after every UPDATE has run, and only when TABLE is set;
							// Cancel sends nothing.
							if (CloseHandler != null)
								CloseHandler.sendEmptyMessage(0);
						}
					}
				}).setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// Must run after listView is found above, since refresh configures that view.
		refresh();

		return builder.create();
	}

	public void refresh() {
		listView.setDragListListener(new DragListView.DragListListener() { // set
																			// drag
																			// listener
			@Override
			public void onItemDragStarted(int position) {
			}

			@Override
			public void onItemDragging(int itemPosition, float x, float y) {
			}

			@Override
			public void onItemDragEnded(int fromPosition, int toPosition) {
			}

		});

		Items = new ArrayList<>();
		if (!TABLE.isEmpty()) {
			// Rows arrive in ascending FIELD_SORT order, so pressing OK without dragging renumbers
			// the same order as 1..n.
			String sql = String.format("SELECT id,%s FROM %s WHERE %s ORDER BY %s ASC", FIELD_NAME, TABLE, WHERE_COND, FIELD_SORT);
			ArrayList<Hashtable<String, String>> rows = DB.getAll(sql);
			for (int i = 0; i < rows.size(); i++) {
				Hashtable<String, String> row = rows.get(i);
				String id = row.get("id");
				String name = row.get(FIELD_NAME);
				// Long.valueOf throws if a row's id is missing or not numeric.
				Items.add(new Pair(Long.valueOf(id), name));
			}
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()); // setup
																					// layout
																					// manager
		listView.setLayoutManager(layoutManager);
		// Rows are dragged by the view with id R.id.image, and dragging on long press is turned
		// off.
		ItemAdapter adapter = new ItemAdapter(Items,
				R.layout.listview_item_sort, R.id.image, false);
		listView.setAdapter(adapter, true); // set adapter
		listView.setCanDragHorizontally(false); // set drag horizontally

	}

	public class ItemAdapter extends
			DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

		private int mLayoutId;
		private int mGrabHandleId;

		public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId,
				int grabHandleId, boolean dragOnLongPress) {
			super(dragOnLongPress);
			mLayoutId = layoutId;
			mGrabHandleId = grabHandleId;
			// Stable ids come from getItemId, which returns the database id, so each id must be
			// unique within the list.
			setHasStableIds(true);
			setItemList(list);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					mLayoutId, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			String text = mItemList.get(position).second;
			holder.mText.setText(text);
			// The row's name is also stored as the item view's tag.
			holder.itemView.setTag(text);
		}

		@Override
		public long getItemId(int position) {
			return mItemList.get(position).first;
		}

		public class ViewHolder extends DragItemAdapter.ViewHolder {
			public TextView mText;

			public ViewHolder(final View itemView) {
				super(itemView, mGrabHandleId);
				mText = itemView.findViewById(R.id.text);
			}

			@Override
			public void onItemClicked(View view) {
			}

			@Override
			public boolean onItemLongClicked(View view) {
				// Returning true marks the long click as handled.
				return true;
			}
		}
	}
}
