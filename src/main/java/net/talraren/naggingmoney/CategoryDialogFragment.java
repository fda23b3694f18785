package net.talraren.naggingmoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.util.ArrayList;

/**
 * Item picker: lists the categories (App.ITEM_TYPE_CSV; the position is the item type), then the
 * items of the chosen one: the user's own expense or income (PI_TYPE) names of that type, and the
 * known items and keywords of that type. The pick goes to the screen that opened it, its parent
 * fragment: ChatFragment.setItem (with the category through setItemType) or SearchFragment.setItem.
 */
public class CategoryDialogFragment extends BaseDialogFragment {

	public int PI_TYPE = 1;

	private static final String BACK = "← 返回分類";

	AlertDialog dialog;
	ListView listView;
	String[] categories;
	int itemType = 0;
	ArrayList items;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		categories = Util.toArray(App.ITEM_TYPE_CSV);
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (items == null) {
					showItems(position + 1);
				} else if (position == 0) {
					showCategories();
				} else {
					pick((String) items.get(position));
				}
			}
		});
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle("選擇項目")
				.setView(listView)
				.setNegativeButton(Util.DIALOG_CANCEL, null)
				.create();
		showCategories();
		return dialog;
	}

	/** Every category but the first, "unsorted" (0). */
	private void showCategories() {
		items = null;
		ArrayList names = new ArrayList();
		for (int i = 1; i < categories.length; i++) {
			names.add(categories[i]);
		}
		dialog.setTitle("選擇分類");
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Util.toArray(names)));
	}

	private void showItems(int type) {
		ArrayList names = DB.getCol(
				"SELECT name FROM post_list WHERE user_id=? AND type=? AND item_type=? AND name<>'' GROUP BY name"
						+ " UNION SELECT name FROM item WHERE item_type=? AND name<>''"
						+ " UNION SELECT name FROM keyword WHERE item_type=? AND name<>''",
				App.UserId, PI_TYPE, String.valueOf(type), String.valueOf(type), String.valueOf(type));
		if (names.isEmpty()) {
			Util.showToast(categories[type] + "還沒有項目");
			return;
		}
		itemType = type;
		items = names;
		items.add(0, BACK);
		dialog.setTitle(categories[type]);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Util.toArray(items)));
	}

	private void pick(String name) {
		Fragment parent = getParentFragment();
		if (parent instanceof ChatFragment) {
			((ChatFragment) parent).setItem(name);
			((ChatFragment) parent).setItemType(itemType);
		} else if (parent instanceof SearchFragment) {
			((SearchFragment) parent).setItem(name);
		}
		dismiss();
	}
}
