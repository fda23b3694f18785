/*
 * Runs the two product-list pages against Shop, a billing service bound for the store's billing
 * intent that sells one in-app product and reports it unpaid until a test sets paid. Each test
 * opens a host with the shop bound, adds a page naming the product, and waits for its list to
 * fill. It then reads row 0 and presses its buy button, which makes the shop record the requested
 * id. The first test then marks the product paid, reloads purchases and resumes the host to see
 * the row change, and the after-hook puts the shared processor back to unpaid.
 */
package eclipse;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;

import eclipse.v4.Billing2Fragment;
import eclipse.v4.BillingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product pages on a test store that sells one item; it reports the item bought only when a test says so. */
@RunWith(RobolectricTestRunner.class)
public class BillingPagesTest {
    /**
     * The one product id the shop knows; the pages request it and the shop reports it back.
     */
    private static final String REMOVE_AD = "net.talraren.naggingmoney.remove_ad";

    /** Also the store of the app's purchases page (net.talraren.naggingmoney.OtherPagesTest). */
    public static class Shop extends UtilBillingTest.EmptyStore {
        public boolean paid;
        public String buying;

        @Override
        public Bundle getSkuDetails(int v, String p, String type, Bundle skus) {
            // The super call supplies the rest of the reply; only the details list is set here.
            Bundle b = super.getSkuDetails(v, p, type, skus);
            ArrayList<String> details = new ArrayList<>();
            // A detail row is returned only for an in-app query that names the product; a
            // subscription query or any other id gets an empty list, leaving the page no row to
            // show.
            if (type.equals("inapp") && skus.getStringArrayList("ITEM_ID_LIST").contains(REMOVE_AD))
                details.add("{\"productId\":\"" + REMOVE_AD + "\",\"type\":\"inapp\",\"title\":\"Remove ads (NaggingMoney)\","
                        + "\"description\":\"No ad box\",\"price\":\"NT$30\",\"price_amount_micros\":30000000,\"price_currency_code\":\"TWD\"}");
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getPurchases(int v, String p, String type, String token) {
            Bundle b = super.getPurchases(v, p, type, token);
            // While unpaid the reply carries no owned items; once paid it lists the product, with
            // one entry at the same index in each of the item, data and signature lists.
            if (paid && type.equals("inapp")) {
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(REMOVE_AD)));
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\":\"" + REMOVE_AD + "\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"orderId\":\"1\"}")));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("")));
            }
            return b;
        }

        @Override
        public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) {
            // Recorded so a test can check which product the buy button asked for.
            buying = sku;
            Bundle b = super.getBuyIntent(v, p, sku, type, payload);
            // The buy reply must carry a pending intent for the processor to launch; an empty
            // intent is enough here, and the immutable flag is required for pending intents on
            // recent Android versions.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so paid starts false every time.
     */
    private final Shop shop = new Shop();
    /**
     * Kept only so the after-hook can reload purchases through the processor that a test created.
     */
    private BillingProcessor bp;

    /** Util keeps the processor for the next tests: leave it unpaid. */
    @After
    public void unpaid() {
        // Clearing paid first means the reload sees no owned items, so the processor's purchase
        // record drops the product.
        shop.paid = false;
        if (bp != null)
            bp.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Returns a started host whose application answers a bind to the billing service with this
     * test's Shop. It must run before a processor is created so that processor's bind reaches the
     * shop.
     */
    private ActivityController<AppCompatActivity> openShop() {
        ActivityController<AppCompatActivity> host = Host.start();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(host.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), shop);
        return host;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, running queued main-thread work
     * each round until the list has an adapter with rows. On timeout it returns quietly, and the
     * later row read fails instead.
     */
    private static void waitFor(ListView list) throws Exception {
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The row's title, price and whether its buy button shows; the button is pressed when asked. */
    private static String row(ListView list, boolean press) {
        ListAdapter adapter = list.getAdapter();
        // A fresh view for position 0 is built, so it reflects the page's current state rather
        // than a cached row.
        View row = adapter.getView(0, null, list);
        View buy = row.findViewById(R.id.btnPurchase);
        if (press)
            buy.performClick();
        return Host.texts(row) + (buy.getVisibility() == View.VISIBLE ? " buy" : "");
    }

    private static ListView add(AppCompatActivity host, Fragment page) throws Exception {
        // commitNow attaches the page synchronously, so its list view can be found on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ListView list = (ListView) host.findViewById(R.id.listView);
        waitFor(list);
        return list;
    }

    @Test
    public void billing2FragmentListsTheProductAndDropsTheBuyButtonOnceBought() throws Exception {
        ActivityController<AppCompatActivity> host = openShop();
        // The processor binds to the shop asynchronously; the loop below waits, with the same
        // five-second limit as waitFor, until Util reports it ready.
        bp = Util.createBillingProcessor(host.get(), "", "", null);
        for (int i = 0; i < 500 && !Util.isReadyToPurchase(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Billing2Fragment page = new Billing2Fragment(bp);
        page.PRODUCTS = new String[]{REMOVE_AD};
        ListView list = add(host.get(), page);
        // The expected title lacks the parenthesized suffix of the product's title; pressing the
        // button must ask the shop for a buy intent for the product.
        assertEquals("[Remove ads, NT$30, 購買] buy", row(list, true));
        assertEquals(REMOVE_AD, shop.buying);

        shop.paid = true;	// the store's purchase screen, then back to the app
        // The reload lets the processor see the product as owned, and pausing then resuming the
        // host lets the page redraw its row with the bought label and no buy button.
        bp.loadOwnedPurchasesFromGoogle();
        host.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("[Remove ads, 已購買]", row(list, false));
    }

    @Test
    public void billingFragmentListsTheProductsOfItsOwnProcessor() throws Exception {
        ActivityController<AppCompatActivity> host = openShop();
        // Created without a processor, unlike Billing2Fragment, so the last check confirms that
        // the page built and initialized its own against the shop.
        BillingFragment page = new BillingFragment();
        page.PRODUCTS = new String[]{REMOVE_AD};
        ListView list = add(host.get(), page);
        assertEquals("[Remove ads, NT$30, 購買] buy", row(list, true));
        assertEquals(REMOVE_AD, shop.buying);
        assertTrue(page.getBillingProcessor().isInitialized());
    }
}
