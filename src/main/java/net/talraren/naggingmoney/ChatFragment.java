/*
 * Runs a chat-style money log: the user types an item and an amount into a two-page input pager,
 * where page 0 is expense and page 1 is income. Each entry is stored in post_list and shown as a
 * chat bubble, and after a delay a canned reply is picked from the reply, reply_daily or
 * reply_budget tables. loadHistory rebuilds the list adapter from the database, and addMessage
 * appends one row and can also insert it. PI_TYPE (1 expense, 3 income) follows the pager page and
 * decides the stored type, the account list and the reply pool. State is shared with other screens
 * through App static fields such as PicPath, PostList, ChatPosition and UserId. onCreateView must
 * run first because it binds the views, then afterLogin loads the data.
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.kaola.qrcodescanner.qrcode.QrCodeActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import eclipse.DB;
import eclipse.SimpleGestureListener;
import eclipse.Util;
import eclipse.activity.NavigationViewActivity;
import eclipse.widget.BadgeView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Row types used throughout: 1 is an expense, 2 is a reply message, 3 is income and 4 is a
 * transfer between two accounts.
 */
public class ChatFragment extends Fragment {

	/**
	 * Holds the two input pages, expense at position 0 and income at position 1; the page index
	 * becomes INPUT_MODE.
	 */
	ViewPager viewPager;

	/**
	 * Registers the new instance in the static App.ChatFragment, so code that only holds App, such
	 * as inputTransfer, can reach the live fragment.
	 */
	public ChatFragment() {
		super();
		App.ChatFragment = this;
	}

