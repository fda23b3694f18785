/*
 * Checks a schedule record in Row before the parent editor saves it. A name is needed, src or dest
 * must be set, they must differ, and money must not be empty or parse as zero. On success run_at
 * gets Util.subDate(Util.getNow(), 1) and it returns true; otherwise it alerts on the first failed
 * check.
 */
package net.talraren.naggingmoney;

import eclipse.Util;

public class ScheduleEditFragment extends MultiValueEditorDialogFragment {
    @Override
    boolean checkData() {
        boolean ret = false;
        String id = (String) Row.get("name");
        String kind = (String) Row.get("type");
        String day = (String) Row.get("day");
        String month = (String) Row.get("month");
        String src = (String) Row.get("src");
        String dest = (String) Row.get("dest");
        String money = (String) Row.get("money");
        String fee = (String) Row.get("fee");

        // src and dest must be present in Row, and trimming means an account made only of spaces
        // counts as unset.
        src = src.trim();
        dest = dest.trim();

        if (id.isEmpty()) {
            Util.showAlert("請輸入名稱");
        } else {
            Util.parseInt(day, 0);
            if (src.isEmpty() && dest.isEmpty()) {
                Util.showAlert("請至少選擇一個轉出或轉入帳戶\n只有轉出代表支出，只有轉入代表收入\n兩個皆有選擇代表轉帳");
            } else if (src.equals(dest)) {
                Util.showAlert("轉出帳戶與轉入帳戶不可為相同帳戶");
            } else if (money.isEmpty() || Util.parseInt(money, 0) == 0) {
                Util.showAlert("金額不可為空白或0");
            } else {
                Row.put("run_at", Util.getDateFormat(Util.subDate(Util.getNow(), 1), Util.FORMAT_DATETIME));

                ret = true;
            }
        }

        return ret;
    }
}
