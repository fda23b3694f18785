/*
 * Feeds a ListView one row per PointRecord, filling the date, description and points text views of
 * a cell_history_point_list row. The list may be null, in which case the count is zero. setRecords
 * only swaps the list, so the caller must call notifyDataSetChanged itself.
 */
package com.alnovik.checkme.history;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnovik.checkme.R;

import java.util.ArrayList;

public class PointHistoryAdapter extends BaseAdapter {

    /**
     * May be null until records arrive; the caller's list is stored without copying, so the two
     * share one list.
     */
    private ArrayList<PointRecord> records = null;
    private LayoutInflater inflater;

    public PointHistoryAdapter(LayoutInflater inflater, ArrayList<PointRecord> pointRecords) {
        this.inflater = inflater;
        this.records = pointRecords;
    }

    public PointRecord getRecord(int pos) {
        return records != null ? records.get(pos) : null;
    }

    public void setRecords(ArrayList<PointRecord> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return getRecord(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one; only when none is offered is a new
        // row inflated.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.cell_history_point_list, null);
        }

        // Reads the list directly, relying on getCount having returned zero while records was
        // null.
        PointRecord record = records.get(pos);
        ((TextView)convertView.findViewById(R.id.txtCompleteTime)).setText(record.date);
        ((TextView)convertView.findViewById(R.id.txtDesc)).setText(record.description);
        ((TextView)convertView.findViewById(R.id.txtPoint)).setText(record.points);
        return convertView;
    }
}
