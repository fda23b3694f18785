/*
 * Hosts the main screen as a FragmentTabHost whose only added tab, tagged Checkme, shows an
 * UpdateFragment, and keeps the action bar in step with the current tab tag. Back presses go first
 * to the registered back listener, then to the current container fragment, and when nothing is
 * open they lead to an exit confirmation. Activity results are passed on to the mission fragments,
 * and leaving the Checkme tab tells its UpdateFragment to close its pushed screens. Other screens
 * can register one RefreshListener and trigger it through notifyRefresh.
 */
package com.alnovik.checkme.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.alnovik.checkme.R;
import com.alnovik.checkme.mission.MissionAreaListFragment;
import com.alnovik.checkme.mission.MissionContainerFragment;
import com.alnovik.checkme.ui.BackListenerRegistry;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.ContainerFragment;
import com.alnovik.checkme.ui.ManualActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.PrefsHelper;

public class CheckmeMainActivity extends BaseFragmentActivity implements View.OnClickListener,
        TabHost.OnTabChangeListener {
    /**
     * Holds at most one listener: setRefreshListener replaces any earlier one, and notifyRefresh
     * does nothing while it is null.
     */
    private RefreshListener refreshListener;

    private FragmentTabHost tabHost;

    /**
     * FragmentTabHost builds the tab's content from the class passed to addTab. The UpdateFragment
     * actually shown is therefore found through the fragment manager under the Checkme tag, as
     * onTabChanged does, not through this instance.
     */
    private UpdateFragment missionFragment;

    /**
     * Inflates the custom tab button with no parent, which is why the lint warning is suppressed,
     * then sets its background and icon. It returns a spec whose indicator is that view; tabHost
     * must already exist, since the spec is created from it.
     */
    private TabHost.TabSpec createTabSpec(String tag, int imgResId) {
        @SuppressLint("InflateParams") View tabView = LayoutInflater.from(this).inflate(
                R.layout.custom_main_tab_btn, null);
        RelativeLayout rlayTabBtn = (RelativeLayout) tabView.findViewById(R.id.rlayTabBtn);
        rlayTabBtn.setBackgroundResource(R.drawable.tab_btn_bg);
        ImageView imgTabBtn = (ImageView) tabView.findViewById(R.id.imgTabBtn);
        imgTabBtn.setImageResource(imgResId);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabView);
        return tabSpec;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 48 also sets ManualActivity's static page index to 2, whatever the result
        // code; the result is still passed on below.
        if (requestCode == 48) {
            ManualActivity.pageIndex = 2;
        }
        // Only the two mission fragment types receive the result; for any other current fragment,
        // or none, it stops here.
        if (currentFragment instanceof MissionContainerFragment) {
            ((MissionContainerFragment) currentFragment).onActivityResult(requestCode,
                    resultCode, data);
        } else if (currentFragment instanceof MissionAreaListFragment) {
            ((MissionAreaListFragment) currentFragment).onActivityResult(requestCode,
                    resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            // A registered back listener gets the first chance; the fragment logic below runs only
            // when no listener is set or the listener declines.
            if (backListener == null || !backListener.handleBackPressed()) {
                if (currentFragment instanceof ContainerFragment) {
                    // current fragment inherit ContainerFragment
                    if (((ContainerFragment) currentFragment).handleBackPressed()) {
                        return;
                    }
                }
                // Nothing was left to pop, so the action bar is reset to the current tab's home
                // look and the tab's root fragment is told to go back too. currentFragment is
                // cleared so that the next back press asks to exit.
                if (tabHost.getCurrentTabTag().equals("Checkme")) {
                    super.setActionBarButtons(View.INVISIBLE, View.INVISIBLE);
                    super.setActionBarTitle("");
                    super.setTopLogoVisible(View.INVISIBLE);
                    super.setUnderlineVisible(View.INVISIBLE);
                } else if (tabHost.getCurrentTabTag().equals("About")) {
                    super.setActionBarButtons(View.INVISIBLE, View.INVISIBLE);
                    setActionBarTitle("");
                    setTopLogoVisible(View.VISIBLE);
                }
                Fragment f = getSupportFragmentManager().findFragmentByTag(
                        tabHost.getCurrentTabTag());
                if (f instanceof ContainerFragment) {
                    ((ContainerFragment) f).handleBackPressed();
                }
                currentFragment = null;
            }
        } else {
            // With no current fragment, an unhandled back press asks for confirmation instead of
            // finishing at once; ExitDialogListener does the finishing.
            if (backListener == null || !backListener.handleBackPressed()) {
                AppUtil.showConfirmDialog(this, getString(R.string.dialog_exit_app_msg),
                        R.string.dialog_btn_no, R.string.dialog_btn_yes,
                        new ExitDialogListener());
            }
        }
        return;
    }

    @Override
    public void onClick(View src) {
        // Only the left action-bar button is handled, and it acts like the system back key.
        switch (src.getId()) {
            case R.id.fbtnLeft:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.enableActionBar();
        super.showActionBar();
        super.setActionBarButtons(View.INVISIBLE, View.INVISIBLE);
        super.setActionBarTitle("");
        super.setTopLogoVisible(View.INVISIBLE);
        setContentView(R.layout.activity_checkme_main);
        // Update flags are cleared and the saved status is set to idle before any tab exists, so
        // the UpdateFragment created below starts from that state.
        PrefsHelper.clearUpdateFlags(getApplicationContext());
        PrefsHelper.saveAppStatus(getApplicationContext(), "STATUS_IDLE");

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab content is placed in the tabContentMain container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tabContentMain);
        tabHost.setOnTabChangedListener(this);

        TabHost.TabSpec tab = createTabSpec("Checkme", R.drawable.tab_mission);
        missionFragment = new UpdateFragment();
        tabHost.addTab(tab, missionFragment.getClass(), null);

        setFragmentTag("Checkme");
        backListeners = new BackListenerRegistry();
        backClickListener = this;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any progress dialog is closed on every tab switch, including the switch that refreshTabs
        // repeats.
        super.dismissProgressDialog();
        setFragmentTag(tabId);
        if (tabId.equals("Checkme")) {
            super.setActionBarButtons(View.INVISIBLE, View.INVISIBLE);
            super.setActionBarTitle("");
            super.setTopLogoVisible(View.INVISIBLE);
            super.setUnderlineVisible(View.INVISIBLE);
            super.setActionBarBackgroundResource(R.color.bg_checkme);
        } else {
            super.setContentVisible(View.VISIBLE);
            super.setActionBarButtons(View.INVISIBLE, View.INVISIBLE);
            super.setActionBarBackgroundResource(R.color.bg_action_bar);
            // Every tab except Checkme and About warns when the network is down; the dialog does
            // not stop the switch.
            if (!tabId.equals("About") && !AppUtil.isNetworkAvailable(this)) {
                AppUtil.showDialog(this, -1, R.string.dialog_network_unavailable_msg,
                        false, null);
            }
            if (tabId.equals("Knowledge")) {
                setActionBarTitle("");
                setTopLogoVisible(View.VISIBLE);
            } else if (tabId.equals("Event")) {
                setActionBarTitle("");
                setTopLogoVisible(View.VISIBLE);
            } else if (tabId.equals("Chat")) {
                setActionBarTitle("");
                setTopLogoVisible(View.VISIBLE);
            } else if (tabId.equals("About")) {
                setActionBarTitle("");
                setTopLogoVisible(View.VISIBLE);
            }
        }
        // Leaving the Checkme tab closes its pushed screens, lets the registered back listeners
        // react and drops its UpdateFragment from the registry. If no registry exists yet, one is
        // created instead and nothing is notified.
        if (!tabId.equals("Checkme")) {
            UpdateFragment f = (UpdateFragment) getSupportFragmentManager()
                    .findFragmentByTag("Checkme");
            if (f != null) {
                f.onTabDeselected();
                if (backListeners != null) {
                    backListeners.notifyBackRequested();
                    backListeners.removeListener(f);
                } else
                    backListeners = new BackListenerRegistry();
            }
        }
    }

    /**
     * Shows the current tab afresh after an invite code was accepted; this also ends the upload's
     * progress dialog.
     */
    public void refreshTabs() {
        // Passing the current tag repeats the action-bar setup. On the Checkme tab the deselect
        // branch is skipped, so its open screens stay open.
        onTabChanged(tabHost.getCurrentTabTag());
    }

    public void notifyRefresh() {
        if (refreshListener != null)
            refreshListener.onRefresh();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    private class ExitDialogListener implements DialogInterface.OnClickListener {
        /**
         * which is not checked, so any button this listener is attached to clears the update
         * flags, as onCreate does, and then ends the activity.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrefsHelper.clearUpdateFlags(CheckmeMainActivity.this);
            finish();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
