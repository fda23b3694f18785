/*
 * Checks the chat's calculator dialog. It opens with the chat's amount and works out × before +.
 * An OK on a division by zero is refused, leaving the dialog open and the amount unchanged. A
 * valid result is written back into the chat's amount field and closes the dialog.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorDialogFragmentTest extends ChatScreenTestBase {

    /**
     * Keys are button labels separated by spaces; each label is found by its text in the dialog's
     * window and clicked.
     */
    private void press(CalculatorDialogFragment calc, String keys) {
        View root = calc.getDialog().getWindow().getDecorView();
        for (String key : keys.split(" ")) {
            withText(root, key).performClick();
        }
    }

    @Test
    public void theChatAmountIsWorkedOutTimesFirstAndADivisionByZeroIsRefused() {
        EditText money = (EditText) input(R.id.edtMoney);
        money.setText("12");
        input(R.id.btnCalculator).performClick();
        idle();
        CalculatorDialogFragment calc = shown(chat, CalculatorDialogFragment.class);
        assertEquals("12", calc.tvDisplay.getText().toString());

        // 12 + 3 × 4 gives 24 rather than 60, so × is applied before +.
        press(calc, "+ 3 × 4 =");
        assertEquals("24", calc.tvDisplay.getText().toString());

        press(calc, "÷ 0");
        ok(calc);
        assertEquals("不能除以0", ShadowToast.getTextOfLatestToast());
        assertTrue(calc.getDialog().isShowing());
        assertEquals("12", money.getText().toString());

        // The display still starts from 24, so this is 24 ÷ 5 - 1.3 = 4.8 - 1.3 = 3.5.
        press(calc, "← 5 - 1 . 3");
        ok(calc);
        assertFalse(calc.isAdded());
        assertEquals("3.5", money.getText().toString());
    }
}
