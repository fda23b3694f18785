/*
 * Flips the settings page's preferences directly through the PreferenceFragment API. It then
 * checks what each change does to other preferences, the database, started activities, alarms,
 * dialogs and toasts. check sets one CheckBoxPreference and lets queued work run, which is how
 * each change reaches the page. The second test also leaves the page with open(0) and reopens it,
 * because the fallbacks and limits it checks only show after leaving.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import eclipse.DB;
import eclipse.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings page (drawer item 5): what each preference does, and what leaving the page does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DrawerPageTestBase {
    private SettingFragment page;

    /**
     * key must name a CheckBoxPreference on the open page; for a missing key findPreference gives
     * null and the call on it throws.
     */
    private void check(String key, boolean on) {
        ((CheckBoxPreference) page.findPreference(key)).setChecked(on);
        idle();
    }

    @Test
    public void currencyPreferencesRecomputeTheAmountsInTheDefaultCurrency() {
        String id = record("1", "現金", "午餐", "120");
        page = (SettingFragment) open(5);
        // default_currency is absent until use_currency is on, and it is removed again when
        // use_currency goes off.
        assertNull(page.findPreference("default_currency"));

        check("use_currency", true);
        assertEquals("|啟用貨幣單位後，請至帳戶管理頁面變更各帳戶的貨幣單位（預設貨幣單位僅作為統計結算之用）", dialogText());
        ListPreference currency = (ListPreference) page.findPreference("default_currency");
        assertEquals("TWD 新台幣", currency.getEntries()[0].toString());
        int common = currency.getEntries().length;
        check("common_currency", false);
        // Turning common_currency off must make the list longer than the common set counted just
        // above.
        assertTrue(currency.getEntries().length > common);
        currency.setValue("USD");
        idle();
        // Making USD the default recomputes money2 of the 120 record, which must become 4.
        assertEquals("4", DB.getOne("SELECT money2 FROM post_list WHERE id=" + id));

        check("use_currency", false);
        assertNull(page.findPreference("default_currency"));
        // The detached preference is changed after use_currency went off. The page warns not to
        // change it, and money2 stays 4, so no recomputation runs.
        currency.setValue("TWD");
        idle();
        assertEquals("|若無啟用貨幣單位，請勿更動此項設定，避免統計顯示錯誤", dialogText());
        assertEquals("4", DB.getOne("SELECT money2 FROM post_list WHERE id=" + id));
    }

    @Test
    public void theOtherPreferencesAndLeavingThePage() {
        page = (SettingFragment) open(5);
        System.gc();  // the page must still hear the changes
        check("force_calculator", true);
        // With force_calculator on, tapping the chat page's money field must open the calculator
        // dialog.
        input(R.id.edtMoney).performClick();
        idle();
        assertNotNull(shown(chat, CalculatorDialogFragment.class));

        check("enable_pinlock", true);
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        // Enabling the PIN lock starts LockActivity with type 0 and turns on LockManager's app
        // lock; turning it off turns the lock off.
        assertEquals(0, lock.getIntExtra("type", -1));
        assertTrue(LockManager.getInstance().isAppLockEnabled());
        check("enable_pinlock", false);
        assertFalse(LockManager.getInstance().isAppLockEnabled());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        check("notify", true);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        check("notify", false);
        // notify schedules an alarm, and clearing it leaves no scheduled alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        check("reply_voice", true);
        assertEquals("|語音功能必須連接網路，未付費可試用5次", dialogText());
        ((ListPreference) page.findPreference("role")).setValue("5");
        idle();
        // Role 5 is a paid role: choosing it only shows a toast here, and the fall back to role 1
        // is checked after leaving.
        assertEquals("老公為付費角色，需至付費功能頁面購買", ShadowToast.getTextOfLatestToast());
        check("auto_backup_wifi", true);
        ((EditTextPreference) page.findPreference("month_first")).setText("40");
        // Written straight into the config rather than through a preference, yet leaving still
        // turns 9 into 0.
        Util.setAppConfigString("week_first", "9");
        ((ListPreference) page.findPreference("history_days")).setValue("60");

        // leaving the page: the unpaid role falls back, no cloud backup without an account, days clamped
        open(0);
        // auto_backup_wifi needs an account, so leaving shows this message and turns it back off.
        assertEquals("|請申請一個帳號，無帳號登入無法使用雲端備份功能", dialogText());
        assertFalse(Util.getAppConfigBoolean("auto_backup_wifi", false));
        assertEquals("1", Util.getAppConfigString("role"));
        // month_first 40 becomes 31 here, and 0 becomes 1 after the second leave.
        assertEquals("31", Util.getAppConfigString("month_first"));
        assertEquals("0", Util.getAppConfigString("week_first"));
        assertEquals(60, App.HistoryDays);
        ((ListPreference) page.findPreference("role")).setValue("6");
        open(5);
        ((EditTextPreference) page.findPreference("month_first")).setText("0");
        open(0);
        assertEquals("老婆為付費角色，需至付費功能頁面購買", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Util.getAppConfigString("month_first"));
    }
}
