package net.talraren.naggingmoney;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.v4.BaseFragment;

import net.hockeyapp.android.FeedbackManager;

/**
 * Drawer item: shows TITLE and opens HockeyApp's feedback screen, each time it is shown.
 */
public class FeedbackFragment extends BaseFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		FeedbackManager.showFeedbackActivity(getActivity());
		return view;
	}

	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			FeedbackManager.showFeedbackActivity(getActivity());
		}
	}
}
