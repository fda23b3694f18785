/*
 * Settings screen that fills the default-currency list from the currency table and reacts to
 * preference changes. onCreate fills the list, refreshes it on every click, and calls setOnChange,
 * which builds one spChanged listener and registers it with the screen's SharedPreferences. That
 * listener routes each changed key to its own action. onResume and the listener keep
 * default_currency out of the currency category while currencies are off. When the page is hidden,
 * onHiddenChanged pushes the settings to App and ChatFragment and corrects some stored values.
 */
package net.talraren.naggingmoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import eclipse.DB;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class SettingFragment extends eclipse.v4.SettingFragment {
    
    /**
     * listPreference and default_currency are both looked up by the key "default_currency", so
     * they refer to the same preference. default_currency is kept so it can be removed from and
     * re-added to the "currency" category.
     */
    ListPreference listPreference;
    Preference default_currency;
    // kept here, since the preferences hold their listeners only weakly
    SharedPreferences.OnSharedPreferenceChangeListener spChanged;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        listPreference = (ListPreference) this.findPreference("default_currency");
        if(listPreference != null) {
            setListPreferenceData(listPreference);

            // Reloads the entries on each click so changes in the currency table show. Returning
            // false leaves the normal click handling to open the list.
            listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setListPreferenceData(listPreference);
                    return false;
                }
            });
        }
        
        setOnChange();
        
        default_currency = this.findPreference("default_currency");
    }

    public void setOnChange() {
        // The listener object is created once, so later calls register that same object again.
        if(spChanged == null) spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Util.log("onSharedPreferenceChanged:" + key);
                // common_currency switches which currency rows fill the list.
                if(key.equals("common_currency")) {
                    setListPreferenceData(listPreference);
                } else if(key.equals("default_currency")) {
                    // Changing the default currency recalculates money2 only while currencies are
                    // enabled; otherwise it only shows an alert, and the new value is still
                    // stored.
                    if(Util.getAppConfigBoolean("use_currency")) {
                        App.updatePostListMoney2(false);
                    } else {
                        Util.showAlert("若無啟用貨幣單位，請勿更動此項設定，避免統計顯示錯誤");
                    }
                } else if(key.equals("force_calculator")) {
                    App.ChatFragment.setInputBoxAction(null);
                } else if(key.equals("enable_pinlock")) {
                    // Turning the pin lock on enables it and starts LockActivity with type 0 under
                    // request code 101; turning it off only disables it.
                    if(Util.getAppConfigBoolean("enable_pinlock")) {
                        App.enableLock();
                        Intent intent = new Intent(getActivity(), LockActivity.class);
                        intent.putExtra("type", 0);
                        startActivityForResult(intent, 101);
                    } else {
                        App.disableLock();
                    }
                } else if(key.equals("use_currency")) {
                    // use_currency shows or hides the default-currency entry inside the "currency"
                    // category.
                    if(Util.getAppConfigBoolean("use_currency")) {
                        Util.showAlert("啟用貨幣單位後，請至帳戶管理頁面變更各帳戶的貨幣單位（預設貨幣單位僅作為統計結算之用）");
                        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("currency");
                        preferenceCategory.addPreference(default_currency);
                    } else {
                        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("currency");
                        preferenceCategory.removePreference(default_currency);
                    }
                } else if(key.equals("notify")) {
                    App.updateAlerm(App.MainActivity);
                } else if(key.equals("role")) {
                    int role = Util.getAppConfigInt("role");
                    // Roles 5 and 6 each need a purchase. Here the user only gets a toast;
                    // onHiddenChanged later resets an unpurchased role to 1.
                    if(role == 5) {
                        if(!Util.isPurchased("net.talraren.naggingmoney.role5"))
                            Util.showToastLong("老公為付費角色，需至付費功能頁面購買");
                    } 
                    if(role == 6) {
                        if(!Util.isPurchased("net.talraren.naggingmoney.role6"))
                            Util.showToastLong("老婆為付費角色，需至付費功能頁面購買");
                    }
                } else if(key.equals("reply_voice")) {
                    if(Util.getAppConfigBoolean("reply_voice")) {
                        Util.showAlert("語音功能必須連接網路，未付費可試用5次");
                    }
                }
            }};
            
        // Registration is skipped while there is no preference screen; onHiddenChanged calls this
        // again each time the page is shown.
        if(getPreferenceScreen() != null) getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(spChanged);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Util.log("SettingFragment.onResume()");
        // Runs on every resume, hiding the default-currency entry whenever currencies are off.
        if(!Util.getAppConfigBoolean("use_currency")) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("currency");
            preferenceCategory.removePreference(default_currency);
        }
    }
    
    protected void setListPreferenceData(ListPreference lp) {
        if(lp != null) {
            ArrayList rows;
            String sql;
            // common_currency defaults to true, which lists only rows with common=1; otherwise
            // every currency with a non-empty tw is listed.
            if(Util.getAppConfigBoolean("common_currency", true)) {
                sql = "SELECT * FROM currency WHERE common=1";
            } else {
                sql = "SELECT * FROM currency WHERE tw <> '' AND tw IS NOT NULL";
            }
            rows = DB.getAll(sql);
            
            CharSequence[] entries = new String[rows.size()];
            CharSequence[] entryValues = new String[rows.size()];
            
            for(int i = 0; i < rows.size(); i++) {
                Hashtable ht = (Hashtable) rows.get(i);
                String name = (String) ht.get("name");
                String tw = (String) ht.get("tw");
                // The label shown is name and tw joined by a space, and the stored value is name
                // alone. A row named TWD with tw text X shows "TWD X" and stores "TWD".
                entries[i] = name + " " + tw;
                entryValues[i] = name;
            }
        
            lp.setEntries(entries);
            lp.setDefaultValue("TWD");
            lp.setEntryValues(entryValues);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Util.log("SettingFragment onHiddenChanged()");
        if(!hidden) {
            // now show page
            Util.setAppConfigString("user_id", String.valueOf(App.UserId));
            setOnChange();
        } else {
            Util.log(" App.updateAlerm()");
            // When the page is hidden, the new settings are applied: alarms, chat background, chat
            // history reload and a purchase check.
            App.updateAlerm(getActivity());
            App.ChatFragment.setBackgroundColor();
            App.ChatFragment.loadHistory();
            App.ChatFragment.checkPurchase();

            if(Util.getAppConfigBoolean("auto_login", false) 
                    && !Util.getAppConfigString("user", "").isEmpty()
                    && Util.getAppConfigString("password", "").isEmpty()) {
            }

            // Automatic backup needs a real account. For the "no_account" user, both backup
            // options are switched off after an alert.
            if(Util.getAppConfigBoolean("auto_backup_wifi", false) || Util.getAppConfigBoolean("auto_backup_3g", false)) {
                if(Util.getAppConfigString("user", "").equals("no_account")) {
                    Util.showAlert("請申請一個帳號，無帳號登入無法使用雲端備份功能");
                    Util.setAppConfigBoolean("auto_backup_wifi", false);
                    Util.setAppConfigBoolean("auto_backup_3g", false);
                }
            }
            
            // An unpurchased role 5 or 6 is reset to role 1, written as the string "1".
            int role = Util.getAppConfigInt("role");
            if(role == 5 && !Util.isPurchased("net.talraren.naggingmoney.role5")) {
                Util.showToastLong("老公為付費角色，需至付費功能頁面購買");
                Util.setAppConfigString("role", "1");
            } else if(role == 6 && !Util.isPurchased("net.talraren.naggingmoney.role6")) {
                Util.showToastLong("老婆為付費角色，需至付費功能頁面購買");
                Util.setAppConfigString("role", "1");
            }
            
            // A first weekday outside 0 to 6 is reset to 0 rather than clamped. The first day of
            // the month is clamped to 1 to 31, so 0 becomes 1 and 40 becomes 31.
            int week_first = Util.getAppConfigInt("week_first", 0);
            if(week_first < 0 || week_first > 6) Util.setAppConfigString("week_first", "0");
            
            int month_first = Util.getAppConfigInt("month_first", 1);
            if(month_first < 1) Util.setAppConfigString("month_first", "1");
            else if(month_first > 31) Util.setAppConfigString("month_first", "31");

            // Refreshes the summary and reloads HistoryDays, which defaults to 30 days.
            App.updateSummary();
            App.HistoryDays = Util.getAppConfigInt("history_days", 30);
        }
    }
}
