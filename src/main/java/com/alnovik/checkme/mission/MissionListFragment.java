/*
 * Lists missions and reports taps to its parent MissionContainerFragment, which shows the detail.
 * The missions must be set with setMissions before the view is first made, because the adapter is
 * built from them once. The inflated view is kept in rootView and returned again whenever
 * onCreateView runs later, so the list and adapter are built only once.
 */
package com.alnovik.checkme.mission;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnovik.checkme.R;

import java.util.ArrayList;

public class MissionListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ArrayList<Mission> missions = null;
	private MissionAdapter adapter = null;

	/**
	 * Holds the first inflated view, so later onCreateView calls return it instead of inflating
	 * again.
	 */
	private View rootView;

	public MissionListFragment() {
		super();
	}

	public void setMissions(ArrayList<Mission> missions) {
		this.missions = missions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;

		if (rootView != null) {
			v = rootView;
		} else {
			rootView = inflater.inflate(R.layout.fragment_listview, container, false);

			// The adapter is created only if none exists, and it holds the list given through
			// setMissions.
			if (adapter == null) {
				adapter = new MissionAdapter(inflater, missions);
			}
			ListView listView = (ListView) rootView.findViewById(R.id.listView);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);

			v = rootView;
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Indexes the fragment's own list, which is the list the adapter was given, so positions
		// line up.
		Mission mission = missions.get(position);
		((MissionContainerFragment) getParentFragment()).showDetail(mission);
	}

}
