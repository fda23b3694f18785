/*
 * Runs the sync behind the Checkme tab as a state machine driven by setStatus, with a
 * MainTabFragment as its base screen and a LoadingFragment over it while work runs. On creation it
 * first uploads any unuploaded local records. Then, depending on the intent and the last update
 * date, it checks for an app update, logs in again and queues mission, site, user, sensor and
 * promotion downloads on one RequestQueue. When the queue empties, the date is saved and the
 * loading screen is popped. Any failure moves to the exception status and shows an error through
 * the main-thread handler.
 */
package com.alnovik.checkme.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import com.alnovik.checkme.R;
import com.alnovik.checkme.login.UserInfo;
import com.alnovik.checkme.database.ActionDatabase;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.database.RequestQueue;
import com.alnovik.checkme.database.TextPair;
import com.alnovik.checkme.net.handler.BeaconSyncHandler;
import com.alnovik.checkme.net.handler.LoginHandler;
import com.alnovik.checkme.net.handler.MissionDataHandler;
import com.alnovik.checkme.net.handler.MobileBonusHandler;
import com.alnovik.checkme.net.handler.PromotionSyncHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.SecondLoginHandler;
import com.alnovik.checkme.net.handler.SiteSyncHandler;
import com.alnovik.checkme.net.handler.SyncStatusHandler;
import com.alnovik.checkme.net.handler.UserPointHandler;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.ContainerFragment;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.LogUtil;
import com.alnovik.checkme.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateFragment extends ContainerFragment {

    private BaseFragmentActivity activity;
    /**
     * showProgress creates this at most once per update. It is cleared when the update goes idle
     * or the tab is left, so the next update pushes a new one.
     */
    private LoadingFragment progressFragment;
    private MainTabFragment mainTabFragment;

    /**
     * Status codes for setStatus. status starts at statusNone, which matches no branch, so the
     * first call with any other code runs that code's work.
     */
    private final int statusNone = -1;
    private final int statusRelogin = 0;
    private final int statusLoadAccount = 1;
    private final int statusLoadMission = 2;
    private final int statusSlot3 = 3;
    private final int statusSlot4 = 4;
    private final int statusSlot5 = 5;
    private final int statusSlot6 = 6;
    private final int statusUpdateFinish = 20;
    private final int statusException = 80;
    private final int statusIdle = 99;
    private int status = statusNone;

    /**
     * Tracks the update for onResume: UPDATING skips its date check, and UPDATED means the loading
     * screen still has to be popped.
     */
    private enum UpdateState {
        IDLE, UPDATING, UPDATED
    }

    private UpdateState updateState = UpdateState.IDLE;
    /**
     * Created in onCreate, replaced after a batch upload, and cancelled and set to null in
     * onDestroy.
     */
    private RequestQueue updater;

    /**
     * Failures and update notices are shown through this handler so that dialogs are built on the
     * main thread; both branches close the activity's progress dialog first.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.update_mission_failed || msg.what == R.id.mission_failed) {
                activity.dismissProgressDialog();
                final ResponseCallback.ApiError result = (ResponseCallback.ApiError) msg.obj;
                AppUtil.showErrorDialog(activity, true, result.message, result.code);
            } else if (msg.what == R.id.need_update) {
                activity.dismissProgressDialog();
                final TextPair update = (TextPair) msg.obj;
                AppUtil.showDialog(activity, getString(R.string.dialog_app_update_title), update.second, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // update.first is opened as the download address and update.second
                                // is the dialog text; the activity finishes after handing off.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.first)));
                                activity.finish();
                            }
                        });
            }
        }
    };

    /**
     * Handles the reply to the upload of unuploaded records that onActivityCreated starts.
     */
    private class CheckUpdateCallback implements ResponseCallback {
        private void resetAndContinue() {
            new ActionDatabase(getActivity()).deleteDatabase();
            // A failed upload cancels its queue after this returns, so login and sync take a new one.
            updater = new RequestQueue();
            chooseStartStatus();
        }

        @Override
        public void onFailure(ApiError result, Object data) {
            // Only code 210401 stops startup with an error. Any other failure, like success,
            // clears the local action database and carries on as if nothing had been waiting.
            if (result.code.equals("210401")) {
                reportFailure(result);
            } else
                resetAndContinue();
        }

        @Override
        public void onData(Object data) {
            resetAndContinue();
        }
    }

    private class NeedUpdateCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError result, Object data) {
            reportFailure(result);
        }

        @Override
        public void onData(Object data) {
            // A TextPair means a newer app is required: status becomes statusException so that no
            // login follows, and the update dialog is posted. Any other data, including null,
            // moves on to relogin.
            if (data != null && data instanceof TextPair) {
                setStatus(statusException, null);
                Message msg = new Message();
                msg.what = R.id.need_update;
                msg.obj = data;
                handler.sendMessage(msg);
            } else {
                setStatus(statusRelogin, null);
            }
        }
    }

    /**
     * After a successful vendor login, as after the stored-account login, the mission download
     * starts.
     */
    private class VendorCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError result, Object data) {
            reportFailure(result);
        }

        @Override
        public void onData(Object data) {
            setStatus(statusLoadMission, null);
        }
    }

    private class ReloginCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError result, Object data) {
            reportFailure(result);
        }

        @Override
        public void onData(Object data) {
            setStatus(statusLoadMission, null);
        }
    }

    /**
     * Registered on the queue just before the mission download starts, so the update finishes once
     * the queue reports that it is empty.
     */
    private class UpdateDoneListener implements RequestQueue.EmptyCallback {
        @Override
        public void onQueueEmpty() {
            setStatus(statusUpdateFinish, null);
        }
    }

    /**
     * Used for each download: data is ignored here, and any error ends the update through
     * reportFailure.
     */
    private class ErrorCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError result, Object data) {
            UpdateFragment.this.reportFailure(result);
        }

        @Override
        public void onData(Object data) {
        }
    }

    private void showProgress() {
        // Prevents a second loading screen from being stacked when several statuses in one update
        // call this.
        if (progressFragment == null) {
            progressFragment = new LoadingFragment();
            showFragment(progressFragment, true);
        }
    }

    private void setStatus(int newStatus, Object param) {
        // Repeating the current status does nothing. For example, a second failure while already
        // in statusException only posts another error message from reportFailure.
        if (status != newStatus) {
            status = newStatus;

            // statusLoadAccount queues a preload, and its reply decides between the update dialog
            // and relogin.
            if (status == statusLoadAccount) {
                showProgress();
                NeedUpdateCallback callback = new NeedUpdateCallback();
                MobileBonusHandler updateHandler = new MobileBonusHandler(activity, callback);
                ApiRequest request = ApiRequest.preload(getActivity(), updateHandler);
                updater.enqueue(request);
                updater.startAll();
            } else if (status == statusRelogin) {
                LogUtil.logDebug("## status: STATUS_LOAD_RELOGIN");
                showProgress();
                PrefsHelper.saveAppStatus(activity, "STATUS_UPDATE_MISSION");
                updateState = UpdateState.UPDATING;
                PrefsHelper.clearUpdateFlags(activity);
                String type = activity.getIntent().getStringExtra("type");
                // A missing or "0" type logs in again with the account details saved in
                // preferences; any other type uses the vendor login with the intent extras.
                if (type == null || type.equals("0")) {
                    UserInfo user = new UserInfo();
                    user.uid = PrefsHelper.getPreference(activity, "LOGIN_FB_ID");
                    user.email = PrefsHelper.getPreference(activity, "LOGIN_EMAIL");
                    user.token = PrefsHelper.getPreference(activity, "LOGIN_MMC_TOKEN");
                    user.nickname = PrefsHelper.getPreference(activity, "LOGIN_NICKNAME");
                    user.gender = PrefsHelper.getPreference(activity, "LOGIN_GENDER");
                    LoginHandler loginHandler = new LoginHandler(activity,
                            new ReloginCallback());
                    ApiRequest request = ApiRequest.facebookLogin(activity, loginHandler,
                            user.uid, user.email, user.token, user.nickname, user.gender);
                    updater.enqueue(request);
                    updater.startAll();
                } else {
                    Bundle extras = activity.getIntent().getExtras();
                    // The vendor uid from the extras is stored as VENDOR_TOKEN, or the old value
                    // is removed if it is absent. Without extras the saved token is left as it is
                    // and login receives null extras.
                    if (extras != null) {
                        String vendorToken = extras.getString("vendor_uid");
                        if (vendorToken != null)
                            PrefsHelper.savePreference(activity, "VENDOR_TOKEN",
                                    vendorToken);
                        else
                            PrefsHelper.removePreference(activity, "VENDOR_TOKEN");
                    }
                    SecondLoginHandler loginHandler = new SecondLoginHandler(activity,
                            new VendorCallback());
                    ApiRequest request = ApiRequest.login(activity, loginHandler, extras);
                    updater.enqueue(request);
                    updater.startAll();
                }
            } else if (status == statusLoadMission) {
                LogUtil.logDebug("## status: STATUS_LOAD_MISSION");
                showProgress();
                PrefsHelper.saveAppStatus(activity, "STATUS_UPDATE_MISSION");
                updateState = UpdateState.UPDATING;
                MissionDataHandler missionDataHandler = new MissionDataHandler(activity, new ErrorCallback());
                ApiRequest update = ApiRequest.getAssignList(activity.getApplicationContext(), missionDataHandler);
                SiteSyncHandler siteHandler = new SiteSyncHandler(activity, new ErrorCallback());
                // The site request is chained to the assignment list request instead of being
                // queued on its own.
                update.setNextRequest(ApiRequest.getSite(activity.getApplicationContext(), siteHandler, null));
                UserPointHandler userPointHandler = new UserPointHandler(activity, new ErrorCallback());
                ApiRequest point = ApiRequest.getUserInfo(activity.getApplicationContext(), userPointHandler);
                BeaconSyncHandler beaconSyncHandler = new BeaconSyncHandler(activity, new ErrorCallback());
                ApiRequest beaconSync = ApiRequest.getSensorList(activity.getApplicationContext(), beaconSyncHandler);
                PromotionSyncHandler promotionSyncHandler = new PromotionSyncHandler(activity, new ErrorCallback());
                ApiRequest promotionSync = ApiRequest.getPromotionList(activity.getApplicationContext(), promotionSyncHandler);

                updater.enqueue(update);
                updater.enqueue(point);
                updater.enqueue(beaconSync);
                updater.enqueue(promotionSync);
                // The empty callback is set before starting, so it is in place before any queued
                // request can finish.
                updater.setEmptyCallback(new UpdateDoneListener());
                updater.startNext();
            } else if (status == statusUpdateFinish) {
                LogUtil.logInfo("## status: STATUS_UPDATE_FINISH");
                // AppUtil.isOutdated later reads this saved date under CHECKME_UPDATE_TIME.
                String today = AppUtil.todayDate();
                PrefsHelper.savePreference(activity,
                        "CHECKME_UPDATE_TIME", today);
                // setStatus(statusIdle) runs its whole branch, including popping the loading
                // screen, before CHECKME_UPDATED is saved on the next line; status ends as
                // statusIdle.
                setStatus(statusIdle, null);
                PrefsHelper.savePreference(getActivity(), "CHECKME_UPDATED",
                        "CHECKME_UPDATED");
            } else if (status == statusException) {
                PrefsHelper.saveAppStatus(activity, "STATUS_EXCEPTION");
                updateState = UpdateState.IDLE;
            } else if (status == statusIdle) {
                PrefsHelper.saveAppStatus(activity, "STATUS_IDLE");
                // handleBackPressed pops the loading screen. If it throws IllegalStateException,
                // state is left UPDATED so that onResume pops it later; either way
                // progressFragment is cleared for the next update.
                try {
                    handleBackPressed();
                    updateState = UpdateState.IDLE;
                } catch (IllegalStateException e) {
                    updateState = UpdateState.UPDATED;
                } finally {
                    progressFragment = null;
                }
            }
        }
    }

    /**
     * The Checkme tab was left: its pushed screens are closed, so it shows its home tabs again.
     */
    public void onTabDeselected() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the child back stack.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        progressFragment = null;
    }

    /**
     * The exception status stops the chain: no later status branch is entered until something
     * calls setStatus again.
     */
    private void reportFailure(ResponseCallback.ApiError result) {
        setStatus(statusException, null);
        Message msg = new Message();
        msg.what = R.id.mission_failed;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    private void chooseStartStatus() {
        // Order matters here. A relogin extra forces the full update through startUpdate;
        // otherwise the mission download runs only when the saved update date is outdated, and
        // with neither the fragment goes straight to idle.
        if (activity.getIntent().getStringExtra("relogin") != null) {
            startUpdate(activity);
        } else if (AppUtil.isOutdated(activity.getApplicationContext(),
                "CHECKME_UPDATE_TIME")) {
            PrefsHelper.clearUpdateFlags(activity);
            setStatus(statusLoadMission, null);
        } else {
            setStatus(statusIdle, null);
        }
    }

    public void startUpdate(Activity activity) {
        // Without network only an alert is shown and status is unchanged, so a later call can
        // still start the update. For example, after a finished update status is statusIdle, so a
        // call from onResume moves it to statusLoadAccount and runs the preload.
        if (!AppUtil.isNetworkAvailable(activity))
            AppUtil.showAlert(activity, true, null,
                    getActivity().getString(R.string.dialog_network_unavailable_msg));
        else
            setStatus(statusLoadAccount, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isReady makes sure the base tab screen is added and registered as a back listener only
        // on the first call.
        if (!isReady) {
            isReady = true;
            mainTabFragment = new MainTabFragment();
            backListeners.addListener(mainTabFragment);
            showFragment(mainTabFragment, false);
        }

        super.setContainerBackground(R.color.bg_checkme);

        ActionDatabase actionDB = new ActionDatabase(getActivity());
        try {
            // A null batch means nothing is waiting for upload. Otherwise the batch is committed
            // before any login or download starts, and CheckUpdateCallback continues from there.
            JSONArray batch = actionDB.getUnuploadedRecords(getActivity());
            if (batch == null)
                chooseStartStatus();
            else {
                showProgress();
                SyncStatusHandler syncStatusHandler = new SyncStatusHandler(activity,
                        new CheckUpdateCallback());
                ApiRequest request = ApiRequest.commitAssignBatch(activity, syncStatusHandler,
                        batch);
                updater.enqueue(request);
                updater.startAll();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String msg = getActivity().getString(
                    R.string.dialog_get_old_db_error_msg);
            // The error dialog takes its code as a string.
            String key = String.valueOf(200001);
            AppUtil.showErrorDialog(activity, true, msg, key);
        } finally {
            // The database is closed whether or not reading the batch threw.
            actionDB.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseFragmentActivity) getActivity();
        updater = new RequestQueue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue is cancelled and dropped with the fragment; a new one only comes from onCreate
        // or from the batch upload reply.
        updater.cancelAll();
        updater = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pop that failed earlier is done now. While an update is running, the date check below
        // is skipped so that the update is not started twice.
        if (updateState == UpdateState.UPDATED) {
            handleBackPressed();
            updateState = UpdateState.IDLE;
        } else if (updateState == UpdateState.UPDATING) {
            return;
        }

        // A resume checks the date only after a finished update has been recorded; an outdated
        // date restarts the full update through startUpdate.
        if (PrefsHelper.getPreference(getActivity(), "CHECKME_UPDATED") != null) {
            if (AppUtil.isOutdated(getActivity(), "CHECKME_UPDATE_TIME")) {
                startUpdate(getActivity());
            }
        }
    }
}
