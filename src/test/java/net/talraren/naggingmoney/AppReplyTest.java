/*
 * Checks how ChatFragment.getReply picks the chat's answer from the role and reply data, and how
 * the budget counters in config_user are created and restarted. The role comes from the "role" app
 * setting and the record type from chat.PI_TYPE, so each block sets both before asking. Replies
 * drawn at random are checked against every allowed text.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eclipse.DB;
import eclipse.Util;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat's reply choice on the role, reply and budget data App keeps. */
@RunWith(RobolectricTestRunner.class)
public class AppReplyTest extends AppTestBase {

    @Test
    public void aReplyIsChosenByRoleRangeAndKeyword() {
        // The role rows must exist before the nickname update can reach role 3.
        App.initConfigRole();
        ChatFragment chat = new ChatFragment();
        chat.PI_TYPE = 1;

        Util.setAppConfigString("role", "3");
        DB.exec("UPDATE config_role SET nickname='小明' WHERE user_id=? AND kind=3", new Object[]{App.UserId});
        assertEquals("女朋友", App.getConfigRoleName(App.getConfigRole()));
        // a keyword reply of any role comes first
        assertEquals("小明又喝咖啡，一杯60元耶！", chat.getReply("", "咖啡", "60"));
        // then one whose range holds the amount, of this role only
        assertEquals("5000元！小明買機票都不買禮物給我！", chat.getReply("", "機票", "5000"));
        // else a plain one of this role or of any role
        String plain = chat.getReply("", "機票", "50");
        assertTrue(plain, Arrays.asList("機票花了50元，小明要省著點用啊！", "機票花50元，小明下次也買給我嘛！").contains(plain));

        // PI_TYPE 3 with role 1 gives income replies with that role's form of address.
        chat.PI_TYPE = 3;
        Util.setAppConfigString("role", "1");
        String income = chat.getReply("", "股利", "800");
        assertTrue(income, Arrays.asList("親愛的真棒，賺了800元！", "收入800元，親愛的記得存起來喔！").contains(income));
        assertEquals("1", App.getReplyPhotoRole(App.getRoleReplyPhoto("1")));
    }

    @Test
    public void budgetCountersRestartWhenTheirPeriodDoes() {
        // A second init adds no duplicates: still 6 rows for user 5.
        App.initConfigUser();
        App.initConfigUser();
        assertEquals("6", DB.getOne("SELECT COUNT(*) FROM config_user WHERE user_id=5"));
        App.resetBudget("check");
        DB.exec("UPDATE config_user SET set_2=2 WHERE user_id=5");

        // Within the same period the check leaves every counter at 2.
        App.resetBudget("check");
        assertEquals("6", DB.getOne("SELECT COUNT(*) FROM config_user WHERE user_id=5 AND set_2=2"));

        // Moving the reset day back to 2000 restarts the day counter at 0 while the month counter
        // keeps 2.
        Util.setAppConfigString("budget_reset_day", "2000-01-01");
        App.resetBudget("check");
        assertEquals("0", DB.getOne("SELECT set_2 FROM config_user WHERE user_id=5 AND key_1='day' AND type='budget'"));
        assertEquals("2", DB.getOne("SELECT set_2 FROM config_user WHERE user_id=5 AND key_1='month' AND type='budget'"));
    }
}
