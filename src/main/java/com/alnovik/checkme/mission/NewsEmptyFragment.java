/*
 * Shows the static layout fragment_mission_news; onCreateView inflates it with attachToRoot false,
 * because the fragment manager adds the returned view to the container itself.
 */
package com.alnovik.checkme.mission;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnovik.checkme.R;

/*
 * 沒有任務新聞時的提示頁
 */
public class NewsEmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mission_news, container, false);
    }
}
