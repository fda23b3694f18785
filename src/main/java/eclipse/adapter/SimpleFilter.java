/*
 * Filters a SimpleAdapter's rows by text. performFiltering picks rows from a full copy taken at
 * construction. publishResults then refills the list given to the constructor with those rows and
 * tells the adapter to redraw.
 */
package eclipse.adapter;

import android.widget.Filter;

import eclipse.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleFilter extends Filter {
    protected android.widget.SimpleAdapter mAdapter;
    protected List<? extends Map<String, ?>> mData;
    protected ArrayList mDataAll = new ArrayList();

    SimpleFilter(android.widget.SimpleAdapter a, List<? extends Map<String, ?>> data) {
        mAdapter = a;
        mData = data;
        // A separate copy, so clearing mData in publishResults never loses rows. Rows added to
        // data later are not included.
        mDataAll.addAll(data);
    }


    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String key = constraint != null ? constraint.toString() : null;
        FilterResults result = new FilterResults();
        // This runs on a worker thread, so the shown list mData changes only in publishResults.
        ArrayList al;
        // Null or empty text returns every row from the copy.
        if (key != null && key.length() > 0) {
            al = Util.filterArray(mDataAll, "contains[c]", key);
        } else {
            al = mDataAll;
        }
        result.count = al.size();
        result.values = al;

        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        mData.clear();
        // Copies the contents into the same list object given to the constructor instead of
        // replacing the reference.
        mData.addAll((ArrayList) results.values);
        mAdapter.notifyDataSetChanged();
    }
}
