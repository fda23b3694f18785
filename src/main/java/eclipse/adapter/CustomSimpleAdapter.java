/*
 * Adds three steps after SimpleAdapter's own row binding: alternating background colors, a
 * show/hide toggle for a view tagged "check", and loading the row map's "image" value into a view
 * tagged "image" through Util.setImageView.
 */
package eclipse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eclipse.Util;

import java.util.List;
import java.util.Map;

public class CustomSimpleAdapter extends android.widget.SimpleAdapter {
    public boolean SHOW_CHECK = false;
    public boolean ALTERNATE_COLOR = false;
    public int[] COLORS = new int[]{0x30ffffff, 0x30808080};

    private List<? extends Map<String, ?>> mData;

    public CustomSimpleAdapter(Context context, List<? extends Map<String, String>> data,
                               int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (ALTERNATE_COLOR) {
            // The position picks a color cyclically. With two colors, row 3 gives index 1, which
            // is 0x30808080.
            int pos = position % COLORS.length;
            int color = COLORS[pos];
            view.setBackgroundColor(color);
        }


        View check = view.findViewWithTag("check");
        if (check != null) {
            if (SHOW_CHECK) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }
        View image = view.findViewWithTag("image");
        // instanceof is false for null, so rows without that tag are skipped.
        if (image instanceof ImageView) {
            // The map's "image" value must be a String or null, or the cast throws.
            String url = (String) mData.get(position).get("image");
            Util.setImageView((ImageView) image, url);
        }
        return view;
    }
}