	private ChatAdapter adapter;
	/**
	 * Rows read by the latest loadHistory before they are replayed into a new adapter.
	 */
	private ArrayList<Hashtable> chatHistory;
	private EditText edtItem, edtMoney;
	private Button btnSummaryExpense, btnSummaryIncome;
	private String strItem, strMoney;
	private ImageButton btnCategory, btnHistory, btnPic, btnCalendar,
			btnCalculator, btnQRCode;
	private ImageView chatBackground;
	View view_expense, view_income;
	ViewGroup layout;
	private Bitmap bitmap;
	SwipeRefreshLayout swipeLayout;
	BadgeView badge = null;
	/**
	 * Number of rows returned by the last loadHistory; it stays 0 until a load runs.
	 */
	int ChatRowSize = 0;
	/**
	 * Seconds added to an entry's timestamp to date its reply, so the reply sorts after the entry;
	 * an entry at 12:00:00 gets a reply dated 12:00:02.
	 */
	int DELAY_SEC = 2;
	Dialog itemDialog;
	ArrayList itemList;
	ArrayList viewList;
	AlertDialog alertDialog;
	/**
	 * Test driver: each message fills a fixed item and amount and clicks the send button, so it
	 * follows the same path as a typed entry; testChatReply sends these messages from a background
	 * thread.
	 */
	Handler handlerTest = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String item = "早餐";
			String money = "100";
			edtItem.setText(item);
			edtMoney.setText(money);
			btnSend.performClick();
		}
	};

	/**
	 * Set from the selected pager page in onPageSelected.
	 */
	public int INPUT_MODE = 0; // 0:INPUT_MODE_EXPENSE, 1: INPUT_MODE_INCOME
	/**
	 * Starts at 1 to match page 0; it is also written as the "type" of new entries and picks the
	 * account query and the reply start value.
	 */
	public int PI_TYPE = 1;

	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	private RelativeLayout container;
	private SwipeMenuListView listView;
	private Button btnSend;
	private CaldroidFragment caldroidFragment;

	/**
	 * Order matters: the history window and float setting are read before initControls,
	 * initControls binds listView before setBackgroundColor reads its parent, and afterLogin runs
	 * last because it loads rows into that list.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		layout = (ViewGroup) inflater.inflate(R.layout.fragment_chat,
				container, false);
		RelativeLayout root = (RelativeLayout) layout.findViewById(R.id.root);
		adBox = (ViewGroup) layout.findViewById(R.id.adBox);

		chatBackground = (ImageView) layout.findViewById(R.id.chatBackground);

		// Reset to the configured window on every view creation; each pull-to-refresh then widens
		// it.
		App.HistoryDays = Util.getAppConfigInt("history_days", 30);
		App.ShowFloat = Util.getAppConfigBoolean("show_float", false);

		initControls(inflater);
		setBackgroundColor();

		// Ads show only when NO_AD is false and either FORCE_AD is set or the remove-ad item was
		// not bought; FORCE_ADMOB picks between the two ad creation paths.
		if (!App.NO_AD) {
			if (App.FORCE_AD || !Util.isPurchased("net.talraren.naggingmoney.remove_ad")) {
				if (App.FORCE_ADMOB) {
					adView = Util.createAdView("ca-app-pub-0000000000000000/0000000000");
				} else {
					AdUtil.ParentView = adBox;
					adView = AdUtil.createAdView();
				}

				// set height
				View blank = new View(App.MainActivity);
				// A blank view reserves the ad height first. The cast of its params works only
				// because adBox is a RelativeLayout, since addView gives the child its parent's
				// default layout params.
				adBox.addView(blank);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blank
						.getLayoutParams();
				params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				// AdUtil.HEIGHT is in dp and is converted to pixels; the same height is then
				// applied to adBox itself.
				params.height = Util.dp2px(AdUtil.HEIGHT);
				blank.setLayoutParams(params);

				// set adview
				adBox.addView(adView);

				// hide after layout
				Util.setViewHeight(adBox, params.height);
				Util.setAutoAdjustAdViewVisible(layout, adBox);
			} else {
				adBox.setVisibility(View.GONE);
			}
		} else {
			adBox.setVisibility(View.GONE);
		}

		// When the main activity handles login, afterLogin is not called here and data loading
		// waits for that login flow; otherwise the data loads at once.
		if (App.MainActivity.USE_MAIN_ACTIVITY_LOGIN) {
			App.ChatFragment = this;
			App.MainActivity.showDialog();
		} else {
			afterLogin(false);
		}

		layout.requestFocus();

		return layout;
	}

	/**
	 * upgrade=true skips the swipe hint, the delayed first reply and the scheduled task. Both
	 * cases reload history, the account spinner and the account list in SearchFragment.
	 */
	public void afterLogin(boolean upgrade) {
		App.insertDefaultAccount();
		if (!upgrade) {

			// The swipe hint repeats on each start until onPageSelected stores switch_input=1
			// after the first page swipe.
			if (!App.ShowIntroduce) {
				int mode = Util.getAppConfigInt("switch_input", 0);
				if (mode == 0) {
					Util.showToastLong("左右滑動輸入區可切換支出或收入模式");
				}
			}

			// Posted on listView with a one-second delay, so replyFirst runs on the UI thread
			// after the list has been filled by loadHistory below.
			if (Util.getAppConfigBoolean("reply_first", false)) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						replyFirst();
					}
				}, 1 * 1000);
			}

			// App.runSchedule runs three seconds later on the thread that built this Handler.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					App.runSchedule();
				}
			}, 3 * 1000);
		}

		loadHistory();
		refreshPi();
		App.SearchFragment.refreshAccount();

		// The PIN screen is shown only when auto login, the PIN lock and lock-on-start are all
		// enabled.
		if (Util.getAppConfigBoolean("auto_login")
				&& Util.getAppConfigBoolean("enable_pinlock")
				&& Util.getAppConfigBoolean("pinlock_start")) {
			App.showUnlockPin();
		}

		// check account on server
		if (App.getUserPostListCount() == 0 && App.UserId != 0) {
			// Runs only for a user with no posts and a nonzero id. restore_ask is saved before the
			// request, so the backup question is asked at most once, even when the request returns
			// nothing.
			if (!Util.getAppConfigBoolean("restore_ask", false)) {
				Util.setAppConfigBoolean("restore_ask", true);
				// check
				String url = String.format(App.URL_RESTORE, App.UserId,
						App.UserPassword, "info");

				String date = Util.getURL(url);

				// A reply holding a colon is taken as the backup time and put in the dialog; an
				// empty reply or one without a colon means no backup is offered.
				if (!date.isEmpty() && date.contains(":")) {
					String title = String
							.format("偵測到雲端存在備份資料\n備份時間：\n%s\n要選擇還原嗎？",
									date);
					Util.showConfirm(title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							App.restoreFromServer();
						}
					});
				}
			}
		}
	}

	/**
	 * Only hides the ad box after a purchase; nothing here shows it again.
	 */
	public void checkPurchase() {
		if (!App.FORCE_AD && Util.isPurchased("net.talraren.naggingmoney.remove_ad")) {
			adBox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_chat, menu);
		// With fewer than two accounts the menu entry keyed "1" is hidden; account() refuses to
		// switch in that case as well.
		if (App.getUserAcountCount() < 2) {
			Util.hideMenu(menu, "1");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_toggle) {
			toggle();
		} else if (id == R.id.action_account) {
			account();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * spItemType is bound by setInputBoxAction, so this must not run before the first input page
	 * is bound.
	 */
	public void setItemType(int itemType) {
		spItemType.setSelection(itemType);
	}

	/**
	 * When a name is set and the amount is still empty, focus moves to the amount field and the
	 * keyboard opens 500 ms later, after the focus change has applied. A null name is written,
	 * then the isEmpty call throws and the exception is caught.
	 */
	public void setItem(final String itemName) {
		try {
			edtItem.setText(itemName);
			if (!itemName.isEmpty()) {
				String money = edtMoney.getText().toString();
				if (money.isEmpty()) {
					edtMoney.requestFocus();
					edtMoney.postDelayed(new Runnable() {

						@Override
						public void run() {
							Util.showKeyboard(edtMoney);
						}
					}, 500);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMoney(String money) {
		try {
			if (money.contains(".")) {
			}

			// remove trailing .00
			money = money.replace(".00", "");

			// The cursor is placed after the last character so further typing appends; for example
			// "150.00" is shown as "150" with the cursor after the 0.
			edtMoney.setText(money);
			edtMoney.setSelection(edtMoney.getText().length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the container's params with fresh WRAP_CONTENT ones, so only the bottom margin is
	 * set on them.
	 */
	private void setContainerBottomMargin(int px) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, px);
		container.setLayoutParams(params);
	}

	/**
	 * Handles both double-tap and long-press messages from the gesture listener. It maps the
	 * touch's raw Y to a list position and offers edit and delete for types 1, 3 and 4, delete
	 * only for replies (type 2), and ignores any other type.
	 */
	Handler handleTouch = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final MotionEvent e = Util.getMotionEventFromMessage(msg);

			final int index = Util.getItemPositionFromRawY(listView,
					(int) e.getRawY());
			Util.log(String.valueOf(index));
			final View view = Util.getItemFromRawPosition(listView,
					(int) e.getRawX(), (int) e.getRawY());
			Util.log(view);

			if (index != -1) {
				final Hashtable ht = adapter.getItem(index);
				Util.log(ht);
				final String type = (String) ht.get("type");
				String csv;

				// Types 1/3 and 4 both get edit and delete, but the edit branch below opens a
				// different dialog for type 4.
				if (type.equals("1") || type.equals("3")) {
					csv = "編輯,刪除";
				} else if (type.equals("2")) {
					csv = "刪除";
				} else if (type.equals("4")) {
					csv = "編輯,刪除";
				} else {
					return;
				}

				// Closes a remark dialog opened by the item click from the same touch, so only the
				// action list stays on screen.
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

				Util.showAlert("選擇操作：", csv.split(","),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								// When the list holds only delete, position 0 means delete;
								// otherwise position 0 is edit and position 1 is delete.
								if (which == 0) {
									if (csv.equals("刪除")) {
										adapter.remove(index);
										adapter.notifyDataSetChanged();
									} else {
										// The edit dialogs read the row and its list position from
										// these App statics; MODE 1 marks an edit of an existing
										// row.
										App.ChatPosition = String.valueOf(index);
										App.PostList = ht;
										if (type.equals("4")) {
											AccountTransferFragment fragment = new AccountTransferFragment();
											fragment.FROM = ChatFragment.this;
											fragment.ID = (String) ht.get("id");
											fragment.show(
													getChildFragmentManager(),
													"");
										} else {
											ChatEditFragment fragment = new ChatEditFragment();
											fragment.PI_TYPE = Util.parseInt(
													type, 1);
											fragment.MODE = 1;
											fragment.show(
													getChildFragmentManager(),
													"");
										}
									}
								} else if (which == 1) {
									adapter.remove(index);
									adapter.notifyDataSetChanged();
								}
							}
						});
				// The item click that the same touch triggers arrives while this flag is set, so
				// it does not open the remark dialog; the flag clears after one second.
				inHandleTouch = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						inHandleTouch = false;
					}
				}, 1000);
			}
		}
	};

	Handler handleLongPress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MotionEvent e = Util.getMotionEventFromMessage(msg);
		}
	};

	/**
	 * Set by handleTouch and read by the list's item click listener.
	 */
	private boolean inHandleTouch = false;

	ViewGroup adBox;
	private View adView;
	private int adViewHeight;

	/**
	 * Binds the list, the summary buttons, the two-page input pager, the swipe menu and the
	 * gesture detector; setInputBoxAction binds the input fields of the visible page.
	 */
	private void initControls(LayoutInflater inflater) {
		container = (RelativeLayout) layout.findViewById(R.id.container);
		swipeLayout = (SwipeRefreshLayout) layout
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Util.log("onRefresh");
				// After 500 ms the history window grows by the configured step, for example 30
				// then 60 then 90 days, and the list reloads with a toast and scrolls to the top.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int old_size = ChatRowSize;
						App.HistoryDays += Util.getAppConfigInt(
								"history_days", 30);

						loadHistory(true);
						swipeLayout.setRefreshing(false);
					}
				}, 500);
			}
		});

		listView = (SwipeMenuListView) layout
				.findViewById(R.id.messagesContainer);
		btnSummaryIncome = (Button) layout
				.findViewById(R.id.btnSummaryIncome);
		btnSummaryExpense = (Button) layout
				.findViewById(R.id.btnSummaryExpense);

		App.SummaryIncome = btnSummaryIncome;
		App.SummaryExpense = btnSummaryExpense;

		// view for view pager start
		view_expense = inflater.inflate(R.layout.view_expense, null);
		view_income = inflater.inflate(R.layout.view_income, null);

		// The pages are inflated without a parent and kept here; the adapter serves them by index,
		// so the list order fixes expense at 0 and income at 1.
		viewList = new ArrayList<View>(); // Fill viewList
		viewList.add(view_expense);
		viewList.add(view_income);

		// 初始化viewPager
		viewPager = (ViewPager) layout.findViewById(R.id.viewPager);
		PagerAdapter pagerAdapter = new PagerAdapter() {

			// The adapter returns the page view itself as the key object, so identity comparison
			// matches a view to its page.
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView((View) viewList.get(position));
			}

			public CharSequence getPageTitle(int position) {
				return "";
			}

			// The views are added to the pager directly below, before the adapter is set, so this
			// method only returns the stored view and does not add it to the container.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = (View) viewList.get(position);

				// Only page 0 is bound here; page 1 is bound when it is selected.
				if (position == 0) {
					setInputBoxAction(view);
				}

				return view;
			}
		};

		// Adds both pages to the pager before the adapter is set, because instantiateItem does not
		// add them.
		viewPager.addView(view_expense);
		viewPager.addView(view_income);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			// Keeps PI_TYPE in step with the visible page and rebinds the input fields, so
			// edtItem, edtMoney and btnSend always refer to the widgets on the current page.
			@Override
			public void onPageSelected(int position) {
				INPUT_MODE = position;

				if (position == 0) {
					PI_TYPE = 1;
				} else if (position == 1) {
					PI_TYPE = 3;
				}

				Util.log("PI_TYPE:" + PI_TYPE);

				View view = (View) viewList.get(position);
				setInputBoxAction(view);

				// Records that the user has swiped once; this stops the start-up hint and the
				// dialog shown after each send.
				Util.setAppConfigInt("switch_input", 1);
			}
		});

		RelativeLayout container = (RelativeLayout) layout
				.findViewById(R.id.container);
		btnSummaryIncome
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InfoDialogFragment fragment = new InfoDialogFragment();
						fragment.show(getChildFragmentManager(), "");
					}
				});

		btnSummaryExpense
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InfoDialogFragment fragment = new InfoDialogFragment();
						fragment.show(getChildFragmentManager(), "");
					}
				});

		// Shows the row's remark, treating a null remark as empty, and does nothing when the
		// remark is empty or when handleTouch has just handled the same touch.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				Util.log("onItemClick");
				if (!inHandleTouch) {
					Hashtable ht = adapter.getItem(i);
					Util.log(ht);
					String remark = (String) ht.get("remark");

					if (remark == null) {
						remark = "";
					}

					if (!remark.isEmpty()) {
						alertDialog = Util.showAlert("備註", remark);
					}
				}
			}
		});

		// 滑動選單
		int color = Util.getAppConfigInt("chat_background_color",
				Color.parseColor("#B3E7FF"));
		// Uses the same background color setting as setBackgroundColor, so the swipe menu text
		// contrasts with the list background.
		int contrastColor = Util.getContrastColor3(color);
		ArrayList items = Util.createSwipeMenuItem(new String[] { "編輯", "刪除" },
				new int[] { 0, 0 }, contrastColor);
		Util.setSwipeMenu(listView, items);

		// Menu index 0 edits the row by its type: expense and income open ChatEditFragment,
		// transfers open AccountTransferFragment, and replies only show a toast. Index 1 removes
		// the row through the adapter.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				if (index == 0) {
					Util.log("ItemEdit");
					Hashtable ht = adapter.getItem(position);
					Util.log(ht);
					String type = (String) ht.get("type");

					if (type.equals("1") || type.equals("3")) {
						App.ChatPosition = String.valueOf(position);
						App.PostList = ht;
						// 一般項目編輯模式
						ChatEditFragment fragment = new ChatEditFragment();
						fragment.PI_TYPE = Util.parseInt(type, 1);
						fragment.MODE = 1;
						fragment.show(getChildFragmentManager(), "");
					} else if (type.equals("2")) {
						Util.showToast("回覆訊息無法進行編輯");
					} else if (type.equals("4")) {
						App.ChatPosition = String.valueOf(position);
						App.PostList = ht;

						AccountTransferFragment fragment = new AccountTransferFragment();
						fragment.FROM = ChatFragment.this;
						fragment.ID = (String) ht.get("id");
						fragment.show(getChildFragmentManager(), "");
					}
				} else if (index == 1) {
					adapter.remove(position);
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});

		// Double-tap and long press both go to handleTouch, so both open the same action list.
		SimpleGestureListener gestureListener = new SimpleGestureListener();
		// 雙擊事件
		gestureListener.DoubleTapHandler = handleTouch;

		// 長按事件
		gestureListener.LongPressHandler = handleTouch;
		final GestureDetector detector = new GestureDetector(getActivity(),
				gestureListener);

		Util.setGestureDetector(listView, detector);
	}

	Spinner spPiType, spItemType;

	/**
	 * Rebinds the input fields and their listeners to the given page, and a null page means page
	 * 0. It is called for page 0 from instantiateItem and for every page selection, so the fields
	 * follow the visible page.
	 */
	public void setInputBoxAction(View view) {

		if (view == null) {
			view = (View) viewList.get(0);
		}

		edtItem = (EditText) view.findViewById(R.id.edtItem);
		edtMoney = (EditText) view.findViewById(R.id.edtMoney);
		btnCategory = (ImageButton) view.findViewById(R.id.btnCategory);
		btnHistory = (ImageButton) view.findViewById(R.id.btnHistory);
		btnPic = (ImageButton) view.findViewById(R.id.btnPic);
		btnCalendar = (ImageButton) view.findViewById(R.id.btnCalendar);
		btnCalculator = (ImageButton) view.findViewById(R.id.btnCalculator);
		btnQRCode = (ImageButton) view.findViewById(R.id.btnQRCode);
		btnSend = (Button) view.findViewById(R.id.chatSendButton);
		spPiType = (Spinner) view.findViewById(R.id.spPiType);
		spItemType = (Spinner) view.findViewById(R.id.spItemType);

		edtItem.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The category is guessed from the text: a keyword match first, then an item-name
			// match, and position 9 if neither gives a type. An empty text resets the category to
			// position 0.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() != 0) {
					String itemType = App.getMatchKeywordType(s.toString());

					if (itemType.isEmpty()) {
						itemType = App.getItemType(s.toString());
					}

					if (itemType.isEmpty()) {
						// 其他
						spItemType.setSelection(9);
					} else {
						spItemType.setSelection(Util.parseInt(itemType));
					}
				} else {
					spItemType.setSelection(0);
				}
			}
		});

		// With force_calculator on, the amount field gets input type TYPE_NULL, so no soft
		// keyboard opens for it; a click or gaining focus opens the calculator instead.
		boolean force_calculator = Util.getAppConfigBoolean("force_calculator",
				false);
		if (force_calculator) {
			edtMoney.setInputType(InputType.TYPE_NULL);
			edtMoney.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.hideKeyboard();

					btnCalculator.performClick();
				}
			});
			// On focus the calculator opens and the keyboard is hidden at once and again one
			// second later.
			edtMoney.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						btnCalculator.performClick();

						Util.hideKeyboard();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Util.hideKeyboard();
							}
						}, 1000);
					}
				}
			});
		} else {
			// The decimal flag allows values such as 12.5. The listeners are cleared because an
			// earlier call may have set the calculator listeners on this same field.
			edtMoney.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			edtMoney.setOnClickListener(null);
			edtMoney.setOnFocusChangeListener(null);
		}

		// 記錄選擇
		btnCategory.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.hideKeyboard();

				CategoryDialogFragment fragment = new CategoryDialogFragment();
				fragment.PI_TYPE = PI_TYPE;
				fragment.show(getChildFragmentManager(), "");
			}
		});

		// Offers up to 50 distinct past item names of the current type for this user, most recent
		// first; picking one goes through setItem, which also moves focus to an empty amount.
		btnHistory.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeyboard();

				String sql = String
						.format("SELECT content FROM post_list WHERE user_id=%d AND type=%d AND content <> '' GROUP BY content ORDER BY date DESC LIMIT 50",
								App.UserId, PI_TYPE);
				itemList = DB.getCol(sql);
				itemDialog = Util.showListView("最近輸入項目",
						Util.toArray(itemList),
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								setItem((String) itemList.get(position));
								itemDialog.dismiss();
							}
						});
			}
		});

		// Clears any pending photo path before the picker opens and hides the badge; addMessage
		// attaches App.PicPath to the next entry once it is set.
		btnPic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.EasyImageFrom = "post";
				App.BadgeView = badge;
				Util.showEasyImageMenu(ChatFragment.this);

				App.PicPath = null;
				if (badge != null) {
					badge.hide();
				}
			}
		});

		// Calendar.MONTH is zero-based while the month argument here is one-based, so March gives
		// 2 and the code passes 3.
		btnCalendar.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				caldroidFragment = new CaldroidFragment();

				Bundle args = new Bundle();
				Calendar cal = Calendar.getInstance();
				args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
				args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
				caldroidFragment.setArguments(args);

				// Dates of the current year that already have records get a light gray background.
				Hashtable ht = App.getRecordDatesDrawable(Util.getYear(),
						Color.parseColor("#EEEEEE"));
				caldroidFragment.setBackgroundDrawableForDates(ht);

				caldroidFragment.show(getChildFragmentManager(), "");

				// The hint about tap and long press repeats on each opening until a long press
				// sets calendar_long_press to 1.
				int mode = Util.getAppConfigInt("calendar_long_press", 0);
				if (mode == 0) {
					Util.showToastLong("一般點選是新增該天資料\n長壓會列出該天所有紀錄");
				}

				final CaldroidListener listener = new CaldroidListener() {
					@Override
					public void onSelectDate(Date date, View view) {
						Hashtable row = new Hashtable();
						App.ChatPosition = "";
						row.put("content", "");
						row.put("money", "");
						row.put("date",
								Util.getDateFormat(date, "yyyy-MM-dd 12:00:00"));
						row.put("pi", App.getFirstAccount(PI_TYPE));
						App.PostList = row;

						ChatEditFragment fragment = new ChatEditFragment();
						fragment.PI_TYPE = PI_TYPE;
						fragment.MODE = 2;
						fragment.show(getChildFragmentManager(), "");
					}

					@Override
					public void onChangeMonth(int month, int year) {

					}

					// Lists all records of the pressed day and marks the hint as seen.
					@Override
					public void onLongClickDate(Date date, View view) {
						Util.setAppConfigInt("calendar_long_press", 1);

						RecordDialogFragment fragment = new RecordDialogFragment();
						fragment.DATE = date;
						fragment.show(getChildFragmentManager(), "");
					}

					@Override
					public void onCaldroidViewCreated() {

					}
				};

				caldroidFragment.setCaldroidListener(listener);
			}
		});

		// The calculator gets the current amount text as its start value and this fragment as its
		// caller.
		btnCalculator.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalculatorDialogFragment fragment = new CalculatorDialogFragment();
				fragment.FROM = ChatFragment.this;
				fragment.INIT_NUMNER = edtMoney.getText().toString();
				fragment.show(getChildFragmentManager(), "");
			}
		});

		// Only page layouts that contain a QR button get the scan handlers.
		if (btnQRCode != null) {
			btnQRCode.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.showToastLong("請掃描電子發票證明聯左側QRCode圖示");

					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					// reset previous scan results
					ZBarActivity.RESULT_TEXT = "";
					// Clears every scanner's static result so that onActivityResult sees only the
					// text from this scan.
					ZXingActivity.RESULT_TEXT = "";
					QrCodeActivity.RESULT_TEXT = "";
					CaptureActivity.RESULT_TEXT = "";
					CaptureActivity.RESULTS.clear();
					CaptureActivity.BATCH_SCAN = false;

					intent.putExtras(bundle);

					// The qrcode setting picks the scanner: 0 ZBar, 1 ZXing, 2 QrCodeActivity, and
					// the default 3 CaptureActivity.
					int which = Util.getAppConfigInt("qrcode", 3);
					Util.log("qrcode: " + String.valueOf(which));

					if (which == 0) {
						intent.setClass(getActivity(), ZBarActivity.class);
					} else if (which == 1) {
						intent.setClass(getActivity(), ZXingActivity.class);
					} else if (which == 2) {
						intent.setClass(getActivity(), QrCodeActivity.class);
					} else if (which == 3) {
						intent.setClass(getActivity(), CaptureActivity.class);
					}

					ChatFragment.this.startActivityForResult(intent, 1);
				}
			});

			// Long press lets the user pick a scanner for one scan only, without saving the
			// choice; the fifth option is CaptureActivity in batch mode.
			btnQRCode.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					String[] items = "1.ZBar,2.ZXing,3.ZXing (最佳化),4.ZXing (快速),5.連續掃描"
							.split(",");
					Util.showAlert("選擇掃描方式：", items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int which) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									intent.putExtras(bundle);

									if (which == 0) {
										intent.setClass(getActivity(),
												ZBarActivity.class);
									} else if (which == 1) {
										intent.setClass(getActivity(),
												ZXingActivity.class);
									} else if (which == 2) {
										intent.setClass(getActivity(),
												QrCodeActivity.class);
									} else if (which == 3) {
										intent.setClass(getActivity(),
												CaptureActivity.class);
									} else if (which == 4) {
										intent.setClass(getActivity(),
												CaptureActivity.class);
										CaptureActivity.BATCH_SCAN = true;
									}

									ChatFragment.this.startActivityForResult(
											intent, 0);
								}
							});

					return true;
				}
			});
		}

		// Send: with no item and no photo it opens the category picker instead; with an item but
		// no amount it focuses the amount field; an amount above 100,000,000 is refused with a
		// toast.
		btnSend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 送出紀錄

				strItem = edtItem.getText().toString().trim();
				strMoney = edtMoney.getText().toString().trim();

				if (strItem.isEmpty() && App.PicPath == null) {
					Util.hideKeyboard();

					final CategoryDialogFragment fragment = new CategoryDialogFragment();
					fragment.PI_TYPE = PI_TYPE;

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fragment.show(getChildFragmentManager(), "");
						}
					});
				} else {
					if (strMoney.isEmpty()) {
						edtMoney.requestFocus();
						Util.showKeyboard();
					} else {
						// 確認金額

						if (Util.parseInt(strMoney) > 100000000) {
							Util.showToast("這金額也太大了吧!");
						} else {
							// The category spinner's position is stored as item_type, so the
							// spinner order must match the category codes.
							String item_type = String.valueOf(spItemType
									.getSelectedItemPosition());
							inputMessage(item_type, strItem, strMoney, "", true);
							edtItem.setText("");
							edtMoney.setText("");

							// Until the user has swiped the pager once, each successful send hides
							// the keyboard and opens VideoDialogFragment.
							int mode = Util.getAppConfigInt("switch_input", 0);
							if (mode == 0) {
								Util.hideKeyboard();

								VideoDialogFragment fragment = new VideoDialogFragment();
								fragment.show(getChildFragmentManager(), "");
							}
						}
					}
				}
			}
		});

		// Picking a category while the item name is still empty shows a hint that the category can
		// be filled in from the name.
		String[] ITEM_TYPE_STR = Util.toArray(App.ITEM_TYPE_CSV);
		Util.setSpinnerItem(spItemType, ITEM_TYPE_STR, "",
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// 選擇後的事件
						if (position > 0 && edtItem.getText().toString().isEmpty()) {
							Util.showToastLong("可先輸入項目名稱，類型可自動從名稱取得");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						// Do nothing
					}
				});

		// Loads the accounts that match the current PI_TYPE into this page's spinner.
		refreshPi();

		// Removes the badge from the previous page's button before making a new one on this page's
		// photo button, so only one badge exists.
		if (badge != null) {
			ViewGroup parent = (ViewGroup) badge.getParent();
			parent.removeView(badge);
			badge = null;
		}

		badge = new BadgeView(getActivity(), btnPic);
		badge.setBadgeBackgroundColor(Color.BLUE);
		badge.setTextSize(10);
		badge.setText("1");
	}

	/**
	 * Full view also shows reply rows (type 2). ChatLastDate is cleared so the rebuilt list starts
	 * its date headers from the first row.
	 */
	public void toggle() {
		App.ChatLastDate = "";
		App.ChatViewFull = !App.ChatViewFull;
		if (App.ChatViewFull) {
			Util.showToast("完整檢視模式");
		} else {
			Util.showToast("簡易檢視模式");
		}

		loadHistory();
	}

	/**
	 * Lists every user except id 11; choosing one sets UserId, saves it as user_id, updates the
	 * title, reloads history and reloads the role settings.
	 */
	public void account() {
		ArrayList al = DB.getCol("SELECT user FROM [user] WHERE id <> " + 11);
		App.Users = Util.toArray(al);

		if (App.Users.length > 1) {
			Util.showAlert("請選擇帳號", App.Users,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							String user = App.Users[i];

							String sql = String
									.format("SELECT id FROM [user] WHERE user='%s' ",
											user);
							String user_id = DB.getOne(sql);

							if (user_id != null) {
								App.UserId = Util.parseInt(user_id, 0);

								Util.setAppConfigString("user_id",
										String.valueOf(App.UserId));
								App.MainActivity.changeTitle();

								// Re-Load History
								loadHistory();
								App.initConfigRole();
							}
						}
					});

		} else {
			Util.showToast("目前僅有一個帳號，無法切換");
		}
	}

	/**
	 * Expense mode lists accounts flagged expense=1 and income mode lists income=1, both in sort
	 * order; with any other PI_TYPE the query string stays empty.
	 */
	public void refreshPi() {
		if (spPiType != null) {
			String sql = "";
			if (PI_TYPE == 1) {
				sql = String
						.format("SELECT name FROM account WHERE user_id=%d AND expense=1 ORDER BY sort ASC",
								App.UserId);

			} else if (PI_TYPE == 3) {
				sql = String
						.format("SELECT name FROM account WHERE user_id=%d AND income=1 ORDER BY sort ASC",
								App.UserId);
			}

			ArrayList al = DB.getCol(sql);
			Util.setSpinnerItem(spPiType, Util.toArray(al), "",
					new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> adapterView,
								View view, int position, long id) {
							// With use_currency on, the send button's label becomes the selected
							// account's currency.
							boolean useCurrency = Util
									.getAppConfigBoolean("use_currency", false);
							if (useCurrency) {
								String pi = spPiType.getSelectedItem()
										.toString();
								String currencyStr = App.getAccountCurrency(pi);
								btnSend.setText(currencyStr);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {
							// Do nothing
						}
					});
		}
	}

	/**
	 * Falls back to the built-in default account name when the spinner is not bound yet or has no
	 * selection.
	 */
	public String getPi() {
		String piType = "現金";
		if (spPiType != null) {
			if (spPiType.getSelectedItem() != null) {
				piType = spPiType.getSelectedItem().toString().trim();
			}
		}

		return piType;
	}

	public void inputMessage(String item, String money, String date,
			boolean autoReply) {
		inputMessage("", item, money, date, autoReply);
	}

	/**
	 * item_type is stored only when it is not empty; addMessage derives it from the item name when
	 * the key is absent.
	 */
	public void inputMessage(String item_type, String item, String money,
			String date, boolean autoReply) {
		Hashtable ht = new Hashtable();
		if (!item_type.isEmpty()) {
			ht.put("item_type", item_type);
		}
		ht.put("item", item);
		ht.put("money", money);
		ht.put("date", date);
		inputMessage(ht, autoReply);
	}

	/**
	 * An empty date means now. With both source and destination the entry is a transfer (type 4)
	 * with replies turned off; with only a source it is an expense paid from it; otherwise it is
	 * income paid into the destination.
	 */
	public void inputTransfer(String date, String src, String dest,
			String item, String money, boolean autoReply, boolean confirm) {
		if (date == null || date.isEmpty()) {
			date = Util.getNow();
		}
		Hashtable ht = new Hashtable();
		ht.put("item", item);
		ht.put("money", money);
		ht.put("date", date);
		if (!src.isEmpty() && !dest.isEmpty()) {
			ht.put("type", "4");
			ht.put("pi", "");
			ht.put("src", src);
			ht.put("dest", dest);
			autoReply = false; // 回覆關閉
		} else if (!src.isEmpty()) {
			ht.put("type", "1");
			ht.put("pi", src);
		} else {
			ht.put("type", "3");
			ht.put("pi", dest);
		}
		inputMessage(ht, autoReply);

		// Reloads through the registered instance so that the transfer appears with the list
		// rebuilt from the database.
		App.ChatFragment.loadHistory();
	}

	/**
	 * Fills in only the keys the caller did not give: type from PI_TYPE, account from the spinner
	 * and an empty remark. It also attaches any pending photo and copies item into content, which
	 * is the column addMessage matches keywords on.
	 */
	public void inputMessage(final Hashtable ht, boolean autoReply) {
		final String item = (String) ht.get("item");
		final String money = (String) ht.get("money");
		String date = (String) ht.get("date");

		if (App.PicPath != null) {
			ht.put("post_photo", App.PicPath);
		}

		ht.put("content", item);
		ht.put("money", money);
		if (date == null || date.isEmpty()) {
			date = Util.getNow();
		}

		final String date2 = date;
		ht.put("date", date);
		ht.put("week", Util.getWeekStr(Util.getWeekDay(date)));
		if (!ht.containsKey("type")) {
			ht.put("type", String.valueOf(PI_TYPE));
		}
		if (!ht.containsKey("pi")) {
			ht.put("pi", getPi().trim());
		}
		if (!ht.containsKey("remark")) {
			ht.put("remark", "");
		}
		// Shows the row and inserts it; addMessage also clears App.PicPath, so a photo is attached
		// to one entry only.
		addMessage(ht, true);

		App.updateSummary();

		// 自動回覆
		int reply_percent = Util.getAppConfigInt("reply_percent", 100);

		Util.log("reply_percent:" + String.valueOf(reply_percent));

		// The random draw is compared with reply_percent, so a higher setting makes a reply more
		// likely, and autoReply=false never replies.
		int r = Util.random(100);
		if (r < reply_percent && autoReply) {
			// Runs two seconds later on the UI thread. The daily reply is tried first when
			// enabled, and getReply supplies one when it returns empty. The string "false" means
			// no reply should be added, either because none matched or because a developer or
			// budget message was already inserted.
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					String reply = "";

					if (Util.getAppConfigBoolean("reply_daily")) {
						reply = getReplyDaily("", item, money);
					}

					if (reply.isEmpty()) {
						reply = getReply("", item, money);
					}

					if (!reply.equals("false")) {
						addReply(date2, reply, DELAY_SEC);

						// voice
						if (Util.getAppConfigBoolean("reply_voice")) {
							// Voice playback needs a connection and uses the id of the reply that
							// getReply chose last.
							if (Util.isConnect()) {
								final String url = String.format(
										App.URL_REPLY_VOICE,
										App.ReplySystemId);

								// Buyers always hear the voice; others get five free plays counted
								// in reply_voice_count (plays happen at counts 0 to 4), after
								// which reply_voice is switched off with a toast. Playback runs on
								// a new thread.
								if (Util.isPurchased("net.talraren.naggingmoney.reply_voice")) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											Util.play(url);
										}
									}).start();
								} else {
									if (!Util.hasAppConfig("reply_voice_count")) {
										Util.setAppConfigInt(
												"reply_voice_count", 0);
									}
									int vc = Util
											.getAppConfigInt("reply_voice_count");

									Util.log("reply_voice_count:"
											+ String.valueOf(vc));
									if (vc < 5) {
										vc++;
										Util.setAppConfigInt(
												"reply_voice_count", vc);

										new Thread(new Runnable() {
											@Override
											public void run() {
												Util.play(url);
											}
										}).start();
									} else {
										Util.showToastLong("語音功能已達試用次數上限，想要完整使用可以付費購買喔");
										Util.setAppConfigBoolean("reply_voice",
												false);
									}
								}
							}
						}
					}
				}
			}, 2000);
		}
	}

	public void addReply(String date, String content, int number_sec) {
		Hashtable ht = new Hashtable();
		ht.put("content", content);
		// The reply time is the entry time plus number_sec, so it sorts after the entry it
		// answers.
		Date reply_date = Util.addDate(date, Calendar.SECOND, number_sec);
		ht.put("date", Util.getDateFormat(reply_date, "yyyy-MM-dd HH:mm:ss"));
		ht.put("week", Util.getWeekStr(Util.getWeekDay(reply_date)));
		ht.put("type", "2");
		// Stores the input mode and the account the entry used, with the role's name and photo.
		ht.put("pi_type", String.valueOf(PI_TYPE));
		ht.put("pi", getPi());

		String sel_kind = App.getConfigRole();
		String reply_name = App.getConfigRoleName(sel_kind);
		ht.put("reply_name", reply_name);
		ht.put("reply_photo", App.getRoleReplyPhoto(sel_kind));
		addMessage(ht, true);
	}

	/**
	 * Appends the row and scrolls only when an adapter exists. With insert_db true, the row is
	 * enriched and inserted, and the returned id is stored in it. Any exception is caught and
	 * printed.
	 */
	public void addMessage(Hashtable ht, boolean insert_db) {
		try {
			if (adapter != null) {
				adapter.add(ht);
				adapter.notifyDataSetChanged();
				scroll(); // 捲動到底部

				if (insert_db) {
					// 儲存log
					ht.put("user_id", String.valueOf(App.UserId));
					String content = (String) ht.get("content");

					// The row's name is the matched keyword when there is one, then a matched item
					// name, and otherwise the whole content. item_type comes from the same match
					// unless the caller set one.
					String keyword = App.getMatchKeywordName(content);
					String itemType;

					if (!keyword.isEmpty()) {
						itemType = App.getKeywordItemType(keyword);
					} else {
						keyword = App.getMatchItemName(content);
						itemType = App.getItemType(keyword);
					}

					if (!keyword.isEmpty()) {
						ht.put("name", keyword);
					} else {
						ht.put("name", content);
					}

					if (!ht.containsKey("item_type")) {
						ht.put("item_type", itemType);
					}

					// The date is split into year, month, day and weekday columns; week is
					// overwritten here with the getWeekStr2 form for the stored row.
					String date = (String) ht.get("date");
					ht.put("year", Util.getDateFormat(date, "yyyy"));
					ht.put("month", Util.getDateFormat(date, "MM"));
					ht.put("day", Util.getDateFormat(date, "dd"));
					ht.put("week", Util.getWeekStr2(Util.getWeekDay2(date)));
					ht.put("week_str", "");
					ht.put("weekday", Util.getWeekDay2(date));
					String ret = App.insertPostList(ht);
					ht.put("id", ret);
				}

				// Reset Post Photo Path
				App.PicPath = null;
				// This also runs during history replay, so reloading the list drops a pending
				// photo and hides its badge.
				if (badge != null) {
					badge.hide();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list position comes from the row's "position" string and is -1 when it is missing or
	 * unparsable. The notify runs on the UI thread, so callers on other threads can use this.
	 */
	public void updateMessage(Hashtable ht) {
		int pos = Util.parseInt((String) ht.get("position"), -1);
		adapter.update(pos, ht);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				App.updateSummary();
			}
		});
	}

	/**
	 * Adds an entry built by a dialog with a reply, and marks its date gray in the calendar when
	 * that calendar is showing.
	 */
	public void addMessage(Hashtable ht) {
		String position = (String) ht.get("position");
		final String item = (String) ht.get("item");
		final String money = (String) ht.get("money");
		final String date = (String) ht.get("date");

		inputMessage(ht, true);

		if (caldroidFragment != null && caldroidFragment.isVisible()) {
			caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(
					Color.parseColor("#EEEEEE")), Util.getDate(date));
			caldroidFragment.refreshView(); // 刷新日曆
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				App.updateSummary();
			}
		});
	}

	/**
	 * Asks for a count, default 10; a value that does not parse gives 5. A background thread then
	 * posts one send message every three seconds, and handlerTest runs each on the thread that
	 * created the fragment.
	 */
	public void testChatReply() {
		// ---------- 模擬回覆測試
		String title = "";
		String msg = "請輸入模擬輸入資料筆數";
		String sDefault = "10";

		final DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, int i) {
				final String value = Util.getInputValue(dialogInterface);

				new Thread(new Runnable() {
					@Override
					public void run() {
						int max = Util.parseInt(value, 5);
						for (int i = 0; i < max; i++) {
							try {
								handlerTest.sendEmptyMessage(0);
								Thread.sleep(3 * 1000);
							} catch (Exception e) {

							}
						}
					}
				}).start();
			}
		};

		Util.showInput(title, msg, sDefault, event);
	}

	/**
	 * Selects the last row so the newest message is in view.
	 */
	private void scroll() {
		listView.setSelection(listView.getCount() - 1);
	}

	public int loadHistory() {
		return loadHistory(false);
	}

	/**
	 * Rebuilds the list from post_list for the current user from midnight HistoryDays ago, in date
	 * order. With 30 days on the 31st, rows from the 1st at 00:00:00 on are loaded.
	 */
	public int loadHistory(boolean showToast) {
		Util.log("loadHistory");
		chatHistory = new ArrayList<Hashtable>();
		int days = App.HistoryDays;

		Date date = Util.subDate(new Date(), days);
		String begin = Util.getDateFormat(date, "yyyy-MM-dd");

		String sql;
		// Simple view keeps only expense, income and transfer rows; full view also shows replies.
		if (App.ChatViewFull) {
			sql = String
					.format("SELECT * FROM post_list WHERE  date >= '%s 00:00:00' AND user_id=%d ORDER BY date ASC",
							begin, App.UserId);
		} else {
			sql = String
					.format("SELECT * FROM post_list WHERE  date >= '%s 00:00:00' AND (type=1 OR type=3 OR type=4) AND user_id=%d ORDER BY date ASC",
							begin, App.UserId);
		}

		ArrayList rows = DB.getAll(sql);
		for (int i = 0; i < rows.size(); i++) {
			Hashtable row = (Hashtable) rows.get(i);

			// 取出紀錄主要內容
			String id = (String) row.get("id");
			String type = (String) row.get("type");
			Util.left((String) row.get("date"), " ");
			String content = (String) row.get("content");
			chatHistory.add(row);
		}

		App.ChatLastDate = ""; // the new list starts with its first date's header
		// A new adapter is made on each load, and the rows are replayed with insert_db false so
		// nothing is inserted twice.
		adapter = new ChatAdapter(getActivity(), new ArrayList<Hashtable>());
		listView.setAdapter(adapter);

		for (int i = 0; i < chatHistory.size(); i++) {
			Hashtable ht = chatHistory.get(i);
			addMessage(ht, false);
		}

		// The toast path is used by pull-to-refresh, so the list jumps to the top, where the newly
		// loaded older rows are.
		if (showToast) {
			listView.setSelectionAfterHeaderView();

			String msg = String.format("載入 %s 後的資料", begin);
			Util.showToast(msg);
		}

		App.updateSummary();
		// Warns when the window is empty although the user has rows outside it.
		if (rows.size() == 0 && App.getUserPostListCount() > 0) {
			Util.showAlert("目前日期區間沒有資料，可至設定頁面增加載入資料的天數");
		}

		ChatRowSize = rows.size();

		return rows.size();
	}

	/**
	 * Inserts a greeting: start=1 replies for the current role, filtered by the user's sex, plus
	 * the role's sex-neutral ones. One is picked at random, %n becomes the nickname, it is written
	 * straight to post_list and the list reloads.
	 */
	public void replyFirst() {
		try {
			String user_sex = Util.getAppConfigString("sex", "1");
			String sel_kind = App.getConfigRole();
			String user_sex_kind = "";

			// A sex of "0", "3" or an empty string uses the sex-neutral replies.
			if (!user_sex.equals("") && user_sex != null && !user_sex.equals("0") && !user_sex.equals("3")) {
				user_sex_kind = String.format("sex='%s'", user_sex);
			} else {
			
				user_sex_kind = "([sex] = '' OR [sex]='0')";
			}
			String start_sql = String.format("SELECT*  FROM reply WHERE kind = %s AND start=1 AND %s order by random()", sel_kind,user_sex_kind);
		
			Util.log(start_sql);
									
			ArrayList one_arr = DB.getAll(start_sql);
			
			start_sql = String.format("SELECT*  FROM reply WHERE kind = '%s' AND (sex = '' OR sex = '0') AND start=1", sel_kind);
		
			ArrayList two_arr = DB.getAll(start_sql);
	
			ArrayList all_arr = new ArrayList();		
			all_arr.addAll(one_arr);
			all_arr.addAll(two_arr);
			
			int x = all_arr.size();
						
			// When no greeting matches, nothing is inserted.
			if (x != 0) {
				int key = Util.random(x);			
				Hashtable reply_dict = (Hashtable)all_arr.get(key);							
				String first_reply_content = (String)reply_dict.get("content");
				
				String nickname = App.getNickName(sel_kind);
				first_reply_content = first_reply_content.replace("%n", nickname);
				
				Hashtable data = new Hashtable();
				data.put("user_id", String.valueOf(App.UserId));
				data.put("content",first_reply_content);
				data.put("type", "2");
				data.put("money", "0");							
				data.put("date", Util.getNow());
				data.put("reply_photo", App.getRoleReplyPhoto(sel_kind));
				String reply_name = App.getConfigRoleName(sel_kind);
				data.put("reply_name", reply_name);					
				DB.insertRecord("post_list", data);
				this.loadHistory();
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void replySystem(String content) {		
		Hashtable data = new Hashtable();
		data.put("user_id", String.valueOf(App.UserId));
		data.put("content", content);
		data.put("type", "2");
		data.put("money", "0");
		data.put("date", Util.getNow());
		data.put("reply_photo", "admin");			
		String reply_name = "藏鏡人";
		data.put("reply_name", reply_name);					
		DB.insertRecord("post_list", data);
		this.loadHistory();		
	}
	
	/**
	 * Returns true only when it inserted a developer message; getReply then stops. Fewer than five
	 * expense rows, counted in the whole table, means no message.
	 */
	public boolean replyDeveloper() {
		String post_count = DB.getOne("SELECT count(id) FROM `post_list` where type = '1'");

		if (Util.parseInt(post_count) < 5) {
			Util.log("post list not over 5 item!!!!!!");
			return false;
		}
		
		// A missing or empty developer_reply setting counts as "0", the state before the welcome
		// message.
		String developer_reply = App.getConfigSetting("developer_reply");
		if (developer_reply== null || developer_reply.equals("")) {
			developer_reply = "0";
		}		
		Util.log(developer_reply);
		
		String res_reply_content = "";
		
		// Welcome text by count: 11 to 49 rows give the second text, 50 or more the third, and 5
		// to 10 keep the first. Setting the flag to "1" means it is shown once.
		if (developer_reply.equals("0")) {	
			res_reply_content = "您好，我是開發者！感謝您使用碎碎念記帳，我將不定期提供軟體相關訊息，期望您持續支持碎碎念記帳！";
		
			if (Util.parseInt(post_count) > 10 && Util.parseInt(post_count) < 50) {
				res_reply_content = "嗨，我是開發者！我將不定期跳出來提供軟體相關訊息，並期望碎碎念記帳可以持續幫助到你！";
			} else if (Util.parseInt(post_count) >= 50) {
				res_reply_content = "Hi，我是開發者，謝謝您持續使用碎碎念記帳，我將不定期提供軟體相關訊息，並努力開發更好用的功能，您可以至內購功能給予支持喔！";			
			}
			
			DB.exec("UPDATE `config` SET `setting`='1' WHERE `name`='developer_reply'");
		} else {
			// After the welcome, only today's unused reply_daily rows of kind 999 qualify, and the
			// one with the lowest id is taken first.
			String sel_sql = String.format("SELECT*  FROM `reply_daily` WHERE total = 0 AND kind = '999' AND `date`='%s' order by id", Util.getToday());
			ArrayList all_arr = DB.getAll(sel_sql);			
			 									
			if (all_arr.size() == 0) {
				return false;
			}
			
			int key = 0;
			Hashtable reply_dict = (Hashtable)all_arr.get(key);							
			res_reply_content = (String)reply_dict.get("content");
			String reply_total = (String)reply_dict.get("total");
			String reply_id = (String)reply_dict.get("id");				
			// Its total goes from 0 to 1, so the same row is not picked again.
			String res_reply_total = String.format("%d", Util.parseInt(reply_total)+1);						
			Util.log(String.format("key:%d content:%s total:%s res_total:%s",key,res_reply_content,reply_total,res_reply_total));
			String total_sql = String.format("UPDATE reply_daily SET total='%s' WHERE id = %s", res_reply_total, reply_id);			
			DB.exec(total_sql);
		}
			
		if (res_reply_content.equals("") || res_reply_content == null) {
			return false;
		}
		
		// 寫入訊息
		Hashtable data = new Hashtable();
		// The message is stored as a reply (type 2) with the developer photo and name, and the
		// list reloads to show it.
		data.put("user_id", String.valueOf(App.UserId));
		data.put("content",res_reply_content);
		data.put("type", "2");
		data.put("money", "0");							
		data.put("date", Util.getNow());
		data.put("reply_photo", "999");
		String reply_name = "開發者";
		data.put("reply_name", reply_name);					
		DB.insertRecord("post_list", data);
		this.loadHistory();			
		
		return true;
	}

	/**
	 * Returns "1" mapped to budget_close counts and "2" mapped to budget counts, each keyed by
	 * key_1 (day, week or month) with the value from set_2.
	 */
	public Hashtable getUseBudgetCount() {
		String user_id = String.valueOf(App.UserId);
		Hashtable m_dict = new Hashtable();		
				
		String sql = String.format("SELECT*  FROM config_user WHERE user_id='%s' AND type IN ('budget_close','budget')", user_id);
		Util.log(sql);
		ArrayList arr = DB.getAll(sql);		
		Hashtable c_dict = new Hashtable();
		Hashtable b_dict = new Hashtable();
		
		for (int i=0;i<arr.size();i++) {
			Hashtable dict = (Hashtable)arr.get(i);
			String type = (String)dict.get("type");
			String budget_type = (String)dict.get("key_1");
			String total = (String)dict.get("set_2");
			
			if (type.equals("budget_close")) {
				c_dict.put(budget_type, total);
			} else if (type.equals("budget")) {
				b_dict.put(budget_type, total);
			}			
		}
		
		m_dict.put("1", c_dict);
		m_dict.put("2", b_dict);
		Util.log(m_dict);
		
		return m_dict;
	}
	
	/**
	 * over is larger minus smaller; total is smaller for "close" and larger otherwise. Over budget
	 * 1000 with 1200 spent gives over 200 and total 1200; close with budget 1000 and 900 spent
	 * gives over 100 and total 900.
	 */
	public Hashtable getBudgetDiff(String type,String budget,double larger,double smaller, String kind) {
		double diff = larger - smaller;
		String over = "";
		String m_money_val = "";
		String c_money_val = "";
		
		boolean show_float = Util.getAppConfigBoolean("show_float", false);
		
		// Without show_float the values are cast to int, which drops the fraction, so 99.9 becomes
		// "99".
		if (show_float) {
			over = String.format("%.2f",diff);
			m_money_val = String.format("%.2f", larger);
			c_money_val = String.format("%.2f", smaller);
		} else {			
			over = String.format("%d",(int)diff);
			m_money_val = String.format("%d", (int)larger);
			c_money_val = String.format("%d", (int)smaller);
		}
			
		Hashtable res_dict = new Hashtable();
		res_dict.put("type", type);
		res_dict.put("over", over);
		res_dict.put("budget", budget);
		if (kind.equals("close")) {
			res_dict.put("total", c_money_val);
		} else {
			res_dict.put("total", m_money_val);
		}
		
		return res_dict;
	}
	
	/**
	 * Picks one candidate at random, then asks reply_budget for a text at the next level for that
	 * period. Level is the stored count plus one: a stored "1" gives level 2.
	 */
	public String getBudgetContent(ArrayList arr, String type) {
		String user_sex = Util.getAppConfigString("sex", "1");	
		String sel_kind = App.getConfigRole();
		String nickname = App.getNickName(sel_kind);
		
		String user_id = String.valueOf(App.UserId);
		String user_sex_cond = "";
		// Unlike getReply, a specific sex here also accepts sex='0' rows.
		if (!user_sex.equals("") && user_sex != null && !user_sex.equals("0") && !user_sex.equals("3")) {
			user_sex_cond = String.format("(sex='%s' OR sex='0')", user_sex);
		} else {
			user_sex_cond = "(sex = '' OR sex = '0')";
		}		
		
		int x = arr.size();
		int key = Util.random(x);
		Hashtable dict = (Hashtable)arr.get(key);
		String budget_type = (String)dict.get("type");
		String budget = (String)dict.get("budget");
		String over =  (String)dict.get("over");
		String total = (String)dict.get("total");
		String content = "";
		
		// Get Budget Total
		Hashtable budget_both_total = this.getUseBudgetCount();
		Hashtable type_dict = (Hashtable) budget_both_total.get(type);		
		int curr_total = Util.parseInt((String)type_dict.get(budget_type),0);
		int level = (curr_total+1);		
		
		String sql = String.format("SELECT content FROM reply_budget WHERE budget_type='%s' AND (kind='%s' OR kind='0') AND %s AND type='%s' AND level='%d' ORDER BY RANDOM() Limit 1", budget_type, sel_kind, user_sex_cond, type, level);
		Util.log(sql);
		content = DB.getOne(sql);		
		
		// The placeholders become nickname, budget, difference and total. Only when a text was
		// found is the level written back, so the next warning of this kind uses the next level.
		if (!content.isEmpty()) {
			content = content.replace("%n", nickname);
			content = content.replace("%b", budget);
			content = content.replace("%o", over);
			content = content.replace("%m", total);
			
			// update total
			String config_type = "";
			if (type.equals("1")) {
				config_type = "budget_close";
			} else if (type.equals("2")) {
				config_type = "budget";
			}			
			sql = String.format("UPDATE  config_user  SET set_2='%d' WHERE user_id='%s' AND type='%s' AND key_1='%s'", level, user_id, config_type, budget_type);
			Util.log(sql);
			DB.exec(sql);			
		}
		
		return content;
	}
	
	/**
	 * Checks day, week and month budgets, where 0 means off. Spending above a budget is an over
	 * candidate; remaining money below the configured margin is a close candidate. Each kind is
	 * only offered while its counter is below 3.
	 */
	public boolean replyBudget() {
		int budget_day = Util.getAppConfigInt("budget_day",0);
		int budget_week = Util.getAppConfigInt("budget_week",0);
		int budget_month = Util.getAppConfigInt("budget_month",0);
		
		int budget_day_less = Util.getAppConfigInt("budget_day_less",0);
		int budget_week_less = Util.getAppConfigInt("budget_week_less",0);
		int budget_month_less = Util.getAppConfigInt("budget_month_less",0);	
		
		if (budget_day == 0 && budget_week == 0 && budget_month == 0) {
			return false;
		}
		
		// The three sums compared below with the day, week and month budgets.
		float expense_day = App.getSummaryMoney(1, 2);
		float expense_week = App.getSummaryMoney(3, 2);
		float expense_month = App.getSummaryMoney(5, 2);
		
		ArrayList res_arr = new ArrayList();
		ArrayList close_arr = new ArrayList();	
		Hashtable res_dict;
		String content = "";
		
		// Get Budget Total
		Hashtable budget_both_total = this.getUseBudgetCount();
		
		if (budget_day > 0) {
			if (expense_day > budget_day) {
		
				Hashtable use_budget_count = (Hashtable)budget_both_total.get("2");
				String t_str = (String)use_budget_count.get("day");
				int total = Util.parseInt(t_str);
								
				if (total < 3) {
					res_dict = this.getBudgetDiff("day", String.valueOf(budget_day), expense_day, budget_day, "over");
					res_arr.add(res_dict);					
				}
			} else {
				// With a day budget of 500, spending of 450 and a margin of 100, the remaining 50
				// is below 100, so this is a close candidate.
				if ((budget_day - expense_day) < budget_day_less) {
					Hashtable close_budget_count = (Hashtable)budget_both_total.get("1");
					String t_str = (String)close_budget_count.get("day");
					int total = Util.parseInt(t_str);
					
					if (total < 3) {
						res_dict = this.getBudgetDiff("day", String.valueOf(budget_day), budget_day, expense_day, "close");
						close_arr.add(res_dict);
					}					
				}
			}			
		}
		
		if (budget_week > 0) {
			if (expense_week > budget_week) {
				
				Hashtable use_budget_count = (Hashtable)budget_both_total.get("2");
				String t_str = (String)use_budget_count.get("week");
				int total = Util.parseInt(t_str);				
				
				if (total < 3) {
					res_dict = this.getBudgetDiff("week", String.valueOf(budget_week), expense_week, budget_week, "over");
					res_arr.add(res_dict);
				}	
			} else {
				if ((budget_week - expense_week) < budget_week_less) {
					
					Hashtable close_budget_count = (Hashtable)budget_both_total.get("1");
					String t_str = (String)close_budget_count.get("week");
					int total = Util.parseInt(t_str);
					
					if (total < 3) {
						res_dict = this.getBudgetDiff("week", String.valueOf(budget_week), budget_week, expense_week, "close");
						close_arr.add(res_dict);
					}
				}
			}			
		}
		
		if (budget_month > 0) {
			if (expense_month > budget_month) {
				
				Hashtable use_budget_count = (Hashtable)budget_both_total.get("2");
				String t_str = (String)use_budget_count.get("month");
				int total = Util.parseInt(t_str);
				
				if (total < 3) {
					res_dict = this.getBudgetDiff("month", String.valueOf(budget_month), expense_month, budget_month, "over");
					
					res_arr.add(res_dict);	
				}					
			} else {
				if ((budget_month - expense_month) < budget_month_less) {
					
					Hashtable close_budget_count = (Hashtable)budget_both_total.get("1");
					String t_str = (String)close_budget_count.get("month");
					int total = Util.parseInt(t_str);
					
					if (total < 3) {
						res_dict = this.getBudgetDiff("month", String.valueOf(budget_month), budget_month, expense_month, "close");
						close_arr.add(res_dict);
					}
				}
			}			
		}		
		
		// Over candidates win over close ones, and a 500 ms vibration follows when the matching
		// setting is on.
		if (res_arr.size() > 0) {
			content = this.getBudgetContent(res_arr, "2");	
			if (Util.getAppConfigBoolean("budget_shock_over")) {
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
			}
		} else if (close_arr.size() > 0) {
			content = this.getBudgetContent(close_arr, "1");
			if (Util.getAppConfigBoolean("budget_shock_close")) {
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
			}
		} else {
			return false;
		}
					
		// A found text is stored as a role reply and the list reloads; no text means false, and
		// getReply then goes on to the normal replies.
		if (!content.isEmpty()) {			
			String sel_kind = App.getConfigRole();
			
			// 寫入訊息
			Hashtable data = new Hashtable();
			data.put("user_id", String.valueOf(App.UserId));
			data.put("content",content);
			data.put("type", "2");
			data.put("money", "0");							
			data.put("date", Util.getNow());
			data.put("reply_photo", App.getRoleReplyPhoto(sel_kind));
			String reply_name = App.getConfigRoleName(sel_kind);
			data.put("reply_name", reply_name);					
			DB.insertRecord("post_list", data);
			this.loadHistory();
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gives the amount as plain decimal text for SQL comparisons: " 12.50 " becomes "12.50" and
	 * "1e3" becomes "1000". Null or unparsable input gives the literal NULL, so range tests
	 * against it match no row.
	 */
	private static String toSqlNumber(String value) {
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (Exception e) {
			return "NULL";
		}
	}

	/**
	 * A developer or budget message inserted first makes this return "false", so no second reply
	 * is added. It then collects candidate replies for the role and input mode, picks one at
	 * random, fills its placeholders and increments its use count.
	 */
	public String getReply(String item_sel_type,String post_content,String post_money) {
		String money_sql = toSqlNumber(post_money);
		String user_sex = Util.getAppConfigString("sex", "1");	
		String sel_kind = App.getConfigRole();	
		
		if (this.replyDeveloper()) {
			return "false";
		}
		
		if (this.replyBudget()) {
			return "false";
		}
				
		String user_sex_cond = "";
		// A specific sex matches only rows for that sex; "0", "3" or empty uses the neutral rows.
		if (!user_sex.equals("") && user_sex != null && !user_sex.equals("0") && !user_sex.equals("3")) {
			user_sex_cond = String.format("[sex]='%s'", user_sex);
		} else {			
			// 第三種選擇(用於通用的回覆)
			user_sex_cond = "([sex] = '' OR [sex] = '0')";
		}
				
		String item_type_cond = "";		
		if (!item_sel_type.equals("") && item_sel_type != null) {
			item_type_cond = String.format("[type]='%s'", item_sel_type);
		} else {
			item_type_cond = "(type = '' OR type = '0')";
		}	
		
		// Expense entries use start 2 and income entries start 3.
		String start = "2";
		if (PI_TYPE == 1) {
			start = "2";
		} else if (PI_TYPE == 3) {
			start = "3";
		}
		
		String other_empty_cond = "range_s='0' AND range_e='0' AND time_s='' AND time_e='' AND keyword=''";
		// 產生sql 及 min total
		String sel_kind_cond = String.format("(kind=%s OR kind=0)", sel_kind);
		// min_total is the lowest use count among the plain (no money or time range) replies. The
		// queries below keep only rows with that count, so the least-used replies are picked
		// first.
		String min_sql = String.format("SELECT min(total) AS total FROM [reply] WHERE start=%s AND %s AND range_s='0' AND range_e='0' AND time_s='' AND time_e=''", start, sel_kind_cond);		
		String min_total = DB.getOne(min_sql);
		// Group one matches this sex and category with no money, time or keyword conditions.
		String sql = String.format("SELECT *  FROM [reply] WHERE %s AND start=%s AND %s AND %s AND %s AND total = %s", sel_kind_cond, start, user_sex_cond, item_type_cond, other_empty_cond, min_total);
		
		ArrayList one_arr = DB.getAll(sql);
					
		// 第二種選擇 類型以外選項的不拘
		sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0') AND start=%s AND %s AND %s AND total = %s", sel_kind_cond, start, item_type_cond, other_empty_cond, min_total);		
		// Group two is any sex and three is fully generic; group four needs the amount inside
		// range_s..range_e, and group five needs the current HH:mm strictly inside time_s..time_e.
		ArrayList two_arr = DB.getAll(sql);
		
		// 第三種選擇(只用於通用的回覆，如 開始 結束 等)
		sql = String.format("SELECT*  FROM [reply] WHERE kind = '%s' AND (sex = '' OR sex = '0') AND start=%s AND (type='' OR type='0') AND %s AND total = %s", sel_kind, start, other_empty_cond, min_total);					
		ArrayList three_arr = DB.getAll(sql);
		
		// 第四種選擇 只有有金額符合，就抓抓看
		sql = String.format("SELECT *  FROM [reply] WHERE kind = '%s' AND (sex = '' OR sex = '0' OR %s)  AND start=%s AND (type='' OR type='0' OR %s) AND keyword = '' AND range_s <= %s AND range_e >= %s AND total = %s", sel_kind, user_sex_cond, start, item_type_cond, money_sql, money_sql,min_total);			  	
		ArrayList four_arr = DB.getAll(sql);		
		
		// 第五種選擇 時間符合
		String user_time = Util.getDateFormat("HH:mm");
		sql = String.format("SELECT *  FROM [reply] WHERE kind = '%s' AND (sex = '' OR sex = '0' OR %s)  AND start=%s AND (type='' OR type='0' OR %s) AND keyword = '' AND time_s < '%s' AND time_e > '%s' AND total = %s", sel_kind, user_sex_cond, start, item_type_cond, user_time, user_time, min_total);	
		ArrayList five_arr = DB.getAll(sql);
		
		// 第六種選項(符合關鍵字的)
		ArrayList six_arr = new ArrayList();		
		// Keywords come in random order, and the first one found as a substring of the lowercased
		// content wins.
		if (!post_content.equals("") || post_content != null) {
			// 先從關鍵字庫裡取得匹配的內容
			ArrayList keyword_rows = DB.getCol("SELECT `name` FROM `keyword` ORDER BY RANDOM()");
			String post_contet_str = post_content.toLowerCase();			
			String have_keyword = "";
			
			for (Object obj : keyword_rows) {			
				String keyword = (String)obj;
				int pos = post_contet_str.indexOf(keyword);
				
				if (pos > -1) {
					have_keyword = keyword;
					break;
				}
			}
			
			if (!have_keyword.equals("")) {			
				// Reply keywords are stored in brackets, so a match on "coffee" looks for rows
				// whose keyword column contains "[coffee]".
				String keyword_cond = String.format("'%s[%s]%s'", "%", have_keyword,"%");
				// 狀況1: 有符合關鍵字分類 且沒有金額範圍 沒有時間範圍
				sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0' OR %s) AND start=%s AND total = %s AND keyword like %s AND range_s='0' AND range_e='0' AND time_s='' AND time_e=''", 
									sel_kind_cond, user_sex_cond,start, min_total, keyword_cond);
				
				// Keyword rows come in three forms: no ranges, a money range that holds the
				// amount, or a time window with no money range.
				ArrayList arr1 = DB.getAll(sql);
						
				// 狀況2: 有金額範圍 且沒有類型 沒有時間範圍
				sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0' OR %s) AND start=%s AND keyword like %s AND range_s <= %s AND range_e >= %s AND total = %s", 
									sel_kind_cond, user_sex_cond,start, keyword_cond, money_sql,money_sql,min_total);
				
				ArrayList arr2 = DB.getAll(sql);
					
				// 狀況3: 有時間範圍 且沒有金額範圍
				sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0' OR %s)  AND start=%s  AND (type='' OR type='0' OR %s) AND keyword like %s AND range_s='0' AND range_e='0' AND time_s < '%s' AND time_e > '%s' AND total = %s", 
									sel_kind_cond, user_sex_cond, start, item_type_cond, keyword_cond, user_time, user_time,min_total);
				
				ArrayList arr3 = DB.getAll(sql);
									
				six_arr.addAll(arr1);
				six_arr.addAll(arr2);
				six_arr.addAll(arr3);
			}			
		}
			
		// Priority: keyword matches alone, else amount matches alone, else the union of the other
		// groups.
		ArrayList all_arr = new ArrayList();
				
		// 先找關鍵字
		if (six_arr.size() > 0) {
			all_arr.addAll(six_arr);
			Util.log("MACH !!!!! ITEM OK~~~~~~~~~~~~~~~");
		} else {	// 沒有回應才結合
			if (four_arr.size() > 0) {
				all_arr.addAll(four_arr);
				Util.log("MACH $$$$$$$$$$$!!!!! ITEM OK~~~~~~~~~~~~~~~");
			} else {		
				if (!item_sel_type.equals("") || item_sel_type != null) {
					all_arr.addAll(one_arr);
				}
				all_arr.addAll(two_arr);
				all_arr.addAll(three_arr);
				all_arr.addAll(four_arr);
				all_arr.addAll(five_arr);
			}
		}
				
		// When nothing is left, rows are taken without the use-count filter, and every reply of
		// this start and role gets min_total+1. For example, a minimum of 3 sets all of them to 4,
		// so the counts are even again.
		if (all_arr.size() == 0) {
			Util.log("Empty!!!! Reset Total!!!!--------------------------------------------------");			
			
			sql = String.format("SELECT *  FROM [reply] WHERE %s AND start=%s AND %s AND %s AND %s", sel_kind_cond, start,user_sex_cond, item_type_cond, other_empty_cond);
			ArrayList e_one_arr = DB.getAll(sql);
						
			sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0') AND start=%s AND %s AND %s",  sel_kind_cond, start, item_type_cond, other_empty_cond);
			ArrayList e_two_arr = DB.getAll(sql);
									
			sql = String.format("SELECT *  FROM [reply] WHERE %s AND (sex = '' OR sex = '0') AND start=%s AND (type='' OR type='0') AND %s",  sel_kind_cond, start, other_empty_cond);
			ArrayList e_three_arr = DB.getAll(sql);
			
			all_arr.addAll(e_one_arr);
			all_arr.addAll(e_two_arr);
			all_arr.addAll(e_three_arr);		
			
			String reset_sql = String.format("UPDATE [reply] SET [total]='%d' WHERE start=%s AND kind=%s", Util.parseInt(min_total,0)+1, start,sel_kind);			
			DB.exec(reset_sql);			
		}		
		
		int x = all_arr.size();
		
		if (x == 0) {
			return "false";
		} else {
			// A row listed in more than one group appears more than once, so it is more likely to
			// be picked.
			int key = Util.random(x);			
			Hashtable reply_dict = (Hashtable)all_arr.get(key);							
			String res_reply_content = (String)reply_dict.get("content");
			String reply_total = (String)reply_dict.get("total");
			String reply_id = (String)reply_dict.get("id");
			// Kept so a voice clip of this reply can be played.
			App.ReplySystemId = (String)reply_dict.get("system_id");
			
			// 總數調整
			String res_reply_total = String.format("%d", Util.parseInt(reply_total,0)+1);			
			
			String nickname = App.getNickName(sel_kind);
			// %s becomes the item, %m the amount and %n the role's nickname.
			res_reply_content = res_reply_content.replace("%s", post_content);
			res_reply_content = res_reply_content.replace("%m", post_money);
			res_reply_content = res_reply_content.replace("%n",nickname);
					
			// Raising the count drops this reply out of the least-used set until the others catch
			// up.
			String total_sql = String.format("UPDATE [reply] SET [total]='%s' WHERE id = %s", res_reply_total, reply_id);
			// 更新總數
			DB.exec(total_sql);
			return res_reply_content;
		}
	}
	
	// 回覆每日內容模式
	public String getReplyDaily(String item_sel_type,String post_content,String post_money) {
		// Daily replies qualify only for today's date with total 0, so each is used once; an empty
		// result makes the caller fall back to getReply.
		String money_sql = toSqlNumber(post_money);
		String user_sex = Util.getAppConfigString("sex", "1");	
		String sel_kind = App.getConfigRole();
		String today = Util.getToday();
		
		String daily_sql = String.format("SELECT id FROM `reply_daily` WHERE `date`='%s' AND total = 0", today);
		String have_daily_id = DB.getOne(daily_sql);
				
		if (have_daily_id == null || have_daily_id.equals("")) {
			return "";
		}
		
		String daily_keyword_sql = String.format("SELECT keyword FROM `reply_daily` WHERE `date`='%s' AND total = 0", today);
		ArrayList keyword_rows = DB.getAll(daily_keyword_sql);
		
		Hashtable keywd_dict = new Hashtable();
		// Splits each row's comma-separated keyword column into one set, where every token is both
		// key and value.
		for (Object obj : keyword_rows)
		{
			Hashtable dict = (Hashtable)obj;
			String key_str = (String)dict.get("keyword");
			ArrayList key_arr =  Util.toArrayList(key_str.split(","));
			for (Object obj2 : key_arr) {
				String str = (String)obj2;
				keywd_dict.put(str, str);
			}
		}
					
		String user_sex_cond = "";
		if (!user_sex.equals("") && user_sex != null && !user_sex.equals("0") && !user_sex.equals("3")) {
			user_sex_cond = String.format("[sex]='%s'", user_sex);
		} else {			
			// 第三種選擇(用於通用的回覆)
			user_sex_cond = "([sex] = '' OR [sex] = '0')";
		}
				
		String item_type_cond = "";
		if (!item_sel_type.equals("") && item_sel_type != null) {
			item_type_cond = String.format("[type]='%s'", item_sel_type);
		} else {
			item_type_cond = "(type = '' OR type='0' )";
		}	
		
		String date_cond =  String.format("[date]='%s'",today);
		// Unlike getReply, start is fixed at 2 here, whatever the input mode.
		String start = "2";
		String other_empty_cond = "range_s='0' AND range_e='0' AND time_s='' AND time_e='' AND keyword=''";
		// 產生sql
		String sel_kind_cond = String.format("(kind=%s OR kind=0)", sel_kind);
		String sql = String.format("SELECT *  FROM [reply_daily] WHERE %s AND start=%s AND %s AND %s AND %s AND total = 0 AND %s", sel_kind_cond, start, user_sex_cond, item_type_cond, other_empty_cond, date_cond);		
	
		ArrayList one_arr = DB.getAll(sql);
					
		// 第二種選擇 類型以外選項的不拘
		sql = String.format("SELECT *  FROM [reply_daily] WHERE %s AND (sex = '' OR sex = '0') AND start=%s AND %s AND %s AND total = 0 AND %s", sel_kind_cond, start, item_type_cond, other_empty_cond, date_cond);	
		ArrayList two_arr = DB.getAll(sql);
		
		// 第三種選擇(只用於通用的回覆，如 開始 結束 等)
		sql = String.format("SELECT *  FROM [reply_daily] WHERE %s AND (sex = '' OR sex = '0') AND start=%s AND (type='' OR type='0') AND %s AND total = 0 AND %s", sel_kind_cond, start, other_empty_cond, date_cond);		
		ArrayList three_arr = DB.getAll(sql);
		
		// 第四種選擇 只有有金額符合，就抓抓看
		sql = String.format("SELECT *  FROM reply_daily WHERE %s AND (sex = '' OR sex = '0' OR %s)  AND start=%s AND (type='' OR type='0' OR %s) AND keyword = '' AND range_s <= %s AND range_e >= %s AND total = 0 AND %s", sel_kind_cond, user_sex_cond, start, item_type_cond, money_sql, money_sql, date_cond);	
		ArrayList four_arr = DB.getAll(sql);		
		
		// 第五種選擇 時間符合
		String user_time = Util.getDateFormat("HH:mm");
		sql = String.format("SELECT *  FROM reply_daily WHERE %s AND (sex = '' OR sex = '0' OR %s)  AND start=%s AND (type='' OR type='0' OR %s) AND keyword = '' AND time_s < '%s' AND time_e > '%s' AND total = 0 AND %s", sel_kind_cond, user_sex_cond, start, item_type_cond, user_time, user_time, date_cond);	
		ArrayList five_arr = DB.getAll(sql);
		
		ArrayList six_arr = new ArrayList();		
		
		// 先從關鍵字庫裡取得匹配的內容
		if ((!post_content.equals("") || post_content != null) && keywd_dict.size() > 0) {
			String post_contet_str = post_content.toLowerCase();						
						
			ArrayList post_token = new ArrayList();
			post_token.add(post_contet_str);
						
			Util.log("post_token:"+post_token);
			
			String have_keyword = "";
			// An exact match tries the whole lowercased content wrapped in brackets as a key; if
			// that fails, each key is tested as a substring of the content.
			for (Object obj : post_token) {
				String keyword = (String)obj;			
				String com_keyword = String.format("[%s]", keyword);
				
				// 使用關鍵字為中括號 讓hashtable來做比對 看看有無，如果有了 就可以直接break!這樣會最快
				Object get_obj = keywd_dict.get(com_keyword);
				if (get_obj != null) {					
					have_keyword = keyword;
					break;
				}
			}
			
			if (have_keyword.isEmpty()) {
				Iterator iterator = keywd_dict.keySet().iterator();
				while (iterator.hasNext()) {
					String keyword = (String) iterator.next();
					if (post_contet_str.contains(keyword)) {
						have_keyword = keyword;
						break;
					}
				}	
			}
			
			if (!have_keyword.equals("")) {	
				// The keyword rows use the same bracketed LIKE pattern as getReply, limited to
				// today's unused rows.
				String keyword_cond = String.format("'%s[%s]%s'", "%", have_keyword,"%");
				// 狀況1: 有符合關鍵字分類 且沒有金額範圍 沒有時間範圍
				sql = String.format("SELECT*  FROM [reply_daily] WHERE %s AND (sex = '' OR sex = '0' OR %s) AND start=%s AND total = 0 AND keyword like %s AND range_s='0' AND range_e='0' AND time_s='' AND time_e='' AND %s", 
									sel_kind_cond, user_sex_cond, start, keyword_cond, date_cond);
				
				ArrayList arr1 = DB.getAll(sql);
						
				// 狀況2: 有金額範圍 且沒有類型 沒有時間範圍
				sql = String.format("SELECT*  FROM [reply_daily] WHERE %s AND (sex = '' OR sex = '0' OR %s) AND start=%s AND keyword like %s AND range_s <= %s AND range_e >= %s AND time_s='' AND time_e='' AND total = 0 AND %s", 
									sel_kind_cond, user_sex_cond,start, keyword_cond, money_sql,money_sql, date_cond);
				
				ArrayList arr2 = DB.getAll(sql);
					
				// 狀況3: 有時間範圍 且沒有金額範圍
				sql = String.format("SELECT*  FROM [reply_daily] WHERE %s AND (sex = '' OR sex = '0' OR %s)  AND start=%s  AND (type='' OR %s) AND keyword like %s AND range_s='0' AND range_e='0' AND time_s < '%s' AND time_e > '%s' AND total = 0 AND %s", 
									sel_kind_cond, user_sex_cond, start, item_type_cond, keyword_cond, user_time, user_time, date_cond);
				
				ArrayList arr3 = DB.getAll(sql);									
				six_arr.addAll(arr1);
				six_arr.addAll(arr2);
				six_arr.addAll(arr3);
			} else {
				Util.log("reply_daily keyword is no MACH!!!!!");
			}			
		}
			
		ArrayList all_arr = new ArrayList();
				
		// 先找關鍵字
		if (six_arr.size() > 0) {
			// Keyword matches are used alone; otherwise the groups are combined, with no separate
			// amount-first step.
			all_arr.addAll(six_arr);
			Util.log("Reply Daily MACH !!!!! ITEM OK~~~~~~~~~~~~~~~");
		} else {	// 沒有回應才結合						
			if (!item_sel_type.equals("") || item_sel_type != null) {
				all_arr.addAll(one_arr);
			}
			all_arr.addAll(two_arr);
			all_arr.addAll(three_arr);
			all_arr.addAll(four_arr);
			all_arr.addAll(five_arr);			
		}
		
		if (all_arr.size() == 0) {			
			return "";		
			
		} else {						
			int x = all_arr.size();
			if (x == 0) {
				return "";			
			} else {
				int key = Util.random(x);			
				Hashtable reply_dict = (Hashtable)all_arr.get(key);							
				String res_reply_content = (String)reply_dict.get("content");
				String reply_total = (String)reply_dict.get("total");
				String reply_id = (String)reply_dict.get("id");
				
				// 總數調整
				String res_reply_total = String.format("%d", Util.parseInt(reply_total,0)+1);			
				
				String nickname = App.getNickName(sel_kind);
				res_reply_content = res_reply_content.replace("%s", post_content);
				res_reply_content = res_reply_content.replace("%m", post_money);
				res_reply_content = res_reply_content.replace("%n",nickname);
						
				// Setting total to 1 or more removes the row from today's pool.
				String total_sql = String.format("UPDATE [reply_daily] SET [total]='%s' WHERE id = %s", res_reply_total, reply_id);
				// 更新總數
				DB.exec(total_sql);
				return res_reply_content;
			}		
		}
				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 掃描QRCode回傳
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the scan text from the first scanner with a result, in the order ZBar, ZXing,
		// QrCodeActivity, Capture, and adds any batch results. requestCode is not used to tell a
		// scan from another result.
		Util.log("ChatFragment.onActivityResult");

		final ArrayList<String> results = new ArrayList<String>();
		String result = "";

		if (!ZBarActivity.RESULT_TEXT.isEmpty()) {
			result = ZBarActivity.RESULT_TEXT;
		} else if (!ZXingActivity.RESULT_TEXT.isEmpty()) {
			result = ZXingActivity.RESULT_TEXT;
		} else if (!QrCodeActivity.RESULT_TEXT.isEmpty()) {
			result = QrCodeActivity.RESULT_TEXT;
		} else if (!CaptureActivity.RESULT_TEXT.isEmpty()) {
			result = CaptureActivity.RESULT_TEXT;
		}

		if (result != "") {
			results.add(result);
		}

		// Batch results are moved into the local list and the batch flag is cleared, so the next
		// single scan starts clean.
		if (CaptureActivity.RESULTS.size() > 0) {
			results.addAll(CaptureActivity.RESULTS);
			CaptureActivity.RESULTS.clear();
		}
		CaptureActivity.BATCH_SCAN = false;

		Util.log("RESULTS");
		Util.log(results);

		// Results are handled on a new thread. Web links are only shown, other text goes to
		// App.getQRCodeDetail, and an alert follows when that does not return true.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < results.size(); i++) {
						String result = results.get(i);
						if (!result.isEmpty()) {
							ZBarActivity.RESULT_TEXT = "";
							ZXingActivity.RESULT_TEXT = "";
							QrCodeActivity.RESULT_TEXT = "";
							CaptureActivity.RESULT_TEXT = "";

							if (result.contains("http://")
									|| result.contains("https://")) {
								Util.showAlert("這個QRCode是網址的資訊：\n" + result);
							} else {
								boolean ret = App.getQRCodeDetail(result);

								if (!ret) {
									Util.showAlert("這個QRCode不是電子發票證明聯的資訊：\n"
											+ result);
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}).start();

		// With no scan result the data is treated as an image pick and passed to
		// App.handleEasyImage.
		if (results.size() <= 0) {
			super.onActivityResult(requestCode, resultCode, data);

			App.handleEasyImage(requestCode, resultCode, data, getActivity());
		}
	}

	/**
	 * Colors the list's parent and the toolbar from chat_background_color, with the title in a
	 * contrasting color. A saved background.jpg makes the parent transparent and fills
	 * chatBackground with the image; with no file the image is cleared.
	 */
	public void setBackgroundColor() {
		int color = Util.getAppConfigInt("chat_background_color",
				Color.parseColor("#B3E7FF"));
		int contrastColor = Util.getContrastColor3(color);

		View view = (View) listView.getParent();
		view.setBackgroundColor(color);

		try {
			// The cast and toolbar calls are inside the try, so a host activity that is not a
			// NavigationViewActivity only logs a stack trace, and the list color stays set.
			NavigationViewActivity activity = (NavigationViewActivity) getActivity();

			// 更新action bar
			activity.toolbar.setBackgroundDrawable(new ColorDrawable(color));
			activity.toolbar.setTitleTextColor(contrastColor);

			// 更新背景圖片
			String path = Util.getExternalStorageAppDataPath("background.jpg");
			if (Util.fileExists(path)) {
				Bitmap bitmap = Util.getBitmap(path);
				view.setBackgroundColor(Color.TRANSPARENT);
				chatBackground.setImageBitmap(bitmap);
			} else {
				chatBackground.setImageBitmap(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
