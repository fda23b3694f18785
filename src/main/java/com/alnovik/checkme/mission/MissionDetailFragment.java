/*
 * Shows one mission and runs it. Type "C" finds a matching beacon and submits, "S" finds a beacon
 * and then checks a scanned barcode, and "I" scans an invoice code and submits. Taps and
 * permission results start a beacon search or a scanner. Beacon and commit callbacks post messages
 * to handler, which drives dialogs, the commit and the outcome. submitMission builds a JSON
 * record, and its commit_batch message moves changeState to committing, which sends the request.
 * Success adds the points to the stored total, lowers the remaining count and goes back.
 * setMission must precede onCreate.
 */
package com.alnovik.checkme.mission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.SyncStatusHandler;
import com.alnovik.checkme.map.MapActivity;
import com.alnovik.checkme.ui.BaseFragmentActivity;
import com.alnovik.checkme.ui.FeedbackImageButton;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.BeaconRecord;
import com.alnovik.checkme.util.Checksums;
import com.alnovik.checkme.util.PermissionHelper;
import com.alnovik.checkme.util.PrefsHelper;
import com.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.evsaria.sangoutility.wireless.BeaconHelper;
import tw.evsaria.sangoutility.wireless.BeaconObject;

/*
 * 顯示任務詳細內容
 */
public class MissionDetailFragment extends Fragment implements View.OnClickListener {
	private BaseFragmentActivity host;
	private ImageLoader imageLoader;
	private Mission mission;
	private FeedbackImageButton executeButton;
    private PermissionHelper permissionHelper;
    private MediaPlayer mediaPlayer;

    private final int STATE_IDLE = 0, STATE_COMMITTING = 1, STATE_SUCCESS = 20, STATE_FAILED = 80;

    /**
     * Set from the first beacon reported in a search and read by submitMission for the sensor id
     * and key; cleared on each execute tap.
     */
    private BeaconRecord foundBeacon = null;
    /**
     * Beacons the search is limited to, loaded once in onCreate; null for invoice missions.
     */
    private ArrayList<BeaconObject> beaconList = null;
	private BeaconHelper beaconHelper;
	/**
	 * Guarded by lock so that only the first onFind in a search posts success.
	 */
	private boolean beaconFound = false;
	/**
	 * Set from the scanner result; true sends the code as invoice_bar_code and false as
	 * invoice_qr_code.
	 */
	boolean inputInvoice = false;
	private Object lock = new Object();
	private int state = STATE_IDLE;

