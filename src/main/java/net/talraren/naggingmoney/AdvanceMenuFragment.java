/*
 * Builds the advanced-settings screen. onCreateView inflates the layout, looks up each button and
 * gives it a click listener that opens a choice dialog through Util.showAlert, and the index the
 * user picks decides which App, DB or Util routine runs. Some actions change the local database
 * directly (clearing data, merging or deleting accounts), others hand off to App for fixes,
 * backup, restore, export and sync, and the background and invoice actions open child dialog
 * fragments. onActivityResult takes image-picker results from EasyImage and saves the picked image
 * as the chat background when App.EasyImageFrom is "background".
 */
package net.talraren.naggingmoney;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.qqtheme.framework.picker.FilePicker;

import eclipse.DB;
import eclipse.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class AdvanceMenuFragment extends Fragment {
	ViewGroup layout;
	/**
	 * Only forwards each message to the base Handler and adds no handling of its own.
	 */
	Handler handler = new Handler() {
	    @Override public void handleMessage(Message msg) { super.handleMessage(msg);
		}
	};

	// 清除資料：記帳資料, 轉帳資料, 帳戶餘額, 所有資料
	Button btnClearData;
	
	// 修正日期、分類、關鍵字, 重複帳戶
	Button btnFixData;
	
	// 註冊新帳號, 修改密碼或帳號資料, 合併帳號資料, 刪除帳號及相關資料
	Button btnAccount;
	
	// 備份資料：本機儲存空間或SD卡, 碎碎念記帳主機
	Button btnBackupData;

	// 還原資料：本機儲存空間或SD卡, 碎碎唸記帳主機
	Button btnRestoreData;
	
	// 匯出資料
	Button btnExportData;

	// 背景圖片
	Button btnSetBackgroundImage;
	
	// 電子發票號碼
	Button btnInvNum;
	
	// 貨幣匯率
	Button btnCurrency;
	
	// 資料庫
	Button btnViewDB;
	LinearLayout dbBox;
	
	// 其他開發版功能
	Button btnDev;
	
	/**
	 * Inflates the layout without attaching it to container, assigns every button field, hides two
	 * boxes and wires one listener per button. Nothing runs until a click, so the button fields
	 * are only usable once this method has run.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (ViewGroup)inflater.inflate(R.layout.fragment_advance_menu, container, false);
		btnClearData = (Button)layout.findViewById(R.id.btnClearData);
		btnFixData = (Button)layout.findViewById(R.id.btnFixData);
		btnAccount = (Button)layout.findViewById(R.id.btnAccount);
		btnBackupData = (Button)layout.findViewById(R.id.btnBackupData);
		btnRestoreData = (Button)layout.findViewById(R.id.btnRestoreData);
		btnExportData = (Button)layout.findViewById(R.id.btnExportData);
		btnSetBackgroundImage = (Button)layout.findViewById(R.id.btnSetBackgroundImage);
		btnInvNum = (Button)layout.findViewById(R.id.btnInvNum);
		btnCurrency = (Button)layout.findViewById(R.id.btnCurrency);
		btnViewDB = (Button)layout.findViewById(R.id.btnViewDB);
		btnDev = (Button)layout.findViewById(R.id.btnDev);
		
		// box1 and box2 are hidden every time the view is created, so their contents stay off
		// screen unless other code shows them.
		layout.findViewById(R.id.box1).setVisibility(View.GONE);
		layout.findViewById(R.id.box2).setVisibility(View.GONE);
		
		// 清除資料
		btnClearData.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// The index follows the order of the comma-split labels: 0 is booking data, 1 is
			// transfers, 2 is balances and 3 is everything.
			Util.showAlert("選擇要清除的資料類型：", "記帳資料,轉帳資料,帳戶餘額,所有資料".split(","), new DialogInterface.OnClickListener() { 
				@Override public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						// Options 0 and 3 reset every account balance together with the cleared
						// records, while option 2 resets balances alone and keeps the records.
						App.clearData();
						DB.exec("UPDATE account SET balance=0");
						Util.showToast("清除記帳資料完成");
					} else if (which == 1) {
						DB.exec("DELETE FROM post_list WHERE type=4"); // 4:轉帳
						Util.showToast("清除轉帳資料完成");
					} else if (which == 2) {
						DB.exec("UPDATE account SET balance=0");
						Util.showToast("清除帳戶餘額完成");
					} else if (which == 3) {
						App.clearData();
						DB.exec("UPDATE account SET balance=0");
						// Only the full clear also empties the schedule table.
						DB.truncateTable("schedule");
						Util.showToast("清除所有資料完成");
					}
				}
			});
		}});

		// 修正資料
		btnFixData.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// Index 0 calls App.fixData with true and index 1 calls App.fixDupAccount; any other
			// index does nothing.
			Util.showAlert("選擇資料更正功能：", "修正日期、分類、關鍵字,修正重複帳戶".split(","), new DialogInterface.OnClickListener() { 
				@Override public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						App.fixData(true);
					} else if (which == 1) {
						App.fixDupAccount();
					}
				}
			});
		}});

		// 帳號資料
		btnAccount.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			Util.showAlert("選擇帳號管理功能：", "註冊新帳號,修改密碼或帳號資料,合併帳號資料,刪除帳號及相關資料".split(","), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						// Registering and editing both check device connectivity first and whether
						// the server is alive second, with a different toast for each failure; the
						// web page opens only when both checks pass.
						if (!App.checkConnect()) {
							Util.showToast("註冊新帳號必須有網路連線，需連接至碎碎念記帳主機");
						} else if (App.checkServerAlive()) {
							Util.showWebView(App.URL_REGISTER);
						} else {
							Util.showToast("目前無法正常連接至碎碎念記帳主機，請稍候再試或至粉絲團反應");
						}
					} else if (which == 1) {
						if (!App.checkConnect()) {
							Util.showToast("修改密碼或資料資料必須有網路連線，需連接至碎碎念記帳主機");
						} else if (App.checkServerAlive()) {
							App.showWebView(App.MainActivity, App.URL_EDIT_USER);
						} else {
							Util.showToast("目前無法正常連接至碎碎念記帳主機，請稍候再試或至粉絲團反應");
						}
					} else if (which == 2) {
						// Lists user names except the row with id 11. The list is rebuilt on each
						// pick of this option, so the removal below never carries over to a later
						// merge.
						final ArrayList<String> al = DB.getCol("SELECT user FROM [user] WHERE id <> 11");
						// At least two names are needed because the source is removed before the
						// destination list is shown; with one name that second list would be
						// empty.
						if (al.size() > 1) {
							Util.showAlert("請選擇欲合併的來源帳號：", Util.toArray(al), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
								final String from_user = al.get(i);
								// After the source is removed, the destination dialog lists only
								// the other users and its index refers to the shortened list: with
								// A, B, C and source B, destination index 1 is C.
								al.remove(i);
								Util.showAlert("請選擇欲合併的目的帳號：", Util.toArray(al), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
									String to_user = al.get(i);
									// Each name is mapped back to its id through escapeSql,
									// because the name goes inside a quoted SQL literal.
									String sql = String.format("SELECT id FROM [user] WHERE user='%s' ", escapeSql(from_user));
									String from_id = DB.getOne(sql);
									sql = String.format("SELECT id FROM [user] WHERE user='%s' ", escapeSql(to_user));
									String to_id = DB.getOne(sql);
									// App.updateUserId takes the source id first and the
									// destination id second. The chat history is then reloaded so
									// the chat screen shows the merged data.
									App.updateUserId(from_id, to_id);
									Util.showAlert("合併帳號資料完成");
									App.ChatFragment.loadHistory();
								}});
							}});
						} else {
							Util.showToast("目前僅有一個帳號，無需合併");
						}
					} else if (which == 3) {
						// Uses the same user list as the merge, again without id 11. The picked
						// name must be confirmed before its id is looked up and passed to
						// App.deleteUserId.
						final ArrayList<String> al = DB.getCol("SELECT user FROM [user] WHERE id <> 11");
						Util.showAlert("請選擇欲刪除的帳號：", Util.toArray(al), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
							final String user = al.get(i);
							String str = String.format("確定要刪除%s帳號以及相關資料？", user);
							Util.showConfirm(str, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
								String sql = String.format("SELECT id FROM [user] WHERE user='%s' ", escapeSql(user));
								String user_id = DB.getOne(sql);
								App.deleteUserId(user_id);
								Util.showToast("帳號資料刪除完成");
							}});
						}});
					} else if (which == 4) {
						Util.showInput("", "暫時變更使用者編號", "", InputType.TYPE_CLASS_NUMBER, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
							App.UserId = Util.parseInt(Util.getInputValue(dialogInterface), 0);
						}});
					}
				}
			});
		}});
		
		// 備份資料：本機儲存空間或SD卡, 碎碎唸記帳主機
		btnBackupData.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			// Index 0 backs up to local storage and index 1 backs up to the server, matching the
			// two labels in the dialog.
			Util.showAlert("選擇備份方式：", "本機儲存空間或SD卡,碎碎念記帳主機".split(","), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						App.backupToSD();
					} else if (which == 1) {
						App.backupToServer();
					} else if (which == 2) {
						
					} else if (which == 3) {
						dlg.dismiss();
					}
				}
			});
		}});
		
		// 匯出資料
		btnExportData.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// The dialog offers a single label, so index 0 is the only choice and it saves the
			// report to local storage.
			Util.showAlert("選擇匯出方式：", "本機儲存空間或SD卡".split(","), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						App.saveReportToSD();
					} else if (which == 1) {
						
					} else if (which == 2) {
						
					} else if (which == 3) {
						dlg.dismiss();
					}
				}
			});
		}});

		// 還原資料
		btnRestoreData.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			Util.showAlert("選擇還原方式：", "本機儲存空間或SD卡,碎碎念記帳主機".split(","), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int which) {
				if (which == 0) {
					// The picker starts at external storage, hides hidden directories and lists
					// only .zip, .db and .iDB files. Picking a file opens a second dialog that
					// asks for its format.
					FilePicker picker = new FilePicker(App.MainActivity, FilePicker.FILE);
					picker.setShowHideDir(false);
					picker.setRootPath(Util.getExternalStorageDir());
					picker.setAllowExtensions(new String[]{".zip", ".db", ".iDB"});
					picker.setOnFilePickListener(new FilePicker.OnFilePickListener() {
						public void onFilePicked(final String path) {
							Util.showAlert("選擇檔案格式：", "1.7新版備份格式(.zip),1.6舊版備份格式(.zip),CWMoney備份格式(.iDB)".split(","), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int which) {
								// The user chooses the format; the code does not detect it from
								// the file. Index 0 restores a 1.7 zip (flag true), index 1 a 1.6
								// zip (flag false), and index 2 passes an .iDB file to the CWMoney
								// routine.
								if (which == 0)
									App.restoreBackup(path, true);
								else if (which == 1)
									App.restoreBackup(path, false);
								else if (which == 2)
									App.restoreBackupCWMoney(path);
							}});
						}
					});
					picker.show();
				} else if (which == 1) {
					// A UserId of 0 blocks server restore with an alert, since cloud backup needs
					// an account.
					if (App.UserId == 0)
						Util.showAlert("必須申請帳號才可以進行雲端備份及還原");
					else {
						// URL_RESTORE is filled with the user id, the password and "info". The
						// text it returns is shown as the last backup time, and restoreFromServer
						// runs only if the user confirms.
						String url = String.format(App.URL_RESTORE, App.UserId, App.UserPassword, "info");
						final String date = Util.getURL(url);
						String str = String.format("最後一次的備份時間：\n%s\n確定要還原嗎？", date);
						Util.showConfirm(str, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) {
							App.restoreFromServer();	
						}});
					}
				} else if (which == 2) {
					
				} else if (which == 3) {
					dlg.dismiss();
				}
			}});
		}});
		
		// 背景圖片
		btnSetBackgroundImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			Util.showAlert("選擇背景圖片操作：", "選擇背景圖片,取消背景圖片".split(","), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						// CropFragment signals completion through the Handler set on it. The
						// handler reads the bitmap from the static CropFragment.RESULT, not from
						// the message, then saves it and refreshes the chat background.
						CropFragment fragment = new CropFragment();
						fragment.Handler = new Handler(){
							@Override public void handleMessage(Message msg) {
								Bitmap bitmap = CropFragment.RESULT;
								App.saveBackgroundImage(bitmap);
								App.ChatFragment.setBackgroundColor();
								Util.showToast("已替換對話區背景圖片");
							}
						};
						fragment.show(getChildFragmentManager(), "");
					} else if (which == 1) {
						// Removal deletes background.jpg from the app data path and refreshes the
						// chat background; when the file is absent, only a toast is shown.
						String path = Util.getExternalStorageAppDataPath("background.jpg");
						if (Util.fileExists(path)) {
							Util.deleteFile(path);
							Util.showToast("已取消背景圖片設定");
							App.ChatFragment.setBackgroundColor();
						} else {
							Util.showToast("目前無背景圖片設定");
						}
					}
				}
			});
		}});
		
		// 電子發票號碼
		btnInvNum.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			int year = Util.getYear();
			int month = Util.getMonth();
			// Rounds the current month up to the even month that ends its two-month invoice
			// period: March gives ceil(1.5)*2 = 4, April stays 4 and December stays 12.
			month = (int)Math.ceil(1f * month / 2) * 2;
			String date1 = Util.getFirstDayOfMonth(year, month, Util.FORMAT_DATE);
			final ArrayList<String> al = new ArrayList<String>();
			final ArrayList<String> terms = new ArrayList<String>();
			// 往前列出六期雙月發票
			for (int i=0; i<6; i++) {
				// Each pass steps back two more months from the first day of that end month, so
				// six passes give the current period and the five before it. With April 2024, i=2
				// gives December 2023.
				Date date2 = Util.addDate(date1, Calendar.MONTH, -2*i);
				year = Util.getYear(date2);
				month = Util.getMonth(date2);
				// The year minus 1911 gives the Taiwan (ROC) year, so April 2024 is listed as
				// "113年03-04月". terms gets the matching term code "11304". al and terms are filled in
				// the same order, so one dialog index picks from both.
				al.add( String.format("%d年%02d-%02d月", year-1911, month-1, month));
				terms.add(String.format("%d%02d", year-1911, month));
			}
			
			Util.showAlert("選擇發票月份：", Util.toArray(al), new DialogInterface.OnClickListener(){
				@Override public void onClick(DialogInterface dlg, int which) {
					// al and terms share indexes, so the same which picks both the term code and
					// the dialog title.
					String invTerm = terms.get(which);
					InvoiceDialogFragment fragment = new InvoiceDialogFragment();
					fragment.TITLE = al.get(which) + " 統一發票列表";
					fragment.INV_TERM = invTerm;
					fragment.show(getChildFragmentManager(), "");
				}
			});
		}});

		// 貨幣匯率
		btnCurrency.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			String sql;
			// The common_currency setting, which defaults to true when unset, limits the list to
			// rows with common=1.
			if (Util.getAppConfigBoolean("common_currency", true))
				sql = String.format("SELECT * FROM currency WHERE common=1");
			else
				sql = String.format("SELECT * FROM currency");
			ArrayList<Hashtable<String, Object>> rows = DB.getAll(sql);
			ArrayList<String> al = new ArrayList<String>();
			for (int i=0; i<rows.size(); i++) {
				Hashtable<String, Object> row = rows.get(i);
				// Each row's currency column is parsed as a float and passed to
				// App.convertCurrency along with the default currency and "USD". The result prints
				// with %f (six decimals), followed by the row's name and tw columns.
				float money = App.convertCurrency(Util.parseFloat(row.get("currency").toString()), App.getDefaultCurrency(), "USD");
				String line = String.format("%f %s %s", money, row.get("name"), row.get("tw"));
				al.add(line);
			}
			String title = String.format("貨幣匯率(以1 %s為基礎)", App.getDefaultCurrency());
			Util.showListView(title, Util.toArray(al), null);
		}});
		
		// 資料庫管理
		btnViewDB.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			 // The database is exported with empty arguments before the database manager is
			 // started on this activity.
			 Util.exportDatabse("", "");
			 Util.startDatabaseManager(getActivity());
		}});
		
		// 其他開發版功能
		btnDev.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
		Util.showAlert("其他開發版功能：", "自動輸入資料,執行SQL檔案,測試同步下載,測試同步上傳,刪除使用者帳號".split(","), new DialogInterface.OnClickListener() { 
			@Override public void onClick(DialogInterface dlg, final int which) {
				if (which == 0) {
					// Option 0 first triggers the menu0 navigation item and then calls
					// testChatReply on the chat fragment.
					App.MainActivity.navigationView.getMenu().performIdentifierAction(R.id.menu0, 0);
					App.ChatFragment.testChatReply();
				} else if (which == 1) {
					Util.showInput("", "請輸入SQL檔案主檔名", "", new DialogInterface.OnClickListener() { 
						@Override public void onClick(DialogInterface dialogInterface, int i) {
							String value = Util.getInputValue(dialogInterface);
							// The typed name gets ".sql" appended and is read from the app assets
							// as a list of statements, which is passed whole to DB.exec.
							String file = value + ".sql";
							Util.log("arrayListFromAsset:" + file);
							ArrayList<String> sqls = Util.arrayListFromAsset(file);
							DB.exec(sqls);
						}
					});
				} else if (which == 2) {
					// Options 2 and 3 start App.getSync and App.putSync respectively.
					App.getSync();
				} else if (which == 3) {
					App.putSync();
				} else if (which == 4) {
					// Removes every user row except id 11.
					DB.exec("DELETE FROM user where id <> 11");
				}
			}
		});
		}});
		
		return layout;
	}

	// 跳脫 SQL 字串中的單引號
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil
		// becomes O''Neil. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override public void onHiddenChanged(boolean hidden) {
		
	}

	@Override public void onAttach(Activity activity) { super.onAttach(activity);
	}
	
	/**
	 * Passes the result to the base class first and then to EasyImage, which calls back one of the
	 * three methods below.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		EasyImage.handleActivityResult(requestCode, resultCode, data, this.getActivity(), new DefaultCallback() {
            @Override public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            	Util.log("onImagePickerError");
            }

            @Override public void onImagePicked(File file, EasyImage.ImageSource source, int type) {
            	String path = file.getPath();
            	Util.log("onImagePicked:" + path);
            	
            	// The image width and scale are only logged. The saved bitmap comes from
            	// decodeSampledBitmap, sized to the screen width and height.
            	int image_width = Util.getBitmapWidth(path);
            	int screen_width = Util.getDisplayWidth();
            	int screen_height = Util.getDisplayHeight();
            	Util.log("image_width:" + image_width);
            	Util.log("screen_width:" + screen_width);
            	float scale = Util.getScale(screen_width, image_width);
            	Util.log("scale:" + scale);
            	
            	// Only a pick started with App.EasyImageFrom set to "background" changes anything;
            	// any other pick is just logged.
            	if (App.EasyImageFrom.equals("background")) {
            		Bitmap bitmap = Util.decodeSampledBitmap(path, screen_width, screen_height);
            		App.saveBackgroundImage(bitmap);
            		
            		App.ChatFragment.setBackgroundColor();
            		
            		Util.showToast("已替換對話區背景圖片");
            	}
            }

            @Override public void onCanceled(EasyImage.ImageSource source, int type) {
            	Util.log("onCanceled");
            }
        });
	}
}
