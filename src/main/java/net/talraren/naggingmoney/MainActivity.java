/*
 * Hosts the app's navigation-drawer shell. onCreate fills the inherited Fragments list, wires
 * billing and push messaging, and initialises the database and app config before opening the
 * default menu entry. Login runs through the nested LoginFragment dialog, which resolves
 * App.UserId online or from the local user table and then calls back into afterLogin. afterLogin
 * either upgrades the schema, which ends in handlePostUpgrade, or goes straight to refresh.
 * refresh downloads server data on a worker thread and in every case posts to handleDefaultMenu to
 * reopen the default screen. onStart and onDestroy set a static isActive flag and an "active"
 * preference, and onStop and onDestroy start backups.
 */
package net.talraren.naggingmoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import co.mobiwise.fastgcm.GCMListener;
import co.mobiwise.fastgcm.GCMManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.plus.model.people.Person;
import com.soundcloud.android.crop.Crop;

import eclipse.DB;
import eclipse.TabUtil;
import eclipse.Util;
import eclipse.activity.IntroduceActivity;
import eclipse.activity.NavigationViewActivity;
import eclipse.v4.BaseDialogFragment;
import eclipse.v4.Billing2Fragment;
import eclipse.v4.ImageViewPagerFragment;
import eclipse.v4.RateFragment;
import eclipse.v4.WebViewFragment;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.objects.FeedbackUserDataElement;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NavigationViewActivity implements GCMListener {
	/**
	 * Static flag mirrored into the default SharedPreferences key "active". It is set true in
	 * onStart and false near the end of onDestroy.
	 */
	static boolean isActive = false;

	/**
	 * Set when onCreate receives saved state while USE_MAIN_ACTIVITY_LOGIN is on. onDestroy then
	 * relaunches the activity with its current intent, so a recreated instance is replaced by a
	 * fresh start instead of being restored.
	 */
	boolean RestartActivity = false;

	// Billing
	BillingProcessor bp = null;

	/**
	 * Counts onResume calls. The first resume follows onCreate directly and skips the delayed
	 * schedule run; later resumes start it.
	 */
	int ResumeCount = 0;
	/**
	 * Chooses the login flow. When true, the bundled database is copied at startup and a restored
	 * instance restarts through RestartActivity. The upgrade/refresh step also waits for
	 * afterLogin instead of running in onCreate.
	 */
	boolean USE_MAIN_ACTIVITY_LOGIN = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A launch with BOOT_COMPLETED == 1 only registers the push listener and finishes.
		// super.onCreate still has to run first, because an Activity must call it even when it
		// finishes at once. onDestroy checks the same extra to skip its teardown.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final int BootCompleted = bundle.getInt("BOOT_COMPLETED");
			if (BootCompleted == 1) {
				super.onCreate(savedInstanceState);
				GCMManager.getInstance(this).registerListener(this);
				finish();
				return;
			}
		}

		// Util has to be initialised before the database copy, the logging and every other Util
		// call below.
		Util.init(this);
		Util.getSignatures();

		// 使用MainActivity登入
		if (USE_MAIN_ACTIVITY_LOGIN) Util.copyDatabase(R.raw.naggingmoney);

		if (savedInstanceState == null) {
			Util.log("onCreate(null)");
		} else {
			Util.log("onCreate()");
		}

		// Saved state means the system recreated this activity, and it finishes instead of
		// restoring. With USE_MAIN_ACTIVITY_LOGIN false, it relaunches the package's launch intent
		// in a cleared new task. Otherwise RestartActivity makes onDestroy start it again. In both
		// cases nothing below this block runs.
		if (savedInstanceState != null) {
			if (! USE_MAIN_ACTIVITY_LOGIN ) {
			super.onCreate(savedInstanceState);
				// Restart APP
				Intent i = getApplicationContext().getPackageManager()
						.getLaunchIntentForPackage(getApplicationContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
			else {
				super.onCreate(savedInstanceState);
				RestartActivity = true;
				finish();

			}
			return;
		} else {
			getWindow().setFormat(PixelFormat.TRANSPARENT);
		}

		// Global debug switches for the shared helpers, set before any of the setup below uses
		// them.
		DB.DEBUG = true;
		Util.DEBUG = true;
		TabUtil.SHOW_ICON = true;

		// Navigation
		NavigationViewActivity.HEADER_ID = -1;
		// The order of the Fragments.add calls below is the order in which the list holds the
		// screens. Inserting or removing one shifts every later entry.
		NavigationViewActivity.MENU_ID = R.menu.navview_drawer;
		Fragments.add(new ChatFragment());
		Fragments.add(new AccountFragment());
		Fragments.add(new ChartMenuFragment());
		Fragments.add(new SearchFragment());
		Fragments.add(new AdvanceMenuFragment());
		SettingFragment setting = new SettingFragment();
		setting.PREFERENCES_XML = R.xml.preferences;
		Fragments.add(setting);

		// The billing processor reports to handleBilling, which asks the chat fragment to recheck
		// purchases. The same bp gets first claim on activity results and is released in
		// onDestroy.
		bp = Util.createBillingProcessor(this, App.LICENSE_KEY, App.MERCHANT_ID, handleBilling);
		Billing2Fragment billing = new Billing2Fragment(bp);
		billing.LICENSE_KEY = App.LICENSE_KEY;
		// Product ids offered by the billing screen.
		billing.PRODUCTS = new String[]{
				"net.talraren.naggingmoney.remove_ad",
				"net.talraren.naggingmoney.check_invoice",
				"net.talraren.naggingmoney.role5",
				"net.talraren.naggingmoney.role6",
				"net.talraren.naggingmoney.reply_voice"
		};
		Fragments.add(billing);

		// The boot-only path above registers this same listener without the rest of the setup.
		GCMManager.getInstance(this).registerListener(this);

		CheckmeFragment checkme = new CheckmeFragment();
		checkme.TITLE = "請用左側選單切換其他功能";
		Fragments.add(checkme);

		ImageViewPagerFragment introduce = new ImageViewPagerFragment();
		introduce.IMAGES = App.getIntroduce();
		Fragments.add(introduce);

		FeedbackFragment feedback = new FeedbackFragment();
		feedback.TITLE = "請用左側選單切換其他功能";
		Fragments.add(feedback);

		RateFragment rate = new RateFragment();
		rate.TITLE = "請用左側選單切換其他功能";
		rate.CONFIRM_MESSAGE = "如果覺得本程式不錯請給我們支持與鼓勵，有使用上的問題可以至FB粉絲團詢問或是使用問題回報功能";
		rate.SHOW_CONFIRM = true;
		Fragments.add(rate);

		WebViewFragment fanclub = new WebViewFragment();
		fanclub.URL = "https://www.facebook.com/naggingmoney/";
		Fragments.add(fanclub);

		WebViewFragment about = new WebViewFragment();
		about.URL = "file:///android_asset/release_history.html";
		Fragments.add(about);

		// A plain Fragment with no content of its own fills this position in the list.
		Fragment update = new Fragment();
		Fragments.add(update);

		RateFragment app0 = new RateFragment();
		app0.TITLE = "請用左側選單切換其他功能";
		app0.PACKAGE_NAME = "net.talraren.autobuy";
		Fragments.add(app0);

		RateFragment app1 = new RateFragment();
		app1.TITLE = "請用左側選單切換其他功能";
		app1.PACKAGE_NAME = "net.talraren.mydict";
		Fragments.add(app1);

		// Runs only after every static and list entry above is set, and before navigationView is
		// used below.
		super.onCreate(savedInstanceState);

		Util.setGoogleAnalytics("UA-XXXXXXX-X");

		// DB.init has to come before any query, including the table listing logged next and the
		// lookup in changeTitle.
		DB.init(this);
		ArrayList a = DB.getAllTable();
		Util.log("table:" + a.toString());

		// default menu
		navigationView.getMenu().performIdentifierAction(R.id.menu0, 0);

		// App.init comes before the port setup and alarm scheduling that follow it.
		App.init(this);
		App.setServerPort();
		App.updateAlerm(this);

		Util.log("VersionCode:" + String.valueOf(Util.getVersionCode()));
		Util.log("VersionName:" + Util.getVersionName());
		Util.log("App.UserId:" + String.valueOf(App.UserId));

		// These values are rewritten on every normal start, so they match the installed build and
		// the user id held at this point.
		Util.setAppConfigString("version_code", String.valueOf(Util.getVersionCode()));
		Util.setAppConfigString("version_name", Util.getVersionName());
		Util.setAppConfigString("user_id", String.valueOf(App.UserId));

		// Each default is written only when its key is absent, so a false value the user set later
		// survives restarts.
		if (! Util.hasAppConfig("show_refresh")) Util.setAppConfigBoolean("show_refresh", true);
		if (! Util.hasAppConfig("reply_daily")) Util.setAppConfigBoolean("reply_daily", true);

// With the login dialog in use, the upgrade/refresh step moves to afterLogin, so this block runs
// only for the other flow.
if (! USE_MAIN_ACTIVITY_LOGIN) {
	if (App.checkDatabaseNeedUpgrade()) {
		App.upgradeDatabseSchema(handlePostUpgrade);
	} else refresh();
}

		// Reading and writing back stores week_first and month_first as strings, with defaults 0
		// and 1. For example, with no stored week_first the saved value becomes "0".
		Util.setAppConfigString("week_first", String.valueOf(Util.getAppConfigInt("week_first", 0)));
		Util.setAppConfigString("month_first", String.valueOf(Util.getAppConfigInt("month_first", 1)));

		// The account name is added to the title only when more than one local account exists.
		if (App.getUserAcountCount() > 1) changeTitle();

		// pin-lock
		if (Util.getAppConfigBoolean("enable_pinlock")
				&& ! Util.getAppConfigBoolean("pin_success")) {
			// A lock enabled without a confirmed pin (pin_success false) is switched off here and
			// the user is asked to set it up again. Because of this, the check that follows cannot
			// enable the lock.
			Util.setAppConfigBoolean("enable_pinlock", false);
			Util.showAlert("尚未成功設定解鎖密碼，請重新啟用密碼鎖定功能或選擇停用（部分Android機型可能會發生沒有詢問初始密碼的問題）");
		}
		if (Util.getAppConfigBoolean("enable_pinlock")
				&& Util.getAppConfigBoolean("pin_success")) {
			App.enableLock();
		}

		// hockeyapp
		// register feedback
		FeedbackManager.register(this);
		// Name and email are both optional in the feedback form.
		FeedbackManager.setRequireUserName(FeedbackUserDataElement.OPTIONAL);
		FeedbackManager.setRequireUserEmail(FeedbackUserDataElement.OPTIONAL);

		// Registers the update check, which unregisterManagers undoes in onPause and onDestroy.
		checkForUpdates();

		Util.log("XXX");
		ArrayList al = Util.getMatchMonthDay("2017-01-01", 3);
		Util.log(al);
	}

	/**
	 * Called once LoginFragment has settled App.UserId. The upgrade check runs before the chat
	 * fragment is notified, so the fragment is told whether an upgrade is pending. The upgrade
	 * branch ends in handlePostUpgrade, which calls refresh, so both branches reach refresh.
	 */
	public void afterLogin() {
		boolean postUpgrade = App.checkDatabaseNeedUpgrade();
		App.ChatFragment.afterLogin(postUpgrade);

		if (postUpgrade) {
			App.upgradeDatabseSchema(handlePostUpgrade);
		} else {
			refresh();
		}
	}

	/**
	 * On first run, this enables automatic backup on Wi-Fi and on mobile data, sets the default
	 * currency and opens the introduction screens.
	 */
	public void showNotice() {
		if (Util.isAppFirstRun()) {
			Util.setAppConfigBoolean("auto_backup_wifi", true);
			Util.setAppConfigBoolean("auto_backup_3g", true);
			Util.setAppConfigString("default_currency", App.DEFAULT_CURRENCY);

			IntroduceActivity.IMAGES = App.getIntroduce();
			App.ShowIntroduce = true;
			Util.startActivity(this, IntroduceActivity.class);
		}


		// Each page appears only when Util.isFirstRun reports its own key as new; the two keys are
		// checked independently.
		if (Util.isFirstRun("2.2.0")) Util.showWebView("2.2.0版更新說明", "file:///android_asset/release_2.2.0.html");
		if (Util.isFirstRun("upgrade_reminder_2")) Util.showWebView("更新程式重要提醒", "file:///android_asset/upgrade_reminder.html");

	}

	/**
	 * Builds the toolbar title from the current user's row. It uses the stored name when set,
	 * otherwise the login with everything from "@" onward removed, so a login of the form
	 * name@domain gives just name. The title is set now and again 100 ms later through the
	 * toolbar's queue, so a title applied by another step in between is overwritten.
	 */
	public void changeTitle() {
		// Precondition: a [user] row with id App.UserId and a non-null user field exists.
		String sql = String.format("SELECT * FROM [user] WHERE id=%d", App.UserId);
		Hashtable row = DB.getRecord(sql);
		String name = (String) row.get("name");
		String user = (String) row.get("user");
		if (user.contains("@")) user = Util.left(user, "@");

		if (name == null || name.isEmpty()) name = user;

		if (! name.isEmpty()) {
			String title = String.format("碎碎念記帳 (%s)", name);
			Util.log("title:" + title);
			toolbar.setTitle(title);
			toolbar.postDelayed(new Runnable() {
				public void run() {
					toolbar.setTitle(title);
				}
			}, 100);
		}
	}

		/**
		 * Reloads role and user config and shows first-run notices, then downloads server data
		 * when a connection and a live server are both found. The downloads run on a new thread.
		 * The progress dialog appears only with show_refresh on and cannot be cancelled, so the
		 * user waits for it. The finally block dismisses the dialog and posts to handleDefaultMenu
		 * whether the downloads succeed or throw. When offline or the server is down, the default
		 * menu is reopened at once.
		 */
		public void refresh() {
			App.initConfigRole();
			App.initConfigUser();
			showNotice();

			if (App.checkConnect() && App.checkServerAlive()) {
				ProgressDialog dlg = null;
				if (Util.getAppConfigBoolean("show_refresh")) {
					dlg = Util.showProgress("更新資料", "連線下載新資料中，請稍後\n (可至設定關閉立即更新)");
					dlg.setCancelable(false);
				}

				// Copied into a final local so the worker Runnable can capture it. It stays null
				// when show_refresh is off.
				final ProgressDialog dialog = dlg;
				new Thread(new Runnable() {
					public void run() {
						try {
							// The downloads run in this order. An exception in one skips all the
							// ones after it, and the exception is swallowed.
							App.putDeviceInfo();
							App.getAdConfig();
							App.getCurrencyLatest();
							App.getConfig();
							App.getKeyword();
							App.getReply();
							App.getItem();
							App.getReplyDaily();
						} catch (Exception e) {
						} finally {
							if (Util.getAppConfigBoolean("show_refresh") && dialog != null) {
								dialog.dismiss();
							}

							handleDefaultMenu.sendEmptyMessage(0);
						}
					}
				}).start();
			} else {
				handleDefaultMenu.sendEmptyMessage(0);
			}
		}

	/**
	 * Created when the activity is constructed on the main thread, so messages sent from the
	 * refresh thread are handled on the UI thread, where the menu can be touched.
	 */
	Handler handleDefaultMenu = new Handler() {
		public void handleMessage(Message msg) {
			navigationView.getMenu().performIdentifierAction(R.id.menu0, 0);
		}
	};

	/**
	 * Crash reporting is registered again on every resume.
	 */
	private void checkForCrashes() {
		CrashManager.register(this);
	}

	private void checkForUpdates() {
		UpdateManager.register(this);
	}

	/**
	 * Called from both onPause and onDestroy. It undoes only checkForUpdates, not the crash or
	 * feedback registration.
	 */
	private void unregisterManagers() {
		UpdateManager.unregister();
	}

	/**
	 * Full-screen login dialog that showDialog puts over the chat fragment. Form, Google and
	 * Facebook sign-in all lead into doLogin, which settles App.UserId and then reaches
	 * MainActivity.afterLogin through this fragment's afterLogin.
	 */
	public static class LoginFragment extends BaseDialogFragment implements GooglePlusSignInHelper.OnGoogleSignInListener,  FbConnectHelper.OnFbSignInListener{
		static LoginFragment newInstance() {
			LoginFragment f = new LoginFragment();
			return f;
		}

		private GooglePlusSignInHelper gSignInHelper;

		private FbConnectHelper fbConnectHelper;

		private TextInputLayout usernameWrapper;
		private TextInputLayout passwordWrapper;
		private Button btnFeedback;
		private Button btnNoAccount;
		private Button btnLogin;
		private Button btnSelect;
		private Button btnRegister;
		private Button btnForget;
		ImageButton btnGoogle;
		ImageButton btnFacebook;

		/**
		 * Social sign-in callbacks post to these handlers, so doLogin runs on the thread that
		 * created the fragment.
		 */
		Handler handleGoogle = new Handler() {
			public void handleMessage(Message msg) {
				doLogin("google");
			}
		};
		Handler handleFacebook = new Handler() {
			public void handleMessage(Message msg) {
				doLogin("facebook");
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.dialog_login, container, false);
			usernameWrapper = (TextInputLayout) layout.findViewById(R.id.usernameWrapper);
			passwordWrapper = (TextInputLayout) layout.findViewById(R.id.passwordWrapper);

			btnLogin = (Button) layout.findViewById(R.id.btnLogin);
			btnSelect = (Button) layout.findViewById(R.id.btnSelect);
			btnRegister = (Button) layout.findViewById(R.id.btnRegister);
			btnForget = (Button) layout.findViewById(R.id.btnForget);
			btnNoAccount = (Button) layout.findViewById(R.id.btnNoAccount);
			btnFeedback = (Button) layout.findViewById(R.id.btnFeedback);

			btnGoogle = (ImageButton) layout.findViewById(R.id.btnGoogle);
			btnFacebook = (ImageButton) layout.findViewById(R.id.btnFacebook);

			// With social login on, the local user table needs google and facebook columns. When
			// either one is missing, both ALTER statements run.
			if (! App.SOCIAL_LOGIN) {
				btnGoogle.setVisibility(View.GONE);
				btnFacebook.setVisibility(View.GONE);
			} else {
				ArrayList fields = DB.getAllField("user");
				if (fields.indexOf("google") == -1 || fields.indexOf("facebook") == -1) {
					DB.exec("ALTER TABLE [user] ADD [google] TEXT NULL");
					DB.exec("ALTER TABLE [user] ADD [facebook] TEXT NULL");
				}
			}

			usernameWrapper.setHint("帳號");
			passwordWrapper.setHint("密碼");

			// The account picker appears only when a user row other than id 11 exists. Id 11 is
			// also left out of the picker list.
			ArrayList al = DB.getCol("SELECT user FROM [user] WHERE id <> 11");
			if (al.size() == 0) {
				btnSelect.setVisibility(View.GONE);
			} else {
				btnSelect.setVisibility(View.VISIBLE);
			}

			btnSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is queried again on each click, so accounts saved after the dialog
					// opened are included. App.Users holds the list so the choice callback can
					// index into it.
					ArrayList al = DB.getCol("SELECT user FROM [user] WHERE id <> 11");
					App.Users = Util.toArray(al);
					Util.showAlert("請選擇帳號：", App.Users, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							String user = App.Users[i];
							usernameWrapper.getEditText().setText(user);
						}
					});
				}
			});

			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resetting UserId to 0 makes doLogin run the full credential check instead of
					// reusing an earlier id.
					App.UserId = 0;
					String username = usernameWrapper.getEditText().getText().toString();
					String password = passwordWrapper.getEditText().getText().toString();
					doLogin("");
				}
			});

			btnGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When connected, Google sign-in finishes asynchronously in OnGSignSuccess.
					// Offline, a previously linked local account is used, and a result of -1 leads
					// to a message that the first Google login needs a network. Setting UserId to
					// a non-zero value makes doLogin skip the credential block.
					if (Util.isConnect()) {
						gSignInHelper.signIn(getActivity());
					} else { // 離線登入
						int user_id = App.getUserIdSocial("google");
						if (user_id == -1) {
							Util.showAlert("首次使用Google帳號登入必須連接網路");
						} else {
							App.UserId = user_id;
							doLogin("google");
						}
					}
				}
			});

			btnFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Util.isConnect()) {
						// Any cached Facebook session is logged out first, so connect() starts
						// from a signed-out state. The offline branch works the same way as the
						// Google one.
						LoginManager.getInstance().logOut();
						fbConnectHelper.connect();
					} else { // 離線登入
						int user_id = App.getUserIdSocial("facebook");
						if (user_id == -1) {
							Util.showAlert("首次使用Facebook帳號登入必須連接網路");
						} else {
							App.UserId = user_id;
							doLogin("facebook");
						}
					}
				}
			});
			// Registration and password recovery open server pages. Both need a connection and a
			// live server, and each failure case shows its own toast.
			btnRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (! App.checkConnect()) {
						Util.showToast("註冊帳號必須有網路連線，需連接至碎碎念記帳主機");
					} else if (App.checkServerAlive()) {
						Util.showWebView(App.URL_REGISTER);
					} else {
						Util.showToast("目前無法正常連接至碎碎念記帳主機，可以先選擇無帳號登入");
					}
				}
			});
			btnForget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (! App.checkConnect()) {
						Util.showToast("忘記密碼功能必須有網路連線，需連接至碎碎念記帳主機");
					} else if (App.checkServerAlive()) {
						Util.showWebView(App.URL_FORGET);
					} else {
						Util.showToast("目前無法正常連接至碎碎念記帳主機，請稍候再試或至粉絲團反應");
					}
				}
			});
			btnNoAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			 		// The no-account path fills in the fixed local user no_account and its fixed
			 		// password. If that row already exists locally, doLogin treats it as offline
			 		// and ends with UserId forced to 0.
			 		Util.showConfirm("無帳號登入無法使用雲端備份功能，確認使用無帳號登入嗎？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							usernameWrapper.getEditText().setText("no_account");
							passwordWrapper.getEditText().setText("12345678");
							doLogin("");
						}
					});
				}
			});
			btnFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedbackManager.showFeedbackActivity(getActivity());
				}
			});

			// The helpers are created only when SOCIAL_LOGIN is set, and onActivityResult checks
			// the same flag before forwarding results to them. The Facebook SDK is initialised
			// before the helper that uses it is built.
			if (App.SOCIAL_LOGIN) {
				GooglePlusSignInHelper.setClientID("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
				gSignInHelper = GooglePlusSignInHelper.getInstance();
				gSignInHelper.initialize(getActivity(), this);

				// facebook
				FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
				fbConnectHelper = new FbConnectHelper(this, this);
			}

			// Saved credentials prefill the form. With auto_login on, auto_login_type chooses
			// which button is clicked 100 ms later: 0 for the form, 1 for Google, 2 for Facebook.
			// Because of the delay, the click runs after onCreateView has returned. Only type 0
			// fills in the password.
			String user = Util.getAppConfigString("user", "");
			String passwprd = Util.getAppConfigString("password", "");
			boolean auto_login = Util.getAppConfigBoolean("auto_login", false);

			if (auto_login) {
				final int auto_login_type = Util.getAppConfigInt("auto_login_type", 0);
				if (auto_login_type == 0) {
					usernameWrapper.getEditText().setText(user);
					passwordWrapper.getEditText().setText(passwprd);
				}
				btnLogin.postDelayed(new Runnable() {
					public void run() {
						if (auto_login_type == 0) {
							btnLogin.performClick();
						} else if (auto_login_type == 1) {
							btnGoogle.performClick();
						} else if (auto_login_type == 2) {
							btnFacebook.performClick();
						}
					}
				}, 100);
			} else {
				usernameWrapper.getEditText().setText(user);
			}

			return layout;
		}

		/**
		 * Returns the lowercase hex MD5 digest, zero-padded to twice the digest length. For a
		 * 16-byte digest the format is "%032x", so leading zero bytes are kept. BigInteger's
		 * signum of 1 keeps the value non-negative. The US-ASCII encoding gives one byte per
		 * character, so s.length() covers the whole input. Returns the empty string if MD5 is
		 * unavailable.
		 */
		public String md5(String s) {
			String result = "";
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
				byte[] magnitude = digest.digest();
				BigInteger bi = new BigInteger(1, magnitude);
				result = String.format("%0" + (magnitude.length << 1) + "x", bi);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Settles App.UserId and then hands off to afterLogin. When UserId is 0, the login is
		 * checked first. Google and Facebook always go online. A user missing locally needs a
		 * connection, and a known user goes online when Util.isConnect is true, except no_account.
		 * An online reply with res missing falls back to offline. Codes 0 and 2 stop with a
		 * message, and codes 1, 3 and 4 save the returned user locally. Offline login compares the
		 * MD5 of the typed password with the stored value. Database-lock and other exceptions end
		 * in alerts.
		 */
		public void doLogin(String type) {
			try {
				if (App.UserId == 0) {
					boolean auto_login = Util.getAppConfigBoolean("auto_login", false);
					String username = usernameWrapper.getEditText().getText().toString();
					String password = passwordWrapper.getEditText().getText().toString();

					// The trimmed, lowercased login is used for lookups and saving. The config
					// save further down stores the password as typed, without trimming.
					String user = username.trim();
					String pass = password.trim();

					user = user.toLowerCase();
					if (auto_login && ! username.equals("no_account")) {
					}

					Util.log(user);

					boolean use_offline = false;
					boolean use_online = false;

					// 判斷優先序
					boolean user_exist = DB.checkExists("user", "user", user);
					if (type.equals("google") || type.equals("facebook")) {
						use_online = true;
					} else {
						if (! user_exist) {
							if (! App.checkConnect()) {
								Util.showToast("首次登入帳號必須連接網路");
								return;
							} else {
								use_online = true;
							}
						} else {
							if (user.equals("no_account")) {
							} else if (Util.isConnect()) {
								use_online = true;
							}
						}
					}

					if (use_online) {
						Util.log("Online Login");

						String ret;
						Hashtable ht = new Hashtable();

						// A social login sends the email, plus the MD5 of the email reversed as a
						// check value. For example, email "ab" is sent with check md5("ba").
						if (type.equals("google") || type.equals("facebook")) {
							String email = (String) App.SocialUser.get("email");
							String email_rev = new StringBuilder().append(email).reverse().toString();

							ht.put("type", type);
							ht.put("email", email);
							ht.put("check", md5(email_rev));

							ret = Util.getURL(App.URL_LOGIN_SOCIAL, "POST", ht);
						}
						else {
							// The password is sent in the same MD5 form that the offline check
							// compares against.
							ht.put("user", user);
							ht.put("pass", md5(pass));

							ret = Util.getURL(App.URL_LOGIN, "POST", ht);
						}
						Util.log(ret);

						JSONObject json_object = Util.toJSONObject(ret);
						Hashtable table = Util.toHashtable(json_object);
						Util.log(table);

						String res = (String) table.get("res");
						if (res == null) {
							use_offline = true; // 連不到網路時，改用離線登入
						} else if (res.equals("0")) {
							Util.showToast("無此帳號");
							return;
						} else if (res.equals("2")) {
							Util.showToast("帳號或密碼錯誤");
							return;
						} else if (res.equals("1") || res.equals("3") || res.equals("4")) {
							if (res.equals("3")) Util.showAlert("已綁定原有同名稱的碎碎念帳號");
							else if (res.equals("4")) Util.showAlert("已自動註冊一個可由Google或Facebook登入的帳號");

							String id = (String) table.get("id");
							// An id that parses to 0 is treated as a bad reply, because 0 is the
							// value that marks no login.
							App.UserId = Util.parseInt(id, 0);
							if (App.UserId == 0) {
								Util.showAlert("資料回傳異常，請關閉程式再試");
								return;
							}
							// The server's user fields are copied into a local row so later
							// offline logins can find it. Missing google and facebook values
							// become empty strings. The row is updated when the id already exists
							// and inserted otherwise.
							Hashtable row = new Hashtable();
							row.put("id", table.get("id"));
							row.put("user", table.get("user"));
							row.put("name", table.get("name"));
							row.put("password", table.get("password"));
							row.put("sex", table.get("sex"));
							row.put("role", table.get("role"));
							row.put("login_count", table.get("login_count"));

							String google = (String) table.get("google");
							String facebook = (String) table.get("facebook");
							if (google == null) google = "";
							if (facebook == null) facebook = "";
							row.put("google", google);
							row.put("facebook", facebook);

							row.put("first", "1");
							row.put("login_time", Util.getNow());

							if (DB.checkExists("user", "id", id)) DB.updateRecord("user", row);
							else DB.insertRecord("user", row, false);

							App.UserPassword = (String) table.get("password");
						}
					} else {
						use_offline = true;
					}

					if (use_offline) { // 離線登入
						Util.log("Offline Login");

						// Single quotes are doubled for the SQL literal, so o'neil becomes
						// 'o''neil'.
						String cond = String.format("user='%s'", user.replace("'", "''"));
						Hashtable row = DB.getRecord("user", cond);
						if (row == null) {
							Util.showToast("無此帳號");
							return;
						}

						String password2 = (String) row.get("password");
						// The stored hash is trimmed before comparing, so stray whitespace in the
						// stored column does not cause a mismatch.
						password2 = password2.trim();

						String pass_md5 = md5(pass);
						if (! password2.equals(pass_md5)) {
							Util.showToast("密碼錯誤");
							return;
						}

						String id = (String) row.get("id");
						App.UserId = Util.parseInt(id, 0);
						App.UserPassword = password2;
						// For no_account, the row only checks the password, and UserId is then
						// forced back to 0.
						if (user.equals("no_account")) App.UserId = 0;

						if (user.equals("no_account")) {
							Util.showToast("無帳號，使用離線登入");
						} else if (Util.isMobileConnected()) {
							Util.showToast("3G網路，使用離線登入");
						} else if (! Util.isConnect()) {
							Util.showToast("無網路，使用離線登入");
						} else {
							Util.showToast("離線登入");
						}
					}

					// The first saved login also turns auto_login on. Later logins only overwrite
					// the saved user and password, so the user's own auto_login choice stays as it
					// is.
					if (Util.getAppConfigString("user", "").isEmpty()) {
						Util.setAppConfigString("user", user);
						Util.setAppConfigString("password", password);
						Util.setAppConfigBoolean("auto_login", true); // 自動登入
					} else {
						Util.setAppConfigString("user", user);
						Util.setAppConfigString("password", password);
					}
				}

				// Runs for social logins whether or not the credential block ran. The stored types
				// 1 and 2 are the values onCreateView reads to pick the auto-click button.
				if (type.equals("google")) {
					Util.setAppConfigString("user", (String) App.SocialUser.get("email"));
					Util.setAppConfigString("auto_login_type", "1");
					Util.showToastLong("使用Google帳號登入");
				} else if (type.equals("facebook")) {
					Util.setAppConfigString("user", (String) App.SocialUser.get("email"));
					Util.setAppConfigString("auto_login_type", "2");
					Util.showToastLong("使用Facebook帳號登入");
				}

				// Saved for every path through here, including 0 for no_account.
				Util.setAppConfigString("user_id", String.valueOf(App.UserId));

				// 偵測無帳號的資料
				if (App.checkUserIdNeedUpdate()) {
					// When data with no account is found, the user can move it to this account,
					// which also turns both auto-backup settings on, or leave it. Both answers
					// continue to afterLogin.
					Util.showConfirm("", "偵測到無帳號的資料，請問要轉移到新帳號嗎？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									App.updateUserId();
									Util.setAppConfigBoolean("auto_backup_wifi", true);
									Util.setAppConfigBoolean("auto_backup_3g", true);
									afterLogin();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									afterLogin();
								}
							});
				} else {
					afterLogin();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Util.showAlert("資料庫被鎖定無法正常讀取資料，請關閉所有程式或重新啟動手機");
			} catch (Exception e) {
				e.printStackTrace();
				Util.showAlert("登入過程發生異常，請關閉程式重新再試");
			}
		}

		/**
		 * The dialog is dismissed before delegating, so the activity's refresh and menu work run
		 * with the login screen gone. The hosting activity must be a MainActivity for the cast.
		 */
		public void afterLogin() {
			dismiss();
			MainActivity activity = (MainActivity) getActivity();
			activity.afterLogin();
		}

		/**
		 * A transparent, untitled dialog that fills the screen. Back finishes the whole activity
		 * instead of dismissing the dialog, so the login cannot be skipped.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new Dialog(getActivity(), getTheme()) {
				@Override
				public void onBackPressed() {
					getActivity().finish();
				}
			};
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return dialog;
		}

		/**
		 * MainActivity forwards its results here through LoginFragment_2. Both helpers receive
		 * every forwarded result.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (App.SOCIAL_LOGIN) {
				fbConnectHelper.onActivityResult(requestCode, resultCode, data);
				gSignInHelper.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		public void OnFbSuccess(GraphResponse graphResponse) {
			try {
				JSONObject jsonObject = graphResponse.getJSONObject();
				String id = jsonObject.getString("id");
				String name = jsonObject.getString("name");
				String email;
				try {
					 email = jsonObject.getString("email");
				} catch (Exception e) {
					email = id;
				}

				// The photo URL is built from the id instead of being read from the response.
				String photo_url = "http://graph.facebook.com/" + id + "/picture?type=large";

				App.SocialUser.put("type", "facebook");
				App.SocialUser.put("name", name);
				App.SocialUser.put("email", email);
				App.SocialUser.put("id", id);
				App.SocialUser.put("photo_url", photo_url);

				String user_id = App.checkSocial("facebook", email);
				if (! user_id.isEmpty()) {
					App.UserId = 0;
					handleFacebook.sendEmptyMessage(0);
				} else {
					String user_id1 = App.getConnectUserId("facebook", email);
					if (user_id1.isEmpty()) {
						App.connectUser("facebook", email, handleFacebook);
					} else { // 連接過帳號
						App.UserId = Util.parseInt(user_id1);
						handleFacebook.sendEmptyMessage(0);
					}
				}
			} catch (JSONException e) {
				Util.showAlert(e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void OnFbError(String errorMessage) {
			Util.log(errorMessage);
			Util.showAlert(errorMessage);
		}

		@Override
		public void OnGSignSuccess(GoogleSignInAccount acct, Person person) {
			String name;
			if (acct.getDisplayName() == null) {
				name = "";
			} else {
				name = acct.getDisplayName();
			}
			String email = acct.getEmail();

			Log.i("", "OnGSignSuccess: AccessToken " + acct.getIdToken());

			if (person != null) {
				int gender_code = person.getGender();
				String gender;
				if (gender_code == 0) {
					gender = "male";
				} else if (gender_code == 1) {
					gender = "female";
				} else {
					gender = "";
				}
				Log.i("", "OnGSignSuccess: gender " + gender);
			}

			Uri photoUrl = acct.getPhotoUrl();

				String photo_url = photoUrl == null ? "" : photoUrl.toString();

			App.SocialUser.put("type", "google");
			App.SocialUser.put("name", name);
			App.SocialUser.put("email", email);
			App.SocialUser.put("photo_url", photo_url);

			String user_id = App.checkSocial("google", email);
			if (! user_id.isEmpty()) {  // 自動登入
				App.UserId = 0;
				handleGoogle.sendEmptyMessage(0);
			} else {
				String user_id1 = App.getConnectUserId("google", email);
				if (user_id1.isEmpty()) {
					App.connectUser("google", email, handleGoogle);
				} else { // 連接過帳號
					App.UserId = Util.parseInt(user_id1);
					handleGoogle.sendEmptyMessage(0);
				}
			}
		}

		@Override
		public void OnGSignError(GoogleSignInResult result) {
			// The alert shows the status text of the failed sign-in.
			Util.log(result);
			Util.showAlert(result.getStatus().toString());
		}
	}

	/**
	 * Stores the push registration token in App.DeviceToken.
	 */
	public void onDeviceRegisted(String reg_id)
	{
		Util.log("DeviceToken=" + reg_id);
		App.DeviceToken = reg_id;
	}

	public void onPlayServiceError()
	{
		Util.log("onPlayServiceError");
	}

	/**
	 * Does not call the base implementation, so view and fragment state are not written into the
	 * bundle.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Reports the menu as shown without adding items. Item selections are left unhandled by
	 * returning false.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * On the chart screen, Back first pops that screen's own child back stack, then goes to the
	 * default menu entry. On the chat screen it goes to Util's double-back close. Any other screen
	 * returns to the default entry.
	 */
	public void onBackPressed() {
		Util.log("onBackPressed");

		Fragment current = Util.getVisibleSupportFragment(this);
		if (current instanceof ChartMenuFragment) {
			FragmentManager fm = current.getChildFragmentManager();
			int n = fm.getBackStackEntryCount();
			if (n > 0) {
				fm.popBackStack();
			} else {
				navigationView.getMenu().performIdentifierAction(R.id.menu0, 0);
			}
		} else if (current instanceof ChatFragment) {
			Util.doubleBackCloseApp(null);
		} else {
			navigationView.getMenu().performIdentifierAction(R.id.menu0, 0);
		}
	}

	@Override
	protected void onStart() {
		Util.log("onStart");
		super.onStart();
		// Gives Util this instance on every start. commit writes the active flag synchronously, so
		// it is stored before onStart returns.
		Util.setActivity(this);

		isActive = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("active", true);
		ed.commit();
	}

	@Override
	protected void onNewIntent(Intent _intent) {
		Util.log("onNewIntent");

		// setIntent stores the new intent, so later getIntent calls see it, including the
		// BOOT_COMPLETED check in onDestroy. The pin screen shows when the lock is enabled and
		// either pinlock_home is set or App.ShowUnlockPin has been raised.
		setIntent(_intent);
		if (Util.getAppConfigBoolean("enable_pinlock")
				&& (Util.getAppConfigBoolean("pinlock_home") || App.ShowUnlockPin)) {
			if (App.ShowUnlockPin) {
				Util.log("App.ShowUnlockPin = true");
			}
			App.showUnlockPin();
		}
	}

	Handler handleBilling = new Handler() {
		public void handleMessage(Message msg) {
			Util.log("handleBilling");

			// The cast expects App.ChatFragment to be a ChatFragment by the time billing reports.
			ChatFragment fragment = (ChatFragment) App.ChatFragment;
			fragment.checkPurchase();
		}
	};

	Handler handleClose = new Handler() {
		public void handleMessage(Message msg) {
			Util.log("handleClose");
		}
	};

	@Override
	protected void onResume() {
		Util.log("onResume");
		Util.sendGoogleAnalytics("UA-XXXXXXX-X", "resume");
		AdUtil.resumeAdView();

		super.onResume();

		checkForCrashes();
		// Register usage tracking for HockeyApp.
		Tracking.startUsage(this);

		FeedbackManager.checkForAnswersAndNotify(this);
		MyApplication.activityResumed();

		// The first resume comes right after onCreate. Only later resumes run App.runSchedule,
		// posted 2 s later on this thread's looper.
		ResumeCount++;
		if (ResumeCount > 1) {
		}

		if (ResumeCount > 1) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					App.runSchedule();
				}
			}, 2000);
		} // run Schedule

		// Budget check and the "active" report run on every resume, including the first.
		App.resetBudget("check");

		App.putUserInfo("active");
	}

	@Override
	protected void onPause() {
		Util.log("onPause");
		AdUtil.pauseAdView();

		// Stop usage tracking for HockeyApp.
		Tracking.stopUsage(this);
		super.onPause();
		unregisterManagers();

		MyApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		Util.log("onStop");

		super.onStop();

		// Starts a backup when last_backup is empty or falls on a different day from now. The date
		// is parsed before the emptiness test runs.
		String last_backup = Util.getAppConfigString("last_backup");
		Date last_date = Util.getDate(last_backup);
		Date today = Util.getDate(Util.getNow());

		if (last_backup.isEmpty() || ! Util.isSameDay(last_date, today)) {
			App.autoBackup();
		}
	}

	@Override
	protected void onDestroy() {
		Util.log("onDestroy");
		try {
			super.onDestroy();
			unregisterManagers();

			GCMManager.getInstance(this).unRegisterListener();
			// For a boot launch, this return leaves the whole method after unregistering. That
			// skips the quit report, backup, releases, database close, the isActive reset, the
			// preference write and the restart check below.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				final int BootCompleted = bundle.getInt("BOOT_COMPLETED");
				if (BootCompleted == 1) return;
			}

			App.putUserInfo("quit");

			App.autoBackup();
			if (bp != null) bp.release();
			DB.close();
			App.release();
			AdUtil.destoryAdView();
		} catch (Exception e) {
			// Any teardown exception is only printed, and the flag reset and restart below still
			// run.
			e.printStackTrace();
		}

		Util.log("onDestroy END");

		isActive = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("active", false);
		ed.commit();

		// Relaunches with the same intent when onCreate finished a restored instance.
		if (RestartActivity) {
			Intent intent = getIntent();
			startActivity(intent);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Util.log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Results go to the billing processor first. Only results it does not consume reach the base
	 * class and the crop check; when bp is null, only the base class sees them. A successful crop,
	 * while a role dialog is open, reloads the custom role image 500 ms later, stores it as the
	 * reply photo of App.PostListId and reloads chat history. Every result, consumed or not, is
	 * then forwarded to the login dialog if one exists.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Util.log("MainActivity.onActivityResult");

		if (bp == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (!bp.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// 6709: image crop request
			if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
				Util.log("crop done");
				if (App.RoleDialogFragment != null) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								Bitmap bitmap = App.getRoleBitmap(App.RoleCustom);
								App.RoleDialogFragment.setImageView(bitmap);

								// The photo file name is App.RoleCustom followed by .jpg.
								String sql = String.format("UPDATE [post_list] SET reply_photo='%s.jpg' WHERE id=%s", App.RoleCustom, App.PostListId);
								DB.exec(sql);

								App.ChatFragment.loadHistory();
							} catch (Exception e) {
							}
						}
					}, 500);
				}
			}
		}

		if (LoginFragment_2 != null) {
			LoginFragment_2.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles the completion of the schema upgrade started by afterLogin or onCreate, and runs the
	 * post-upgrade step before refresh.
	 */
	Handler handlePostUpgrade = new Handler() {
		public void handleMessage(Message msg) {
			App.postUpgradeDatabseSchema();
			refresh();
		}
	};

	/**
	 * Most recent login dialog, kept so activity results can be forwarded to it.
	 */
	LoginFragment LoginFragment_2;
	/**
	 * Each call creates a new dialog, replaces the stored reference and shows the dialog on the
	 * chat fragment's child manager.
	 */
	void showDialog() {
		LoginFragment fragment = LoginFragment_2;
		LoginFragment_2 = LoginFragment.newInstance();
		LoginFragment_2.show(App.ChatFragment.getChildFragmentManager(), "");
	}

	Handler handleLogin = new Handler() {
		public void handleMessage(Message msg) {
			// A message posted here calls afterLogin on the main thread.
			Util.log("handleLogin");
			afterLogin();
		}
	};

	@Override
	public void onMessage(String from, final Bundle data) {
		Util.log("onMessage:" + from);
		Util.log("from:" + from);
		Util.log("data:" + data);

		final String title = data.getString("title");
		final String message = data.getString("message");
		final String url = data.getString("url");
		final String confirm_text = data.getString("confirm_text");

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (url != null) {
					String dialog_ok = Util.DIALOG_OK;
					// Util.DIALOG_OK is swapped only around the showConfirm call and restored
					// right after. This relies on showConfirm reading the label before it returns.
					Util.DIALOG_OK = "開啟";
					if (confirm_text != null) {
						Util.DIALOG_OK = confirm_text;
					}
					Util.showConfirm(title, message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Util.openURL(url);
						}
					});
					Util.DIALOG_OK = dialog_ok;
				} else {
					Util.showAlert(title, message);
				}
			}
		});
	}
}
