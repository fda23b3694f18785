/*
 * Extends SimpleAdapter so each row's view is tagged with its id and shows an icon chosen by
 * account type; the totals row, having no id, gets a null tag and no icon load.
 */
package net.talraren.naggingmoney;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eclipse.Util;
import eclipse.adapter.SimpleAdapter;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AccountSimpleAdapter extends SimpleAdapter {

	public Fragment FromFragment = null;
	
	public AccountSimpleAdapter(Context context,
			List<? extends Map<String, String>> data, int listLayoutId,
			String[] names, int[] idx) {
		super(context, data, listLayoutId, names, idx);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		Hashtable row = (Hashtable) mData.get(position);
		String _id = (String) row.get("id");
		v.setTag(_id);//紀錄ID於TAG
		
		Util.log("tag:" + _id);
		
		//Dispose image
		if (_id != null) {
			String type = (String) row.get("type");
			List types = Util.toArrayList(App.ACCOUNT_TYPE_CSV);
			int itype = types.indexOf(type);
			itype++;
			
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			
			//tag改為account_99為其他種類
			if(itype==14) itype=99;
			
			// Image load failures are swallowed, leaving the icon unchanged.
			try {
				String name = String.format("file:///android_asset/account/account_%d@2x.png", itype);
				Bitmap b = Util.getBitmap(name);
				iv.setImageBitmap(b);
			} catch (Exception e) {
			}

		}
		return v;
	}

}
