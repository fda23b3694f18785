/*
 * Fragment-based base activity with the same custom action-bar and progress-dialog helpers, plus
 * navigation through a ContainerFragment. Subclasses call enableActionBar before setting content
 * and showActionBar before any bar setter, since those setters look up children of the custom
 * view. setFragmentTag names the ContainerFragment that showFragment later looks up. showFragment
 * sets the bar up as a sub-screen, records the fragment in currentFragment and pushes it onto that
 * container's back stack. Permission results are passed on to every attached support fragment.
 */
package com.alnovik.checkme.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {
    /**
     * showFragment wires this to the left bar button; while it is null, that button has no
     * handler.
     */
    protected View.OnClickListener backClickListener;
    /**
     * Starts null and is not created here, so a subclass must assign it before addBackListener is
     * called.
     */
    protected BackListenerRegistry backListeners = null;
    protected Fragment currentFragment;
    private String fragmentTag;

    protected BackPressedListener backListener = null;
    private ProgressDialog progressDialog = null;

    public void addBackListener(BackRequestListener listener) {
        backListeners.addListener(listener);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void enableActionBar() {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // forward the result to the fragments
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        // getFragments may return null or contain null entries, so both are checked before each
        // fragment gets the result.
        if (childFragments != null) {
            for (Fragment fragment : childFragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    public void setActionBarBackgroundResource(int resourceId) {
        getActionBar().getCustomView().setBackgroundResource(resourceId);
    }

    public void setActionBarButtons(int leftVisibility, int rightVisibility) {
        setActionBarButtons(leftVisibility, rightVisibility, null, null);
    }

    /**
     * The right image button and the right text label share one listener and one visibility;
     * passing null clears an earlier handler.
     */
    public void setActionBarButtons(int leftVisibility, int rightVisibility, View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
        View barView = getActionBar().getCustomView();
        FeedbackImageButton btnLeft = (FeedbackImageButton) barView.findViewById(R.id.fbtnLeft);
        btnLeft.setOnClickListener(leftClickListener);
        btnLeft.setVisibility(leftVisibility);

        FeedbackImageButton btnRight = (FeedbackImageButton) barView.findViewById(R.id.fbtnRight);
        btnRight.setOnClickListener(rightClickListener);
        btnRight.setVisibility(rightVisibility);

        TextView txtRight = (TextView) barView.findViewById(R.id.txtRightBtn);
        txtRight.setOnClickListener(rightClickListener);
        txtRight.setVisibility(rightVisibility);
    }

    public void setActionBarTitle(int resourceId) {
        setActionBarTitle(getString(resourceId));
    }

    public void setActionBarTitle(String title) {
        ((TextView) getActionBar().getCustomView().findViewById(R.id.txtTitle)).setText(title);
    }

    /**
     * Toggles rLayContent inside the custom bar view, not the activity's own content.
     */
    public void setContentVisible(int visibility) {
        getActionBar().getCustomView().findViewById(R.id.rLayContent).setVisibility(visibility);
    }

    public void setFragmentTag(String tag) {
        fragmentTag = tag;
    }

    public void setTopLogoVisible(int visibility) {
        ((ImageView) getActionBar().getCustomView().findViewById(R.id.imgTopLogo)).setVisibility(visibility);
    }

    public void setUnderlineVisible(int visibility) {
        ((TextView) getActionBar().getCustomView().findViewById(R.id.labBgUnderline)).setVisibility(visibility);
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.view_action_bar);
        actionBar.show();
    }

    public void showFragment(Fragment contFragment, String title) {
        // Sub-screen look: the left button is visible with backClickListener, the right controls
        // are INVISIBLE so they keep their space, the underline and content are shown and the logo
        // is hidden.
        setActionBarButtons(View.VISIBLE, View.INVISIBLE, backClickListener, null);
        setUnderlineVisible(View.VISIBLE);
        setActionBarTitle(title);
        setTopLogoVisible(View.INVISIBLE);
        setContentVisible(View.VISIBLE);

        currentFragment = contFragment;
        // fragmentTag must already name an attached ContainerFragment: a missing tag returns null
        // and the next call throws, and a fragment of another type fails the cast.
        ContainerFragment frag = (ContainerFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // Passing true adds a back-stack entry, so a later back press inside the container can pop
        // this screen.
        frag.showFragment(contFragment, true);
    }

    public void showFragmentWithTitleRes(Fragment contFragment, int titleResId) {
        showFragment(contFragment, getString(titleResId));
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    public void showProgressDialog(String title) {
        // A dialog is created only when none is showing; a null title gives the loading dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            if (title == null) {
                progressDialog = AppUtil.createLoadingDialog(this);
            } else {
                progressDialog = AppUtil.createProgressDialog(this, title);
            }
            progressDialog.show();
        }
    }
}
