/*
 * Robolectric tests for drawer items 6 to 15 and the chat's ad box, run on the signed-in chat from
 * the base class. Before the activity is built, the Play billing bind intent is routed to a test
 * shop, so the purchases page and the ad box answer to shop.paid. Pages that launch other screens
 * are checked through the intents that started() pulls off the activity. After each test the shop
 * goes back to unpaid and owned purchases are reloaded.
 */
package net.talraren.naggingmoney;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alnovik.checkme.CheckmeActivity;
import com.alnovik.checkme.main.CheckmeMainActivity;

import checkme.server.CheckmeServer;

import eclipse.BillingPagesTest;
import eclipse.Util;

import net.hockeyapp.android.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's other pages (items 6 to 15) and the chat's ad box, with a test store for the purchases. */
@RunWith(RobolectricTestRunner.class)
public class OtherPagesTest extends DrawerPageTestBase {
    private static final String REMOVE_AD = "net.talraren.naggingmoney.remove_ad";
    private final BillingPagesTest.Shop shop = new BillingPagesTest.Shop();

    @Before
    @Override
    public void startSignedIn() {
        // Registered before super.startSignedIn builds the activity, so any billing binding made
        // during setup reaches shop.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), shop);
        super.startSignedIn();
    }

    /** Util keeps the processor for the next tests: leave it unpaid. */
    @After
    public void unpaid() {
        shop.paid = false;
        // bp can be null when billing never came up, so the reload is guarded.
        if (activity.bp != null) activity.bp.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Idles first so starts posted to the main looper have run, then consumes the next started
     * intent, or null if there is none.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void thePurchasesPageSellsAndABoughtRemoveAdHidesTheAdBox() throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 s, for the billing processor to
        // become ready.
        for (int i = 0; i < 500 && !Util.isReadyToPurchase(); i++) {
            idle();
            Thread.sleep(10);
        }
        View adBox = chat.getView().findViewById(R.id.adBox);
        assertEquals(View.VISIBLE, adBox.getVisibility());
        // The box keeps its full height, AdUtil.HEIGHT in dp turned into pixels, while nothing is
        // bought.
        assertEquals(Util.dp2px(AdUtil.HEIGHT), adBox.getLayoutParams().height);

        ListView products = open(6).getView().findViewById(eclipse.R.id.listView);
        assertEquals(asList("Remove ads NT$30 購買"), rows(products));
        products.getAdapter().getView(0, null, products).findViewById(eclipse.R.id.btnPurchase).performClick();
        // Tapping the row's purchase button hands the product id to the test shop.
        assertEquals(REMOVE_AD, shop.buying);

        // the store reports the purchase (set by this test alone), and the app hears of it
        shop.paid = true;
        // Reloads owned purchases, which now include REMOVE_AD, then messages handleBilling so the
        // activity applies them.
        activity.bp.loadOwnedPurchasesFromGoogle();
        activity.handleBilling.sendEmptyMessage(0);
        idle();
        assertEquals(View.GONE, adBox.getVisibility());
        // Leaving for the chat and reopening item 6 lets the purchases page list its rows again,
        // now marked bought.
        open(0);
        assertEquals(asList("Remove ads 已購買"), rows((ListView) open(6).getView().findViewById(eclipse.R.id.listView)));
    }

    @Test
    public void theCheckmePageOpensTheCheckmeModuleForTheUser() throws Exception {
        // A local Checkme server stands in for the API; the finally block stops it and clears the
        // property so later tests do not reach it.
        CheckmeServer server = CheckmeServer.start();
        System.setProperty("checkme.api", server.url());
        try {
            open(7);
            Intent intent = started();
            assertEquals(CheckmeActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(CheckmeActivity.LOGIN_EMAIL, intent.getStringExtra(CheckmeActivity.BUNDLE_TYPE));
            // The no-account user goes to Checkme with vendor uid "0" and email "no_account".
            assertEquals("0", intent.getStringExtra(CheckmeActivity.BUNDLE_VENDOR_UID));
            assertEquals("no_account", intent.getStringExtra(CheckmeActivity.BUNDLE_EMAIL));
            // Building CheckmeActivity from that intent must carry the email on to
            // CheckmeMainActivity.
            Activity checkme = Robolectric.buildActivity(CheckmeActivity.class, intent).setup().get();
            Intent main = shadowOf(checkme).getNextStartedActivity();
            assertEquals(CheckmeMainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("no_account", main.getStringExtra(CheckmeActivity.BUNDLE_EMAIL));
        } finally {
            server.stop();
            System.clearProperty("checkme.api");
        }
    }

    @Test
    public void theInformationPagesShowWhatTheyName() throws Exception {
        ViewPager slides = open(8).getView().findViewById(eclipse.R.id.pager);
        assertEquals(App.getIntroduce().size(), slides.getAdapter().getCount());

        // the feedback screen starts once its form is readied off the main thread
        shadowOf(activity).clearNextStartedActivities();
        open(9);
        // peek leaves the intent in place, so started() can still take it afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FeedbackActivity.class.getName(), started().getComponent().getClassName());

        open(10);
        // Nothing before the bar means the dialog's title is an empty string.
        assertEquals("|如果覺得本程式不錯請給我們支持與鼓勵，有使用上的問題可以至FB粉絲團詢問或是使用問題回報功能", dialogText());
        confirm();
        assertEquals("market://details?id=net.talraren.naggingmoney", started().getDataString());

        // Items 11 and 12 hold a WebView, found depth first, and the URL each last loaded.
        assertEquals("https://www.facebook.com/naggingmoney/", shadowOf(find(open(11).getView(), WebView.class)).getLastLoadedUrl());
        assertEquals("file:///android_asset/release_history.html", shadowOf(find(open(12).getView(), WebView.class)).getLastLoadedUrl());

        // the update item is a bare page
        Fragment update = open(13);
        // Item 13 is a plain Fragment with no view, unlike the other pages.
        assertEquals(Fragment.class, update.getClass());
        assertNull(update.getView());

        open(14);
        // Items 14 and 15 open the store pages of other apps.
        assertEquals("market://details?id=net.talraren.autobuy", started().getDataString());
        open(15);
        assertEquals("market://details?id=net.talraren.mydict", started().getDataString());
    }
}
