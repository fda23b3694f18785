/*
 * Validates an installment entry held in Row and fills in its derived fields. checkData stops at
 * the first failing check, in the order name, account, amount, installment count, first payment
 * date. On a failure it shows one alert and returns false. Only when all checks pass does it set
 * the monthly type, the payment day and a default run_at, and return true.
 */
package net.talraren.naggingmoney;

import eclipse.Util;

public class SplitEditFragment extends MultiValueEditorDialogFragment {

	@Override
	boolean checkData() {
		// 檢查必填資料
		boolean result = false;

		String name = (String) Row.get("name");
		String src = (String) Row.get("src");
		String money = (String) Row.get("money");
		String split = (String) Row.get("split");
		String first_pay = (String) Row.get("first_pay");
		String day;

		src = src.trim();

		// 自動判斷分期狀態性質
		if (name.isEmpty()) {
			Util.showAlert("請輸入名稱");
		} else if (src.isEmpty()) {
			Util.showAlert("請選擇一個帳戶");
		} else if (money.isEmpty() || Util.parseInt(money, 0) == 0) {
			Util.showAlert("總金額不可為空白或0");
		} else if (split.isEmpty() || Util.parseInt(split, 0) == 0) {
			Util.showAlert("分期期數不可為空白或0");
		} else if (first_pay.isEmpty()) {
			Util.showAlert("第一期扣款日不可為空白");
		} else {
			String type = "每月";
			day = String.valueOf(Util.getDay(first_pay));
			Row.put("type", type);
			Row.put("day", day);
			String run_at = (String) Row.get("run_at");
			// An existing run_at is kept; only a null or empty one is derived from first_pay.
			if (run_at == null || run_at.isEmpty()) {
				run_at = Util.subDate(first_pay, 2);
				Row.put("run_at", Util.getDateFormat(run_at, Util.FORMAT_DATETIME));
			}
			result = true;
		}
		return result;

	}
}
