/*
 * Mission menu with three buttons: one opens the user's missions, and the other two open the
 * channel list for districts or partner stores. The news button reads the user's missions from the
 * database and shows either an empty page or a MissionContainerFragment with no channel. The other
 * two build a MissionAreaListFragment and set its filter type before handing it to the activity.
 * On each resume it checks a stored flag and opens the mission manual only the first time.
 */
package com.alnovik.checkme.mission;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.ui.ManualActivity;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;

/*
 * 有三個按鈕的任務選單頁
 */
public class MissionMenuFragment extends Fragment implements View.OnClickListener {
	NewsEmptyFragment emptyNewsFragment = null;
	MissionAreaListFragment areaFragment = null;
    MissionContainerFragment newsFragment;
    private BaseFragmentActivity activity;//僅供manual ui顯示用

	@Override
	public void onClick(View v) {
		BaseFragmentActivity host = (BaseFragmentActivity)getActivity();
		if (v.getId() == R.id.fbtnMissionNews) {
			//(1)任務新聞有無
            CheckmeDatabase database = new CheckmeDatabase(getActivity());
            database.createTables();
            // Read synchronously during the tap, on the thread that delivers the click.
            ArrayList<Mission> missions = database.findMyMissions();
            if (missions == null || missions.size() == 0) {
                emptyNewsFragment = new NewsEmptyFragment();
                host.showFragmentWithTitleRes(emptyNewsFragment, R.string.text_mission_news_title);
            } else {
                newsFragment = new MissionContainerFragment();
                // Passed without a channel, unlike the area list, which passes the picked one.
                newsFragment.setData(missions, null);
                host.showFragmentWithTitleRes(newsFragment, R.string.text_mission_news_title);
            }
            database.close();
		} else if (v.getId() == R.id.fbtnMissionDistrict) {
			//(2)行政區資訊
			areaFragment = new MissionAreaListFragment();
            // Set right after construction so that the area fragment's loading task, started in
            // its onCreate, reads "0" for districts; the stores button uses "1" the same way.
            areaFragment.setFilterType("0");
			host.showFragmentWithTitleRes(areaFragment, R.string.text_mission_district_title);
		} else if (v.getId() == R.id.fbtnMissionStores) {
			//(3)特約商店
			areaFragment = new MissionAreaListFragment();
            areaFragment.setFilterType("1");
			host.showFragmentWithTitleRes(areaFragment, R.string.text_mission_stores_title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Kept so that onResume can start the manual.
        activity = (BaseFragmentActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_mission, container, false);
		FeedbackImageButton ib = (FeedbackImageButton)root.findViewById(R.id.fbtnMissionNews);
		ib.setOnClickListener(this);
		
		ib = (FeedbackImageButton)root.findViewById(R.id.fbtnMissionDistrict);
		ib.setOnClickListener(this);
		
		ib = (FeedbackImageButton)root.findViewById(R.id.fbtnMissionStores);
		ib.setOnClickListener(this);
		return root;
	}

    @Override
    public void onResume() {
        super.onResume();
        //如果是第一次顯示，則顯示manual
        String flag = PrefsHelper.getPreference(activity, "MANUAL_MISSION");
        // A missing flag means the manual was never shown; saving a non-null value afterwards
        // skips it on later resumes.
        if (flag == null) {
            ArrayList<Integer> layouts = new ArrayList<Integer>();
            layouts.add(R.layout.activity_manual_mission);
            Intent manual = new Intent(activity, ManualActivity.class);
            // The manual gets a list of layouts, here only the mission page.
            manual.putExtra("bundleManualUI", layouts);
            activity.startActivity(manual);

            PrefsHelper.savePreference(activity, "MANUAL_MISSION", "MANUAL_MISSION");
        }
    }
}
