/*
 * Supplies list rows for at most the first ten sites, each showing the title, whole-number
 * distance and reward in a cell_map_list row. It reads the list it was given directly, so a caller
 * that sorts that list and calls notifyDataSetChanged reorders the rows.
 */
package com.alnovik.checkme.discovery;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.map.MapSite;

import java.util.ArrayList;

public class ShopListAdapter extends BaseAdapter {

    private ArrayList<MapSite> shops = null;
    private LayoutInflater inflater;

    public ShopListAdapter(LayoutInflater inflater, ArrayList<MapSite> shops) {
        this.inflater = inflater;
        this.shops = shops;
    }

    public MapSite getShop(int pos) {
        return shops != null ? shops.get(pos) : null;
    }

    public void setShops(ArrayList<MapSite> shops) {
        this.shops = shops;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (shops != null) {
            // Caps rows at ten, e.g. 25 sites give 10 rows, 4 give 4, and null gives 0.
            count = (shops.size() > 10) ? 10 : shops.size();
        }
        return count;
    }

    @Override
    public Object getItem(int pos) {
        return getShop(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null) {
            // Inflated without a parent, so the row root's layout parameters are not applied.
            result = inflater.inflate(R.layout.cell_map_list, null);
        }

        if (shops != null && shops.size() > 0) {
            MapSite site = shops.get(pos);

            TextView label = (TextView) result.findViewById(R.id.txtName);
            label.setText(site.title);

            label = (TextView) result.findViewById(R.id.txtDistance);
            // The cast truncates the distance, e.g. 152.9 is shown as 152.
            label.setText(String.valueOf((int) site.distance));

            label = (TextView) result.findViewById(R.id.txtPoint);
            label.setText(String.valueOf(site.reward));
        }

        return result;
    }
}
