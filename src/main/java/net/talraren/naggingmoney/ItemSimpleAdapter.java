/*
 * Binds ledger rows to list item views and adds per-row behaviour on top of the base SimpleAdapter
 * mapping. For each position it tags the view with the row id and fills text fields through
 * Util.setViewData, with image views skipped. It then labels and colours the type field and loads
 * a 40x40 thumbnail when the row has a photo. AccountName decides the direction of a transfer, and
 * FromFragment supplies the fragment manager used to show the full photo.
 */
package net.talraren.naggingmoney;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eclipse.Util;
import eclipse.adapter.SimpleAdapter;
import eclipse.v4.ImageViewFragment;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ItemSimpleAdapter extends SimpleAdapter{
    /**
     * Compared with a transfer row's src and dest. If it matches neither, the type label's text is
     * left unchanged.
     */
    public String AccountName = "";
    public Fragment FromFragment = null;

    public ItemSimpleAdapter(Context context, List<? extends Map<String, String>> data,
                             int resource, String[] from, int[] to) {

        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = super.getView(position, convertView, parent);

        Hashtable row = (Hashtable)mData.get(position);
        // The row id is stored as the view tag so the record can be found from the view.
        view.setTag( row.get("id") );
        Util.log("tag:" + row.get("id"));

        String type = (String) row.get("type");
        String src  = (String) row.get("src");
        String dest = (String) row.get("dest");

        // The flag is set before every setViewData call; the photo view is filled by hand further
        // down.
        Util.SETVIEWDATA_IMAGEVIEW_SKIP = true; //Image views are filled manually below
        Util.setViewData((ViewGroup)view, mTo, mFrom, row);

        TextView tvType = (TextView)view.findViewWithTag("type");
        // A null type is treated as empty, so the row falls into the final branch.
        if ( type == null ) type ="";
        if ( type.equals("1") ) { //支出
            tvType.setText("支出");
            tvType.setBackgroundColor(Color.parseColor("#33CCFF"));

        } else if ( type.equals("3") ) { //收入
            tvType.setText("收入");
            tvType.setBackgroundColor(Color.parseColor("#99DD99"));

        } else if ( type.equals("4") ) { //轉帳
            // A transfer is labelled as outgoing when this account is the source and incoming when
            // it is the destination.
            if ( AccountName.equals(src) ) {
                tvType.setText("轉出");
            } else if ( AccountName.equals(dest) ) {
                tvType.setText("轉入");
            }
            tvType.setBackgroundColor(Color.parseColor("#B3B3D9"));

        } else {
            // Unknown types clear both text and background, so a recycled view does not keep the
            // previous row's label.
            tvType.setText("");
            tvType.setBackgroundColor(Color.TRANSPARENT);
        }

        ImageView iv = (ImageView)view.findViewById(R.id.post_photo);
        String path = (String)row.get("post_photo");
        if ( path == null ) path = "";

        if ( !path.isEmpty() ) {
            App.setPicThumbnail(iv, path, 40, 40);
            // The path is stored on the view so the click listener opens the photo of the row
            // currently bound, even when the view has been recycled.
            iv.setTag( path );
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = (String)view.getTag();
                    ImageViewFragment p = new ImageViewFragment();
                    p.IMAGE = App.getPicPath(path);
                    // If FromFragment is null, tapping the photo does nothing.
                    if ( FromFragment != null ) p.show(FromFragment.getChildFragmentManager(), "");
                }
            });
        } else {
            iv.setImageDrawable(null); //For Recycler ImageView
            iv.setOnClickListener(null);
        }

        return view;
    }
}
