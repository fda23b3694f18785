/*
 * Feeds a list view with one row per channel record, each showing the channel image, its name and
 * its reward as formatted total points. The list is kept by reference and read on every call.
 * getView fills each row from the record at its position, and the shared image loader loads the
 * picture asynchronously.
 */
package com.alnovik.checkme.mission;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ResponseInfo;
import com.alnovik.checkme.util.AppUtil;

import java.util.ArrayList;

/*
 * 顯示任務頻道清單的調適器
 */
public class ChannelAdapter extends BaseAdapter 
{ 
    private LayoutInflater inflater;
    /**
     * May be null; getCount then reports zero rows, so the list view never calls getView for a
     * row.
     */
    private ArrayList<ResponseInfo> channels = null;
	private ImageLoader imageLoader;

    public ChannelAdapter(LayoutInflater inflater, ArrayList<ResponseInfo> channels)
    {
        this.inflater = inflater;
        this.channels = channels;
        imageLoader = AppUtil.getImageLoader(inflater.getContext());
    }

    public ResponseInfo getChannel(int index) {
        // Returns null when no list was given; an index outside the list still throws from
        // ArrayList.get.
        return (channels != null) ? channels.get(index) : null;
    }

    public int getCount() {
        return (channels != null) ? channels.size() : 0;
    }

    public Object getItem(int position) {
        return getChannel(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent)
    { 
    	if (convertView == null) {
            // Inflated without a parent, so the root's layout parameters are not resolved against
            // the list; a recycled convertView skips this step.
            convertView = inflater.inflate(R.layout.cell_channel_list, null);
    	}
        ResponseInfo channel = channels.get(position);
        ImageView imgChannel = (ImageView)convertView.findViewById(R.id.imgChannel);
		// A recycled row still shows the previous channel's picture, so the placeholder is set
		// first and the new load then replaces it.
		imgChannel.setImageResource(R.drawable.img_preload_mission);
        String imgUrl = channel.imageUrl;
        imageLoader.displayImage(imgUrl, imgChannel);

        TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
        txtName.setText(channel.name);
        String format = convertView.getContext().getString(R.string.text_channel_total_point_format);
        // The reward fills the placeholder in the localized points format.
        String strTotalPoint = String.format(format, channel.reward);
        TextView txtTotalPoint = (TextView)convertView.findViewById(R.id.txtTotalPoint);
        txtTotalPoint.setText(strTotalPoint);

		return convertView; 
    }
}
