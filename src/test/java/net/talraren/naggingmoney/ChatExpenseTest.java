/*
 * Runs the real MainActivity from sign-in. The no-account choice is confirmed, which signs in user
 * 0. An expense typed into the chat's expense page is then stored with the category its keyword
 * picked and the 現金 account. The test checks the account balance, today's summary and the reply
 * row that follows.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import eclipse.DB;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A user signs in without an account and types an expense into the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatExpenseTest {

    @Test
    public void anExpenseTypedInTheChatIsFiledSortedAndSummed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start-up work posted to the main looper finish before the login view is used.
        ShadowLooper.idleMainLooper();
        activity.LoginFragment_2.getView().findViewById(R.id.btnNoAccount).performClick();
        // Confirms the dialog that the no-account button raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, App.UserId);

        ChatFragment chat = App.ChatFragment;
        EditText item = chat.view_expense.findViewById(R.id.edtItem);
        item.setText("早餐");
        // the keyword picks the category while typing
        assertEquals(1, ((Spinner) chat.view_expense.findViewById(R.id.spItemType)).getSelectedItemPosition());
        ((EditText) chat.view_expense.findViewById(R.id.edtMoney)).setText("100");
        chat.view_expense.findViewById(R.id.chatSendButton).performClick();
        // Runs the looper three seconds ahead so the work after sending, the reply among it, has
        // run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Type 1 marks the expense; item_type 1 is the category the spinner showed while typing.
        Hashtable row = DB.getRecord("SELECT * FROM post_list WHERE user_id=0 AND type=1");
        assertNotNull(row);
        assertEquals("早餐", row.get("name"));
        assertEquals("1", row.get("item_type"));
        assertEquals("現金", row.get("src"));
        assertEquals("100", row.get("money2"));
        // The balance starts at 0, so the 100 expense leaves -100.
        assertEquals("-100", DB.getOne("SELECT balance FROM account WHERE user_id=0 AND name='現金'"));
        assertEquals("今日支出 100", App.SummaryExpense.getText().toString());
        // and a reply follows it
        assertEquals("1", DB.getOne("SELECT COUNT(*) FROM post_list WHERE user_id=0 AND type=2"));
    }
}
