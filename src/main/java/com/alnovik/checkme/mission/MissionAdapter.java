/*
 * Feeds missions to a list view. Each cell shows a placeholder image that the image loader
 * replaces with the mission's imageUrl, then the name, the point value, and a status icon chosen
 * from remaining. The list is fixed at construction, and a null list gives no rows.
 */
package com.alnovik.checkme.mission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;

import java.util.ArrayList;

public class MissionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Mission> missions = null;
	private ImageLoader imageLoader = null;

	public MissionAdapter(LayoutInflater inflater, ArrayList<Mission> missions) {
		this.inflater = inflater;
		this.missions = missions;

		Context context = inflater.getContext();
		// The image loader is obtained once per adapter, from the inflater's context, and used for
		// every cell.
		imageLoader = AppUtil.getImageLoader(context);
	}

	public Mission getMission(int position) {
		return missions != null ? missions.get(position) : null;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row.
		return missions != null ? missions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getMission(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled cells are reused, so every view below is set again on each call.
		if (v == null) {
			v = inflater.inflate(R.layout.cell_mission_list, null);
		}

		Mission mission = missions.get(position);

		// Image
		ImageView imgMission = (ImageView) v.findViewById(R.id.imgMission);
		// The placeholder is reset on each call, so a recycled cell does not show the previous
		// mission's image while the new one loads.
		imgMission.setImageResource(R.drawable.img_preload_mission);
		imageLoader.displayImage(mission.imageUrl, imgMission);

		TextView txtMissionName = (TextView) v.findViewById(R.id.txtName);
		txtMissionName.setText(mission.name);
		TextView txtPoint = (TextView) v.findViewById(R.id.txtPoint);
		txtPoint.setText(String.valueOf(mission.point));
		ImageView imgMissionStatus = (ImageView) v.findViewById(R.id.imgMissionStatus);
		// remaining 0 shows checkme_mission_icon, and a negative value such as -1 shows
		// checkme_mission_full_center. A positive value such as 3 hides the icon. Every branch
		// sets the visibility, so recycled cells are reset.
		if (mission.remaining == 0) {
			imgMissionStatus.setVisibility(View.VISIBLE);
			imgMissionStatus.setImageResource(R.drawable.checkme_mission_icon);
		}
		else if (mission.remaining < 0) {
			imgMissionStatus.setVisibility(View.VISIBLE);
			imgMissionStatus.setImageResource(R.drawable.checkme_mission_full_center);
		}
		else {
			imgMissionStatus.setVisibility(View.INVISIBLE);
		}

		return v;
	}

}
