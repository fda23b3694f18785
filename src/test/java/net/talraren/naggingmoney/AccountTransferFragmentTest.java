/*
 * Drives the account transfer screen through the UI, from the drawer menu to the transfer form,
 * then reopens the same transfer from the history tab to edit it. Balances are read from the
 * account table, so each assertion checks what the form wrote rather than what the screen shows.
 * The steps depend on order: the expected numbers after the edit build on the first transfer.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TabLayout;

import eclipse.DB;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTransferFragmentTest extends ChatScreenTestBase {

    /**
     * Returns the current user's balance for one named account as text, so assertions compare
     * strings such as "-515".
     */
    private static String balance(String account) {
        return DB.getOne("SELECT balance FROM account WHERE user_id=? AND name=?", App.UserId, account);
    }

    @Test
    public void aTransferMovesTheAmountAndTheFeeOnlyBetweenTwoAccountsAndAnEditReplacesIt() {
        // idle() follows each click so the resulting fragment is in place before the next step
        // reads it.
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu1, 0);
        idle();
        AccountListFragment accounts = App.AccountListFragment;
        accounts.btnTransfer.performClick();
        idle();
        AccountTransferFragment transfer = shown(accounts, AccountTransferFragment.class);
        // The spinners list cash at index 0, bank at 1 and credit card at 2; the setSelection
        // calls below rely on this order.
        assertEquals("現金", transfer.spSrc.getSelectedItem());
        assertEquals("銀行", transfer.spDest.getSelectedItem());

        // Index 0 equals the source, so saving is refused with the same-account toast; next, an
        // empty amount is refused.
        transfer.spDest.setSelection(0);
        transfer.edtMoney.setText("500");
        ok(transfer);
        assertEquals("轉出與轉入帳戶不能相同", ShadowToast.getTextOfLatestToast());
        transfer.spDest.setSelection(1);
        transfer.edtMoney.setText("");
        ok(transfer);
        assertEquals("請輸入金額", ShadowToast.getTextOfLatestToast());
        // Neither refusal wrote anything: cash is still 0.
        assertEquals("0", balance("現金"));

        transfer.edtMoney.setText("500");
        transfer.edtFee.setText("15");
        transfer.edtItem.setText("存款");
        ok(transfer);
        // A successful save closes the form; cash pays the amount plus the fee, 500 + 15 = 515,
        // while the bank receives only 500.
        assertFalse(transfer.isAdded());
        assertEquals("-515", balance("現金"));
        assertEquals("500", balance("銀行"));
        // The account list's cached rows were refreshed as well; row 1 is the bank.
        assertEquals("500", ((Hashtable) accounts.Rows.get(1)).get("balance"));

        // edited from the transfer history: 300 from the bank to the credit card instead
        AccountFragment tabs = (AccountFragment) accounts.getParentFragment();
        ((TabLayout) tabs.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        AccountHistoryFragment history = (AccountHistoryFragment) tabs.Fragments.get(1);
        swipeMenu(history.listView, 0, "編輯");
        transfer = shown(history, AccountTransferFragment.class);
        assertEquals("存款", transfer.edtItem.getText().toString());
        transfer.spSrc.setSelection(1);
        transfer.spDest.setSelection(2);
        transfer.edtMoney.setText("300");
        ok(transfer);
        // Worked through: cash gets the 500 back but keeps the 15 fee (-515 + 500 = -15), the bank
        // loses its 500 and pays 300 (500 - 800 = -300), and the card receives 300.
        assertEquals("-15", balance("現金"));
        assertEquals("-300", balance("銀行"));
        assertEquals("300", balance("信用卡"));
        // Still one history row, so the edit replaced the transfer instead of adding one.
        assertEquals(1, history.Rows.size());
    }
}
