/*
 * A keypad dialog for building an arithmetic expression as text in expr, redrawn on tvDisplay
 * after every key. press edits expr for clear, backspace, "=", operators and digits, and both "="
 * and OK go through result(). result() drops a trailing operator, evaluates with eval and rounds
 * the value to two places. eval splits the text into terms at + and -, then each term at × and ÷,
 * which gives × and ÷ the higher precedence. onCreateDialog must run before press, because it
 * creates tvDisplay.
 */
package net.talraren.naggingmoney;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eclipse.Util;
import eclipse.v4.BaseDialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calculator for an amount. It starts from INIT_NUMNER, takes digits and + - × ÷ (× and ÷ before
 * + and -), and OK hands the result, rounded to cents, to FROM: ChatFragment.setMoney or
 * AccountEditFragment.setBalance.
 */
public class CalculatorDialogFragment extends BaseDialogFragment {

	/**
	 * If this is neither of the two handled types, OK only closes the dialog.
	 */
	public Object FROM = null;
	/**
	 * Read once in onCreateDialog, where commas are removed so "1,200" starts as "1200"; it must
	 * be set before the dialog is created.
	 */
	public String INIT_NUMNER = "";

	/**
	 * Each row's buttons share its width equally, so the two buttons on the top row are wider than
	 * the rest.
	 */
	private static final String[][] KEYS = {
			{"C", "←"},
			{"7", "8", "9", "÷"},
			{"4", "5", "6", "×"},
			{"1", "2", "3", "-"},
			{"0", ".", "=", "+"}};
	private static final String OPERATORS = "+-×÷";

	TextView tvDisplay;
	/**
	 * An empty string means zero: the display shows "0" and eval returns 0.
	 */
	String expr = "";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (INIT_NUMNER != null) {
			expr = INIT_NUMNER.replace(",", "").trim();
		}

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		tvDisplay = new TextView(getActivity());
		tvDisplay.setTextSize(28);
		tvDisplay.setGravity(Gravity.END);
		tvDisplay.setPadding(Util.dp2px(16), Util.dp2px(8), Util.dp2px(16), Util.dp2px(8));
		layout.addView(tvDisplay);

		for (String[] row : KEYS) {
			LinearLayout line = new LinearLayout(getActivity());
			for (final String key : row) {
				Button button = new Button(getActivity());
				button.setText(key);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						press(key);
					}
				});
				// A width of 0 with weight 1 splits the row evenly among its buttons.
				line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			layout.addView(line);
		}
		show();

		return App.okDialog(getActivity(), null, layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String result = result();
				if (result == null) {
					return;
				}
				if (FROM instanceof ChatFragment) {
					((ChatFragment) FROM).setMoney(result);
				} else if (FROM instanceof AccountEditFragment) {
					((AccountEditFragment) FROM).setBalance(result);
				}
				dismiss();
			}
		});
	}

	private void show() {
		tvDisplay.setText(expr.isEmpty() ? "0" : expr);
	}

	private boolean endsWithOperator() {
		return !expr.isEmpty() && OPERATORS.indexOf(expr.charAt(expr.length() - 1)) != -1;
	}

	void press(String key) {
		if (key.equals("C")) {
			expr = "";
		} else if (key.equals("←")) {
			if (!expr.isEmpty()) expr = expr.substring(0, expr.length() - 1);
		} else if (key.equals("=")) {
			String result = result();
			if (result != null) expr = result;
		} else if (OPERATORS.contains(key)) {
			// An operator replaces a trailing one, so "5+" followed by "×" becomes "5×" and not
			// "5+×".
			if (endsWithOperator()) {
				expr = expr.substring(0, expr.length() - 1);
			}
			// An operator typed first is applied to 0, so "-" on an empty expression gives "0-".
			expr = (expr.isEmpty() ? "0" : expr) + key;
		} else {
			// Digits and "." are appended without checks; "1..2" is only rejected later, when
			// BigDecimal parses it.
			expr += key;
		}
		show();
	}

	/** The value of the expression, rounded to cents without trailing zeros; null (and a toast) if it has none. */
	private String result() {
		try {
			// "5+" is evaluated as "5".
			String e = endsWithOperator() ? expr.substring(0, expr.length() - 1) : expr;
			// HALF_UP turns 2.345 into 2.35, and stripTrailingZeros then turns 2.50 into 2.5.
			BigDecimal value = eval(e).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
			// toPlainString keeps 100 from printing as 1E+2, and any zero comes out as "0"
			// whatever its scale.
			return value.signum() == 0 ? "0" : value.toPlainString();
		} catch (ArithmeticException e) {
			// Raised by divide in eval when a divisor is zero.
			Util.showToast("不能除以0");
		} catch (NumberFormatException e) {
			// Raised by the BigDecimal constructor on a malformed number, such as "1..2".
			Util.showToast("算式錯誤");
		}
		return null;
	}

	static BigDecimal eval(String expr) {
		BigDecimal total = BigDecimal.ZERO;
		// "5-3" is summed as 5 and -3
		for (String add : expr.replace("-", "+-").split("\\+")) {
			// A leading minus leaves an empty piece: "-5" becomes "+-5", which splits into "" and
			// "-5".
			if (add.isEmpty()) continue;
			boolean negative = add.startsWith("-");
			// The lookahead keeps each operator at the front of its factor: "2×3÷4" splits into
			// "2", "×3" and "÷4".
			String[] factors = (negative ? add.substring(1) : add).split("(?=[×÷])");
			BigDecimal term = new BigDecimal(factors[0]);
			for (int i = 1; i < factors.length; i++) {
				BigDecimal factor = new BigDecimal(factors[i].substring(1));
				if (factors[i].charAt(0) == '×') {
					term = term.multiply(factor);
				} else {
					// Division keeps 10 places: 1÷3 gives 0.3333333333, which result() then rounds
					// to 0.33.
					term = term.divide(factor, 10, RoundingMode.HALF_UP);
				}
			}
			// The term is built from its absolute value and takes its sign here; in "5-3" the
			// terms 5 and -3 give a total of 2.
			total = negative ? total.subtract(term) : total.add(term);
		}
		return total;
	}
}
