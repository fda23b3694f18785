/*
 * Binds each row of a list from a Hashtable in mData. For every key it finds a view in the
 * inflated row, by resource id if ids were given and by tag otherwise, and passes the key's value
 * to Util.setViewData. A view tagged "check" is shown, with the optional click handler, or hidden
 * according to SHOW_CHECK.
 */
package eclipse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class CustomArrayAdapter extends ArrayAdapter<Object> {
    Context mContext;
    int mResId;
    ArrayList mData;
    String[] mKeys = new String[0];
    String[] mTags = new String[0];
    /**
     * Empty arrays mean "not given". getView looks views up by id when mIds is non-empty and by
     * tag otherwise.
     */
    int[] mIds = new int[0];

    View.OnClickListener handler = null;

    public CustomArrayAdapter(Context context, ArrayList al, int res_id, String[] keys, int[] ids) {
        // The list is not handed to the superclass; getCount and getItem are overridden to read
        // mData instead.
        super(context, res_id);
        mContext = context;
        mResId = res_id;
        mData = al;
        mKeys = keys;
        mIds = ids;
    }

    public CustomArrayAdapter(Context context, ArrayList al, int res_id, String[] keys, String[] tags) {
        super(context, res_id);
        mContext = context;
        mResId = res_id;
        mData = al;
        mKeys = keys;
        mTags = tags;

    }

    public CustomArrayAdapter(Context context, ArrayList al, int res_id, String[] keys) {
        // Passes keys again as the tags, so each key is also the tag of the view it fills. For
        // example, key "name" fills the view tagged "name".
        this(context, al, res_id, keys, keys);
    }

    public boolean SHOW_CHECK = false;

    public void setOnCheckListener(View.OnClickListener l) {
        handler = l;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View row = convertView;
        // A recycled row is reused as is; every keyed view is rebound below, so its old values are
        // overwritten.
        if (row == null)
            row = inflater.inflate(mResId, parent, false);

        for (int i = 0; i < mKeys.length; i++) {
            String tag = "";
            int id = -1;
            String key = mKeys[i];
            // Whichever of mIds or mTags is used must be at least as long as mKeys, since it is
            // read at index i.
            if (mIds.length != 0)
                id = mIds[i];
            else
                tag = mTags[i];

            View view;
            if (mIds.length != 0)
                view = row.findViewById(id);
            else
                view = row.findViewWithTag(tag);

            if (view != null) {
                // Each mData entry must be a Hashtable. A missing key gives null, which is passed
                // on to setViewData.
                Hashtable ht = (Hashtable) mData.get(position);
                Object value = ht.get(key);
                Util.setViewData(view, value);
            }
        }
        // Checked on every call after binding, so a recycled row follows the current SHOW_CHECK.
        View check = row.findViewWithTag("check");
        if (check != null) {
            if (SHOW_CHECK) {
                check.setVisibility(View.VISIBLE);
                if (handler != null)
                    check.setOnClickListener(handler);
            } else
                check.setVisibility(View.GONE);
        }
        return row;
    }

}
