/*
 * Checks App's text lookups on the seed keyword, item, category and currency rows, and the
 * conversion that records and transfers apply when an account uses another currency. A keyword
 * match is tried before an item match, and empty text or an empty keyword gives "" instead of a
 * match.
 */
package net.talraren.naggingmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eclipse.DB;
import eclipse.Util;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keywords and item types, and currencies, on the bundled seed rows. */
@RunWith(RobolectricTestRunner.class)
public class AppLookupTest extends AppTestBase {

    @Test
    public void typingPicksTheCategoryFromKeywordsThenItems() {
        // The keyword 早餐 is found inside longer text, giving type 1 and the keyword itself.
        assertEquals("1", App.getMatchKeywordType("今天的早餐"));
        assertEquals("早餐", App.getMatchKeywordName("今天的早餐"));
        // the longer keyword wins: 計程車 (transport) over nothing shorter inside it
        assertEquals("2", App.getMatchKeywordType("搭計程車"));
        // 便當 has no keyword, so it falls to the item lookup: item type 1, and it is also found
        // inside 雞腿便當.
        assertEquals("", App.getMatchKeywordType("便當"));
        assertEquals("1", App.getItemType("便當"));
        assertEquals("便當", App.getMatchItemName("雞腿便當"));
        assertEquals("餐飲", App.getItemTypeName(1));
        assertEquals(9, App.getCategoryType("其他"));

        // an empty keyword matches nothing, and nothing matches empty text
        DB.exec("INSERT INTO keyword (name, item_type) VALUES ('', '4')");
        assertEquals("", App.getMatchKeywordType("沒有關鍵字"));
        assertEquals("", App.getMatchKeywordName(""));
        assertEquals("", App.getKeywordItemType(""));
    }

    @Test
    public void aSecondCurrencyConvertsIntoTheDefaultOne() {
        // With the bank in USD, a 10 expense is stored in USD while money2 holds 300 in the
        // default TWD, so the seed rate is 30 per USD and the summary adds 300.
        DB.exec("UPDATE account SET currency='USD' WHERE user_id=? AND name='銀行'", new Object[]{App.UserId});
        String id = App.insertPostList(record("1", "銀行", "書", "10", Util.getNow()));
        Hashtable row = post(id);
        assertEquals("USD", row.get("currency"));
        assertEquals("300", row.get("money2"));
        assertEquals("-10", balance("銀行"));
        assertEquals(300f, App.getSummaryMoney(1, 2), 0);

        // a transfer lands in the other account's currency
        assertTrue(App.transferMoney("", "銀行", "現金", "換匯", "2", "0", false));
        assertEquals("60", balance("現金"));

        // After the default becomes USD, a null code falls back to it.
        Util.setAppConfigString("default_currency", "USD");
        assertEquals("新台幣", App.getCurrencyString("TWD"));
        assertEquals("JPY", App.getCurrencyName(App.getCurrencyString("JPY")));
        assertEquals(App.getCurrencyString("USD"), App.getCurrencyString(null));
        assertTrue(App.getCurrencyList("tw").contains("日圓"));
    }

    @Test
    public void aCurrencyWithoutARateLeavesTheAmountAsItIs() {
        // A rate of 0 leaves the amount unchanged, as do empty or null codes; 150 TWD at 30 per
        // USD gives 5.
        DB.exec("INSERT INTO currency (name, tw, common, currency) VALUES ('XXX', '無匯率', 0, 0)");
        assertEquals(50f, App.convertCurrency(50, "XXX", "TWD"), 0);
        assertEquals(50f, App.convertCurrency(50, "", null), 0);
        assertEquals(5f, App.convertCurrency(150, "TWD", "USD"), 0.001);
    }
}
