/*
 * Base activity that drives a custom action-bar layout and a single progress dialog for
 * subclasses. enableActionBar requests the action-bar window feature and hides the bar, and
 * showActionBar installs view_action_bar as the custom view and shows it. Every other bar setter
 * looks up children of that custom view, so showActionBar has to run first. showProgressDialog
 * creates a dialog only when none is showing, and dismissProgressDialog clears it.
 */
package com.alnovik.checkme.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovik.checkme.R;
import com.alnovik.checkme.util.AppUtil;

public class BaseActivity extends Activity {
    /**
     * Set by setBackPressedListener; protected so subclasses can reach it.
     */
    protected BackPressedListener backListener = null;
    private ProgressDialog pgDialog = null;

    public void dismissProgressDialog() {
        // Only a dialog that is still showing is dismissed and forgotten; a hidden one stays
        // referenced until showProgressDialog replaces it.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.dismiss();
            pgDialog = null;
        }
    }

    /**
     * Window features must be requested before content is set, so call this before setContentView;
     * the bar then stays hidden until showActionBar.
     */
    public void enableActionBar() {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setActionBarBackgroundColor(int color) {
        getActionBar().getCustomView().setBackgroundColor(color);
    }

    public void setActionBarBackgroundResource(int resourceId) {
        getActionBar().getCustomView().setBackgroundResource(resourceId);
    }

    public void setActionBarButtonVisible(int leftVisibility, int rightVisibility) {
        setActionBarButtonVisible(leftVisibility, rightVisibility, null, null);
    }

    /**
     * The right image button and the right text label share one listener and one visibility;
     * passing null clears any earlier click handler.
     */
    public void setActionBarButtonVisible(int leftVisibility, int rightVisibility, View.OnClickListener leftClickListener,
                                          View.OnClickListener rightClickListener) {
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

    public void setActionBarRightButtonText(int resourceId) {
        // Setting the text also forces the label visible, whatever setActionBarButtonVisible chose
        // earlier.
        TextView txtRight = ((TextView) getActionBar().getCustomView().findViewById(R.id.txtRightBtn));
        txtRight.setText(resourceId);
        txtRight.setVisibility(View.VISIBLE);
    }

    public void setActionBarTitle(int resourceId) {
        setActionBarTitle(getString(resourceId));
    }

    public void setActionBarTitle(String title) {
        ((TextView) getActionBar().getCustomView().findViewById(R.id.txtTitle)).setText(title);
    }

    public void setActionBarVisible(int visibility) {
        // Toggles the rLayContent layout inside the custom bar, not the ActionBar itself.
        View outerLayout = getActionBar().getCustomView().findViewById(R.id.rLayContent);
        outerLayout.setVisibility(visibility);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        this.backListener = listener;
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        // setDisplayOptions replaces every option with DISPLAY_SHOW_CUSTOM alone, so only the
        // custom layout appears.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.view_action_bar);
        actionBar.show();
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    public void showProgressDialog(String title) {
        // A null title picks the loading dialog, any other title the titled progress dialog.
        if (pgDialog == null || !pgDialog.isShowing()) {
            if (title == null) {
                pgDialog = AppUtil.createLoadingDialog(this);
            } else {
                pgDialog = AppUtil.createProgressDialog(this, title);
            }
            pgDialog.show();
        }
    }

    public void showTopLogo(int visibility) {
        ((ImageView) getActionBar().getCustomView().findViewById(R.id.imgTopLogo)).setVisibility(visibility);
    }
}
