/*
 * Shows the mission channels of one filter type, then the missions of a picked channel, inside a
 * container fragment. onCreate starts a background task that loads the channels matching
 * filterType from the database. When the task ends, showChannelFragment builds a
 * MissionChannelFragment from those channels, with a hint text and a tab title chosen by the type.
 * Picking a channel calls showMissionList, which replaces the view with a
 * MissionContainerFragment, and scan results are passed on to that fragment. setFilterType has to
 * be called before onCreate, because the task reads the field when it runs.
 */
package com.alnovik.checkme.mission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.database.ResponseInfo;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.ContainerFragment;

import java.util.ArrayList;

public class MissionAreaListFragment extends ContainerFragment {
	private ArrayList<ResponseInfo> channels = null;
	private MissionChannelFragment channelFragment = null;
	private MissionContainerFragment missionListFragment = null;
	private String filterType = "0"; //預設是行政區的任務

    /**
     * 顯示任務頻道區
     */
    public void showChannelFragment()
	{
        // The inherited isReady flag makes this run once: later calls leave the first channel
        // fragment in place.
        if (isReady == false) {
		// Both start at the district title, and both keep it when filterType is neither "0" nor
		// "1".
		int emptyHintResId = R.string.text_mission_district_title,
            pendingTabResId = R.string.text_mission_district_title;
            isReady = true;
            if (filterType.equals("0")) { //行政區
                emptyHintResId = R.string.text_mission_district_coming_soon;
                pendingTabResId = R.string.text_mission_district_title;
            } else if (filterType.equals("1")) { //特約商店
                emptyHintResId = R.string.text_mission_stores_coming_soon;
                pendingTabResId = R.string.text_mission_stores_title;
            }
            channelFragment = new MissionChannelFragment();
            channelFragment.setChannels(channels);
            channelFragment.setEmptyHintResId(emptyHintResId);
            channelFragment.setPendingTab(pendingTabResId);
            showFragment(channelFragment, false);
        }
	}
	
    /**
     * 設定過濾類別("0"表示行政區，"1"表示特約商店)
     *
     * @param filterType
     */
    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

	/**
	 * 顯示任務清單
	 * @param missions
	 * @param channel
	 */
	public void showMissionList(ArrayList<Mission> missions, ResponseInfo channel) {
        // A null channel gives an empty action bar title.
        String title = (channel == null) ? "" : channel.name;
		missionListFragment = new MissionContainerFragment();
		missionListFragment.setData(missions, channel);
        showFragment(missionListFragment, true);
        BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        activity.setActionBarTitle(title);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only scan results, request code 100, are forwarded.
        // missionListFragment must already exist, which holds once a channel has been picked.
        if (requestCode == 100) {//掃描結果回覆
            missionListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The channel list is read off the main thread; the container holds no channel view until
        // onPostExecute.
        new LoadChannelsTask().execute();
	}

    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.container_fragment, null);
		return root;
	}

    /*
     * 讀取相關的channel資料
     */
    private class LoadChannelsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured in onPreExecute so that the dialog shown there is dismissed on the same host,
         * then cleared to drop the reference.
         */
        BaseFragmentActivity host;

        @Override
        protected Void doInBackground(Void... params) {
            CheckmeDatabase database = new CheckmeDatabase(getActivity());
            database.createTables();
            channels = database.findChannelsByType(filterType);
            database.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs before the dialog closes, with channels possibly null or empty, which
            // MissionChannelFragment shows as its empty hint.
            showChannelFragment();
            host.dismissProgressDialog();
            host = null;
        }

        @Override
        protected void onPreExecute() {
            host = (BaseFragmentActivity)getActivity();
            host.showProgressDialog();
        }
    }
}
