/*
 * Checks editing records from the chat and from its calendar. A chat row's swipe menu opens the
 * editor, which refuses an empty amount and saves item and amount changes. A long-pressed calendar
 * day lists its records, and editing one there updates that record, the day's list and the account
 * balance but leaves the chat row edited before unchanged. A tapped day opens the editor to add a
 * record on that day.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.roomorama.caldroid.CaldroidFragment;

import eclipse.DB;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// a screen tall enough for the whole chat
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ChatEditFragmentTest extends ChatScreenTestBase {

    /**
     * Looks up a post_list row by its content text; each content here is unique, so the row found
     * is the one meant.
     */
    private static Hashtable stored(String content) {
        return DB.getRecord("post_list", "content", content);
    }

    @Test
    public void editsAChatRowAndAnotherDaysRecordWithoutTouchingTheStaleChatRowAndAddsOnACalendarDay() {
        send("早餐", "60");
        send("午餐", "120");
        SwipeMenuListView messages = (SwipeMenuListView) chat.getView().findViewById(R.id.messagesContainer);

        // the chat's own edit
        int breakfast = 0;
        while (!"早餐".equals(((Hashtable) messages.getAdapter().getItem(breakfast)).get("content"))) breakfast++;
        // 早餐's row is found by its content rather than assumed to sit at a fixed position.
        swipeMenu(messages, breakfast, "編輯");
        ChatEditFragment editor = shown(chat, ChatEditFragment.class);
        assertEquals("60", editor.edtMoney.getText().toString());
        editor.edtMoney.setText("");
        ok(editor);
        assertEquals("請輸入金額", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.getDialog().isShowing());
        editor.edtItem.setText("早餐加蛋");
        editor.edtMoney.setText("65");
        ok(editor);
        assertFalse(editor.isAdded());
        assertEquals("65", stored("早餐加蛋").get("money"));
        // App.ChatPosition holds the edited row's list position as a string.
        assertEquals(String.valueOf(breakfast), App.ChatPosition);

        // the calendar: a long press lists the day, whose list opens the editor on 午餐
        input(R.id.btnCalendar).performClick();
        idle();
        CaldroidFragment calendar = shown(chat, CaldroidFragment.class);
        // The listener is called directly for today, with no view, in place of a real long press.
        calendar.getCaldroidListener().onLongClickDate(new Date(), null);
        idle();
        RecordDialogFragment day = shown(chat, RecordDialogFragment.class);
        ListView records = (ListView) day.getDialog().findViewById(R.id.listView);
        // Row 1 of the day's list is 午餐, as the editor then shows.
        records.performItemClick(null, 1, 0);
        idle();
        editor = shown(day, ChatEditFragment.class);
        assertEquals("午餐", editor.edtItem.getText().toString());
        editor.edtMoney.setText("130");
        ok(editor);
        assertEquals("130", stored("午餐").get("money"));
        assertEquals("65", stored("早餐加蛋").get("money"));
        // The day dialog's own list now holds the edited record, still at row 1.
        assertEquals("午餐", ((Hashtable) day.Items.get(1)).get("content"));
        // Both expenses are taken from 現金: 65 + 130 = 195.
        assertEquals("-195", DB.getOne("SELECT balance FROM account WHERE user_id=? AND name='現金'", App.UserId));

        // a tap on a day adds a record on it
        calendar.getCaldroidListener().onSelectDate(new Date(), null);
        idle();
        editor = shown(chat, ChatEditFragment.class);
        editor.edtItem.setText("晚餐");
        editor.edtMoney.setText("200");
        ok(editor);
        Hashtable dinner = stored("晚餐");
        assertEquals("200", dinner.get("money"));
        // A record added on a calendar day is timed at noon and taken from 現金.
        assertTrue(((String) dinner.get("date")).endsWith(" 12:00:00"));
        assertEquals("現金", dinner.get("pi"));
    }
}
