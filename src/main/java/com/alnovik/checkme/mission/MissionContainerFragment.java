/*
 * Hosts the mission list and detail screens. setData must supply the missions before
 * onActivityCreated, which on its first run builds the list fragment from them and shows it. Every
 * run then sets the container background to white after the child is added. showDetail builds a
 * new detail fragment for each chosen mission. Results with request code 100 are passed on to the
 * current detail fragment.
 */
package com.alnovik.checkme.mission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ResponseInfo;
import com.alnovik.checkme.ui.ContainerFragment;

import java.util.ArrayList;

public class MissionContainerFragment extends ContainerFragment {
	// Fragments
	private MissionListFragment listFragment = null;
	/**
	 * Set by showDetail. onActivityResult forwards request 100 to it, so such a result must come
	 * after a showDetail call.
	 */
	private MissionDetailFragment detailFragment = null;
	// Data
	private ArrayList<Mission> missions;
	private ResponseInfo channel;

	public MissionContainerFragment() {
		super();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout attributes from XML are not applied.
		return inflater.inflate(R.layout.container_fragment, null);
	}

	/**
	 * Before any operation on this container, call this to set data first.
	 */
	public void setData(ArrayList<Mission> missions, ResponseInfo channel) {
		this.missions = missions;
		this.channel = channel;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initial
		if (!isReady) {
			// isReady is inherited and set here, so the list fragment is created and added only
			// once per container.
			isReady = true;
			listFragment = new MissionListFragment();
			// The missions are handed over before the list builds its adapter from them.
			listFragment.setMissions(missions);
			showFragment(listFragment, false);
		}

		// Set background after sub fragment are added.
		super.setContainerBackground(android.R.color.white);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 100:
			// Only code 100 is forwarded. Every code first goes to the base class through super.
			detailFragment.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public void showDetail(Mission mission) {
		detailFragment = new MissionDetailFragment();
		detailFragment.setMission(mission);
		showFragment(detailFragment, true);
	}

}
