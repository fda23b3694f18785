/*
 * Lists the channels handed in by its parent, or a hint text when there are none, and opens a
 * channel's missions when a row is tapped. The setters must be called before the view is first
 * created, because onCreateView reads channels and the hint id once and keeps the result. A tap
 * loads that channel's missions from the database and passes them to the parent
 * MissionAreaListFragment. onResume puts the tab title back on the action bar.
 */
package com.alnovik.checkme.mission;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.database.ResponseInfo;
import com.alnovik.checkme.ui.BaseFragmentActivity;

import java.util.ArrayList;

/*
 * 顯示任務頻道(分類)來源之區域
 */
public class MissionChannelFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ArrayList<ResponseInfo> channels = null; //這是從資料庫讀出來的
    private ChannelAdapter adapter = null;
    private int emptyHintResId = -1; //空白的提示標籤文字id(R.string)
    private int pendingTab = -1; //任務標籤文字id(R.string)
    private View rootView = null; //畫面本體

    public void setEmptyHintResId(int emptyHintResId) {
        this.emptyHintResId = emptyHintResId;
    }

    public void setChannels(ArrayList<ResponseInfo> channels) {
        this.channels = channels;
    }

    public void setPendingTab(int pendingTab) {
        this.pendingTab = pendingTab;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			   Bundle savedInstanceState) 
	{
		// The first built view is kept, so returning to this fragment reuses it and channels set
		// later are not shown.
		if (rootView != null) {
            return rootView;
        }
        if (channels == null || channels.size() == 0) {
            rootView = inflater.inflate(R.layout.fragment_mission_channel_empty, container, false);
            TextView hintView = (TextView)rootView.findViewById(R.id.txtHint);
            // Uses the hint id set by the parent, e.g. the district or store coming-soon text.
            hintView.setText(emptyHintResId);
        } else {
            rootView = inflater.inflate(R.layout.fragment_listview, container, false);
            if (adapter == null) {
                adapter = new ChannelAdapter(inflater, channels);
            }
            ListView listView = (ListView)rootView.findViewById(R.id.listView);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckmeDatabase database = new CheckmeDatabase(getActivity());
        database.createTables();
        ResponseInfo channel = channels.get(position);
        // Read synchronously during the tap, on the thread that delivers the click.
        ArrayList<Mission> missions = database.findMissions(channel.channelId, null);
        database.close();
        // The cast needs this fragment to be nested in a MissionAreaListFragment; any other parent
        // throws ClassCastException.
        MissionAreaListFragment parentFragment = (MissionAreaListFragment)getParentFragment();
        parentFragment.showMissionList(missions, channel);
	}

    @Override
    public void onResume() {
        super.onResume();
        // -1 means no title was set; otherwise the title that showMissionList changed to the
        // channel name is restored when this page returns.
        if (pendingTab != -1) {
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            activity.setActionBarTitle(pendingTab);
        }
    }
}
