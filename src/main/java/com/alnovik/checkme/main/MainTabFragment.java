/*
 * Hosts the main screen: a FragmentTabHost with three child tabs and a points counter. Depending
 * on the stored "src" preference, it adds either a banner and a question tab, or a history tab
 * plus working logo and gift buttons. The fragment registers with CheckmeMainActivity for
 * refreshes and with the activity's back listeners on each resume. A back request sets a flag that
 * switches to the discovery tab on the next onResume, and it is also relayed to the listeners held
 * in a BackListenerRegistry. Leaving the discovery tab tells that child to request location when
 * it next resumes, and then drops it from the registry.
 */
package com.alnovik.checkme.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.discovery.DiscoveryFragment;
import com.alnovik.checkme.gift.GiftContainerFragment;
import com.alnovik.checkme.history.InviteCodeFragment;
import com.alnovik.checkme.history.QuestionFormFragment;
import com.alnovik.checkme.mission.MissionMenuFragment;
import com.alnovik.checkme.ui.BackListenerRegistry;
import com.alnovik.checkme.ui.BackRequestListener;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.List;

public class MainTabFragment extends Fragment implements View.OnClickListener,
															   TabHost.OnTabChangeListener,
															   CheckmeMainActivity.RefreshListener,
                                                               BackRequestListener {

	/**
	 * Each tag identifies a tab and also becomes the child fragment's tag in the FragmentTabHost,
	 * which is how onTabChanged finds the discovery fragment.
	 */
	private final String discoveryTag = "Discovery";
	private final String missionTag   = "Mission";
	private final String historyTag   = "History";
	private final String questionTag  = "Question";

	private FragmentTabHost tabHost          = null;
	/**
	 * Created in onCreate, so addBackListener and onBackRequested must not be called before
	 * onCreate.
	 */
	private BackListenerRegistry discoveryHelper = null;
	/**
	 * Replaced by a new instance on every gift button click.
	 */
	private GiftContainerFragment  giftFragment  = null;
	/**
	 * Null until onCreateView runs, which is why updatePoints checks it.
	 */
	private TextView               pointsText    = null;

	/**
	 * Set by onBackRequested and consumed by the next onResume, which switches to the discovery
	 * tab and clears the flag.
	 */
	private boolean resetToDiscovery = false;

	public MainTabFragment() {
		discoveryHelper = null;
		giftFragment  = null;
		resetToDiscovery = false;
	}

	/**
	 * Builds a tab whose indicator is an inflated custom button showing the given icon. The null
	 * parent is fine because the tab host attaches the indicator itself. tabHost must already be
	 * set up.
	 */
	@SuppressLint("InflateParams")
	private TabHost.TabSpec createTabSpec(String tag, int iconId) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_checkme_tab_btn, null);
		RelativeLayout rlayTabBtn = (RelativeLayout)view.findViewById(R.id.rlayTabBtn);
		rlayTabBtn.setBackgroundResource(R.drawable.tab_btn_upper_bg);

		ImageView imgTabBtn = (ImageView)view.findViewById(R.id.imgTabBtn);
		imgTabBtn.setImageResource(iconId);

		return tabHost.newTabSpec(tag).setIndicator(view);
	}
	
	public void updatePoints() {
		// A missing USER_POINT preference shows "0". Before onCreateView, pointsText is null and
		// nothing is shown.
		String points = PrefsHelper.getPreference(getActivity(), "USER_POINT");
		if (pointsText != null && points != null)
			pointsText.setText(points);
		else if (pointsText != null)
			pointsText.setText("0");
	}

	public void addBackListener(BackRequestListener listener) {
		// Listeners held here are all notified together, on a back request or when the user leaves
		// the discovery tab.
		discoveryHelper.addListener(listener);
	}

    @Override
    public void onBackRequested() {
        // The tab is not switched here; the flag defers the switch to the next onResume.
        resetToDiscovery = true;
        discoveryHelper.notifyBackRequested();
    }

    @Override
	public void onRefresh()	{
		// Reached through the refresh listener registered with CheckmeMainActivity in onCreate.
		updatePoints();
	}
	
	//
	// OnClickListener
	// 
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fbtnGift) {
			// Opens the gift screen in the activity under the gift title.
			giftFragment = new GiftContainerFragment();
	    	((BaseFragmentActivity)getActivity()).showFragmentWithTitleRes(giftFragment, R.string.text_gift_title);
		}
		else if (v.getId() == R.id.imgCheckmeLogo) {
			// Starts GameActivity. Like the gift button, the logo only gets this listener outside
			// the "7114" branch.
			Intent intent = new Intent(getActivity(), GameActivity.class);
			getActivity().startActivity(intent);
		}
	}
	
	//
	// Fragment Events
	// 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes null instead of savedInstanceState, so the base Fragment gets no saved state to
		// restore.
		super.onCreate(null);
		discoveryHelper = new BackListenerRegistry();
		((CheckmeMainActivity)getActivity()).setRefreshListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_checkme, container, false);
		
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// setup must come before any addTab call; the children live in the child fragment manager,
		// inside the tabContentCheckme container.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabContentCheckme);

		// 製作前兩個 tab
		TabHost.TabSpec tabSpec1 = createTabSpec(discoveryTag, R.drawable.tab_btn_discovery);
		tabHost.addTab(tabSpec1, DiscoveryFragment.class, null);

		TabHost.TabSpec tabSpec2 = createTabSpec(missionTag, R.drawable.tab_btn_mission);
		tabHost.addTab(tabSpec2, MissionMenuFragment.class, null);
		
		// source "7114" gets the banner and the question tab instead of the history tab
		String inSrc = PrefsHelper.getPreference(getContext(), "src");
		if (inSrc != null && inSrc.equals("7114")) {
			ImageView imgCustBanner = (ImageView)view.findViewById(R.id.imgCustBanner);
			imgCustBanner.setVisibility(View.VISIBLE);
			TabHost.TabSpec tabSpec3 = createTabSpec(questionTag, R.drawable.tab_btn_question);
			tabHost.addTab(tabSpec3, QuestionFormFragment.class, null);
		}
		else {
			TabHost.TabSpec tabSpec3 = createTabSpec(historyTag, R.drawable.tab_btn_history);
			tabHost.addTab(tabSpec3, InviteCodeFragment.class, null);
			
			// The logo and gift listeners are attached only in this branch, so in the "7114"
			// layout these views do nothing when tapped.
			ImageView imgCheckmeLogo = (ImageView)view.findViewById(R.id.imgCheckmeLogo);
			imgCheckmeLogo.setOnClickListener(this);
			FeedbackImageButton fbtnGift = (FeedbackImageButton)view.findViewById(R.id.fbtnGift);
			fbtnGift.setOnClickListener(this);
		}
		// Mission starts selected. The tab change listener is only set in onResume, so this first
		// selection never reaches onTabChanged.
		tabHost.setCurrentTabByTag(missionTag);
		
		pointsText = (TextView) view.findViewById(R.id.txtPoint);
		updatePoints();
		
		return view;
	}
	
	/**
	 * Clears the refresh listener so the activity stops calling into this fragment once it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		((CheckmeMainActivity)getActivity()).setRefreshListener(null);
		super.onDestroy();
	}

	@Override
	public void onPause() {
	    super.onPause();

		// Removed while paused and set again in onResume, so tab changes during the pause are not
		// passed to onTabChanged.
		tabHost.setOnTabChangedListener(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards the result to each non-null child fragment; the list itself can also be null,
		// and that case is checked.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null)
					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((BaseFragmentActivity)getActivity()).addBackListener(this);
		// The listener is set before the reset below, so the switch to discovery does call
		// onTabChanged, which ignores the discovery tag.
		tabHost.setOnTabChangedListener(this);
	    if (resetToDiscovery) {
	        tabHost.setCurrentTabByTag(discoveryTag);
	        resetToDiscovery = false;
	    }
		updatePoints();
	}
	
	//
	// OnTabChangeListener
	//
	@Override
	public void onTabChanged(String tabId) {
		// For any tab other than discovery: the discovery child, if it exists, is told to request
		// location on resume, and back listeners are notified. It is removed from the registry
		// only after the notification, so it still receives that last one.
		if (!tabId.equals(discoveryTag)) {
			DiscoveryFragment discoveryFragment = (DiscoveryFragment)getChildFragmentManager().findFragmentByTag(discoveryTag);
			if (discoveryFragment != null) {
				discoveryFragment.requestLocationOnResume();
				discoveryHelper.notifyBackRequested();
	            discoveryHelper.removeListener(discoveryFragment);
			}
		}
	}
}