    /**
     * Acts only on a change of state: a second commit_batch while already COMMITTING (1) is
     * dropped, but after SUCCESS (20) or FAILED (80) a new commit differs and sends again. Only
     * COMMITTING does work, showing progress and sending the batch with CommitCallback.
     */
    private void changeState(int newState, Object obj) {
        if (state != newState) {
            state = newState;
            switch (state) {
                case STATE_COMMITTING:
                    host.showProgressDialog(host.getString(R.string.pgd_commit_mission));
                    ResponseCallback callback = new CommitCallback();
                    SyncStatusHandler handler = new SyncStatusHandler(host, callback);
                    ApiRequest request = ApiRequest.commitAssignBatch(host, handler, (JSONArray)obj);
                    request.execute();
                    break;
                default:
                    break;
            }
        }
    }
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (msg.what == R.id.commit_batch) {
                changeState(STATE_COMMITTING, msg.obj);
            } else if (msg.what == R.id.mission_success) {
                host.dismissProgressDialog();
                playPointSound();
                //更新使用者的累計點數
                int point = Integer.parseInt(PrefsHelper.getPreference(host, "USER_POINT")) +
                        Integer.parseInt(mission.point);
                PrefsHelper.savePreference(host, "USER_POINT", String.valueOf(point));
                CheckmeDatabase db = new CheckmeDatabase(host);
                // The count is lowered both in memory and in the database; at zero the execute
                // button is greyed out.
                mission.remaining -= 1;
                db.updateMissionStatus(mission.assignId, mission.remaining);
                if (mission.remaining == 0) {
                    executeButton.applyState(false, R.drawable.btn_unact);
                }
                Toast.makeText(host, R.string.toast_mission_success, Toast.LENGTH_SHORT).show();
                // Leaves the detail page once the success toast is queued.
                host.onBackPressed();//返回前一頁
            } else if (msg.what == R.id.mission_failed) {
                host.dismissProgressDialog();
                ResponseCallback.ApiError result = (ResponseCallback.ApiError)msg.obj;
                AppUtil.showErrorDialog(host, false, result.message, result.code);
			} else if (msg.what == R.id.network_error) {
				AppUtil.showDialog(host, -1, R.string.dialog_network_unavailable_for_mission_msg,
						false, null);
			} else if (msg.what == R.id.search_mission_beacon_initialed) {
				String message = host.getString(R.string.dialog_scan_beacon_msg);
				host.showProgressDialog(message);
			} else if (msg.what == R.id.search_mission_beacon_success) { //Beacon偵測成功
				host.dismissProgressDialog();
				// The search stops before the next step so the helper does not keep reporting
				// beacons.
				stopBeaconSearch();
				onBeaconReady(foundBeacon);
			} else if (msg.what == R.id.search_mission_beacon_failed) { //Beacon偵測失敗
				stopBeaconSearch();
				host.dismissProgressDialog();
				// The dialog's button closes it and starts a fresh search.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startBeaconSearch();
					}
				};
				String message = host.getString(R.string.dialog_no_beacon_msg);
                String cancel = host.getString(R.string.dialog_scan_error_again);
				AppUtil.showDialog(host, null, message, true, cancel, listener);
			}
		}
	};

    /*
     * 提交任務
     */
    private void submitMission(Object obj) {
        JSONObject jobj = new JSONObject();
        String date = AppUtil.currentDateTime();
        JSONObject execution = new JSONObject();
        try {
            // "C" sends the beacon's major, minor and uuid joined by commas as sensor_key, e.g.
            // major 1, minor 2 and uuid "u" give "1,2,u"; "S" sends the scanned barcode instead.
            // Both read foundBeacon from the search.
            if (mission.type.equals("C")) {
                String checksum = foundBeacon.major + "," + foundBeacon.minor + "," + foundBeacon.uuid;
                execution.accumulate("duration", "1");
                execution.accumulate("sensor_id", foundBeacon.sensorId);
                execution.accumulate("sensor_key", checksum);
            } else if (mission.type.equals("S")) {
                execution.accumulate("duration", "1");
                execution.accumulate("sensor_id", foundBeacon.sensorId);
                execution.accumulate("barcode", obj);
            }else if (mission.type.equals("I")) {
                String code = (String)obj;
                // The code goes into one field and the other is sent empty.
                if (!inputInvoice) {
                    execution.accumulate("invoice_qr_code", code);
                    execution.accumulate("invoice_bar_code", "");
                } else {
                    execution.accumulate("invoice_qr_code", "");
                    execution.accumulate("invoice_bar_code", code);
                }
                execution.accumulate("is_debug", "1");
            }
            jobj.accumulate("mission_type", mission.type);
            jobj.accumulate("finish_date", date);
            jobj.accumulate("assign_id", mission.assignId);
            // Checksums.hash is applied to the assign id, a fixed string and the same date sent as
            // finish_date.
            String checksum = mission.assignId + "<CHECKSUM_SALT>" + date;
            checksum = Checksums.hash(checksum);
            jobj.accumulate("checksum", checksum);
            jobj.accumulate("execution", execution);

            // Without a network only the error dialog is posted; the record is not kept for later.
            if (AppUtil.isNetworkAvailable(host)) {
                JSONArray array = new JSONArray();
                array.put(jobj);
                // The single record is wrapped in an array because the batch commit takes a
                // JSONArray.
                Message msg = new Message();
                msg.what = R.id.commit_batch;
                msg.obj = array;
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(R.id.network_error);
            }
        } catch (JSONException e) {
            // A JSON error only logs the stack trace, and nothing is sent.
            e.printStackTrace();
        }
    }

    /*
     * 播放得點的音效
     */
    private void playPointSound() {
        // A sound that is already playing is rewound instead of starting a second player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);
        } else {
            mediaPlayer = MediaPlayer.create(host, R.raw.point_get);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Released and cleared on completion, so the next call creates a new player.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }});
        }
    }

	/*
	 * 使用鏡頭掃描發票
	 */
	private void scanInvoice() {
        PrefsHelper.savePreference(getActivity(), "scannerType", Integer.valueOf(1));//設定是QR掃描
        Intent scanInvoice = new Intent(getActivity(), CaptureActivity.class);
        // Started through the activity with request code 100, the code MissionAreaListFragment
        // forwards.
        getActivity().startActivityForResult(scanInvoice, 100);
	}
	
	private void scanBarcode() {
        PrefsHelper.savePreference(getActivity(), "scannerType", Integer.valueOf(0));//設定成傳統條碼掃描
		Intent scanBarcode = new Intent(getActivity(), CaptureActivity.class);
        getActivity().startActivityForResult(scanBarcode, 100);
	}

	/*
	 *  停止搜尋Beacon
	 */
	synchronized private void stopBeaconSearch() {
		if (beaconHelper != null) {
			try {
				beaconHelper.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				beaconHelper = null;
			}
		}
	}

    public ArrayList<BeaconObject> loadBeaconList() {
        ArrayList<BeaconObject> beaconList = null;
        // Invoice missions use no beacons and get null; "C" looks beacons up by customize_key with
        // the mission's beacon keys, and "S" by site_id with its site id. Any other type passes a
        // null column and key to findBeacons.
        if (!mission.type.equals("I")) {
            CheckmeDatabase database = new CheckmeDatabase(host);
            database.createTables();
            String column = null, key = null;
            if (mission.type.equals("C")) {
                column = "customize_key";
                key = mission.beaconKeys;
            } else if (mission.type.equals("S")) {
                column = "site_id";
                key = mission.siteId;
            }
            beaconList = database.findBeacons(column, key);
        }
        return beaconList;
    }
	
    /**
     * 設定任務
     * @param mission
     */
	public void setMission(Mission mission) {
		this.mission = mission;
	}
	
	public void onBeaconReady(BeaconRecord beacon) {
        // "C" submits at once; "S" needs a barcode scan next, asking for permission 101 first
        // above API level 22. Other types do nothing here.
        if (mission.type.equals("C")) {
            submitMission(null);
        } else if (mission.type.equals("S")) {
            if (Build.VERSION.SDK_INT > 22) {
                if (!permissionHelper.hasPermission(getContext(), 101)) {
                    permissionHelper.requestPermission(this, 101);
                } else {
                    scanBarcode();
                }
            } else  {
                scanBarcode();
            }
        }
	}

	/**
	 * 開始搜尋Beacon
	 */
	public void startBeaconSearch()
	{
        //1.先檢查手機是否支援BLE
        if (Build.VERSION.SDK_INT < 18) {
            //1.1如果不支援，則顯示原因。無法進行作動元件任務...
            AppUtil.showDialog(getActivity(), -1, R.string.dialog_os_not_support_beacon_msg, false, null);
        } else if (!host.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // A device without Bluetooth LE gets a dialog and no search.
            AppUtil.showDialog(getActivity(), -1, R.string.dialog_bt_not_support_beacon_msg, false, null);
        } else {
            //2.若有，則嘗試搜尋Beacon
            stopBeaconSearch();
            // Any running search was stopped just before, so only one helper runs; the new one is
            // limited to beaconList and reports through BeaconSearchListener.
            beaconHelper = new BeaconHelper(host, true);
            // When this timeout passes, onTimeout posts the failure dialog.
            beaconHelper.setTimeout(5);
            beaconHelper.setListener(new BeaconSearchListener());
            beaconHelper.setBeaconList(beaconList);
            beaconHelper.startDiscovery();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        //掃描結果回覆
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        // Canceled scans returned above, so data carries a "result" string and an "inputInvoice"
        // flag here.
        if(requestCode == 100) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            inputInvoice = bundle.getBoolean("inputInvoice");
            if (mission.type.equals("S")) {
                // A mission with no runs left shows the already-played message instead of checking
                // the code.
                if (mission.remaining != 0) {
                    //比對條碼是否正確
                    String[] barcodeParts = mission.barcode.split(",");
                    HashSet<String> barcodeArray = new HashSet<String>(Arrays.asList(barcodeParts));
                    if (barcodeArray.contains(result)) {
                        submitMission(result);
                    } else {
                        String msg = getString(R.string.dialog_scan_barcode_error_msg);
                        AppUtil.showAlert(host, false, null, msg);
                    }
                } else {
                    String msg = getString(R.string.dialog_mission_played_msg);
                    AppUtil.showAlert(host, false, null, msg);
                }
            } else if (mission.type.equals("I")) {
                // Invoice results are submitted with no local check.
                submitMission(result);
            }
        }
	}

	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.fbtnLocation) {
            //顯示任務地點
            Intent launcher = new Intent(host, MapActivity.class);
            launcher.putExtra("available_site_id_set", mission.siteId);
            startActivity(launcher);
        } else if (v.getId() == R.id.fbtnExecuteMission) {
			// Reset so the next search accepts a new first beacon and a stale beacon is never
			// submitted.
			beaconFound = false;
			foundBeacon = null;
            if (mission.type.equals("I")) {//直接啟動QRScanner
                // Above API level 22, permissions are checked at run time: 101 before the invoice
                // scanner and 103 before the beacon search. When one is not yet granted,
                // PermissionResultListener continues after the request.
                if (Build.VERSION.SDK_INT > 22) {
                    if (!permissionHelper.hasPermission(getContext(), 101)) {
                        permissionHelper.requestPermission(this, 101);
                    } else {
                        scanInvoice();
                    }
                } else {
                    scanInvoice();
                }
            } else {//啟動beacon search
                if (Build.VERSION.SDK_INT > 22) {
                    if (!permissionHelper.hasPermission(getContext(), 103)) {
                        permissionHelper.requestPermission(this, 103);
                    } else {
                        startBeaconSearch();
                    }
                } else {
                    startBeaconSearch();
                }
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host = (BaseFragmentActivity)getActivity();
		imageLoader = AppUtil.getImageLoader(host);
        permissionHelper = new PermissionHelper();
        permissionHelper.setListener(new PermissionResultListener());
        beaconList = loadBeaconList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_mission_detail, container, false);
		//填入相關的UI資訊
		ImageView imgView = (ImageView)root.findViewById(R.id.imgMission);
		imgView.setImageResource(R.drawable.img_preload_mission);
		imageLoader.displayImage(mission.imageUrl, imgView);
		
		TextView txtView = (TextView)root.findViewById(R.id.txtTitle);
		txtView.setText(mission.name); //任務標題
		
		txtView = (TextView)root.findViewById(R.id.txtPoint);
		txtView.setText(mission.point);
		
		txtView = (TextView)root.findViewById(R.id.txtDesc);
		txtView.setText(mission.desc);
		
		FeedbackImageButton fibutton = (FeedbackImageButton)root.findViewById(R.id.fbtnLocation);
		fibutton.setOnClickListener(this);
		
		executeButton = (FeedbackImageButton)root.findViewById(R.id.fbtnExecuteMission);
		// With no runs left no click listener is attached, so the button cannot start the mission.
		if (mission.remaining > 0) {
			executeButton.setOnClickListener(this);
		} else {
			executeButton.applyState(false, R.drawable.btn_unact);
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//關閉偵測beacon的service(either start or still running)
		stopBeaconSearch();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the helper, whose listener set in onCreate continues with the scan or
        // search.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/*
	 * Beacon搜尋器
	 */
	private class BeaconSearchListener implements BeaconHelper.OnQueryBeaconListener {
		@Override
		public void onFind(BeaconObject beacon) {
			// Checked and set under lock so that, even if callbacks overlap, only the first beacon
			// is recorded and posted.
			synchronized (lock) {
				if (beaconFound)
					return;
				beaconFound = true;
			}
			foundBeacon = (BeaconRecord)beacon;
			handler.sendEmptyMessage(R.id.search_mission_beacon_success);
		}

		@Override
		public void onInitialed() {
			handler.sendEmptyMessage(R.id.search_mission_beacon_initialed);
		}

		@Override
		public void onMissedInRound() {
		}

		@Override
		public void onResult(ArrayList<BeaconObject> objects) {
			
		}

		@Override
		public void onTimeout() {
			// Posts the failure message, whose dialog offers a new search.
			handler.sendEmptyMessage(R.id.search_mission_beacon_failed);
		}}

    /*
     * 任務送出之完成回覆
     */
    private class CommitCallback implements ResponseCallback {
        @Override
        public void onFailure(ResponseCallback.ApiError error, Object obj) {
            // The error reaches handler as mission_failed for the error dialog, and the state
            // becomes FAILED so that a later commit can run.
            Message message = new Message();
            message.what = R.id.mission_failed;
            message.obj = error;
            handler.sendMessage(message);
            changeState(STATE_FAILED, null);
        }

        @Override
        public void onData(Object obj) {
            // Points and the remaining count are updated on the handler's thread; the state
            // becomes SUCCESS.
            handler.sendEmptyMessage(R.id.mission_success);
            changeState(STATE_SUCCESS, null);
        }
    }

    /*
     * 執行QR Scanner後，若有權限，則開啟相機
     * 執行BLE beacon Scanner後，若有權限，則啟動BLE搜尋
     */
    private class PermissionResultListener implements PermissionHelper.PermissionListener {
        @Override
        public void onPermissionResult(int requestCode, boolean hasPermission) {
            // Only a granted permission goes on. Request code 101 opens the barcode scanner for an
            // "S" mission and the invoice scanner otherwise; 103 starts the beacon search.
            if (hasPermission && requestCode == 101) {
                if (mission.type.equals("S")) scanBarcode(); else scanInvoice();
            } else if (hasPermission && requestCode == 103) {
                startBeaconSearch();
            }
        }
    }
}
