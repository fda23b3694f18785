/*
 * Drives the gift screens of CheckmeMainActivity with click, screen, alert, settle and until from
 * CheckmeScreenTestBase, against the JSON held in server.data. A redeem follows a fixed path:
 * openGifts opens the catalogue, exchange opens a row's detail and presses exchange, and confirm
 * answers both dialogs, then waits with settle. The tests cover the sort buttons and the cached
 * banner, screen recreation during a fetch or a stored read, and the point checks that run before
 * a redeem. They also walk through the mobile certification round trip. The user's balance is read
 * back from the USER_POINT preference.
 */
package com.alnovik.checkme.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovik.checkme.CheckmeScreenTestBase;
import com.alnovik.checkme.R;
import com.alnovik.checkme.database.CheckmeDatabase;
import com.alnovik.checkme.exchange.ExchangeDetailFragment;
import com.alnovik.checkme.exchange.MobileCertificationActivity;
import com.alnovik.checkme.exchange.MobileConfirmActivity;
import com.alnovik.checkme.main.CheckmeMainActivity;
import com.alnovik.checkme.net.handler.ExchangeRedeemHandler;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The gift catalogue, redeeming a gift and certifying the mobile number, from the main screen's gift button. */
@RunWith(RobolectricTestRunner.class)
public class GiftRedeemTest extends CheckmeScreenTestBase {

    /**
     * Returns the text currently shown by the TextView with that id inside the given screen.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the main screen's gift button, then finds the grid inside the GiftListFragment that
     * opens.
     */
    private GridView openGifts(CheckmeMainActivity main) throws InterruptedException {
        click(main, R.id.fbtnGift);
        return (GridView) screen(main, GiftListFragment.class).findViewById(R.id.giftListView);
    }

    /** Opens the gift at the position of the catalogue and presses its exchange button. */
    private View exchange(CheckmeMainActivity main, int position) throws InterruptedException {
        // The position counts rows in the grid's current order, which is not sorted by points by
        // default.
        tapRow(openGifts(main), position);
        View detail = screen(main, GiftDetailFragment.class);
        // Pressed without settling, so the caller next sees either a confirmation dialog or a
        // refusal dialog.
        detail.findViewById(R.id.fbtnExchange).performClick();
        return detail;
    }

    /** Both confirmations of a redeem. */
    private void confirm() throws InterruptedException {
        // The two dialogs come one after the other: the first confirmation, then the confirm-again
        // message. Each is pressed before the next is read. The final settle lets the redeem
        // answer arrive.
        assertEquals(app.getString(R.string.dialog_gift_confirm_msg), message(alert()));
        press(alert());
        assertEquals(app.getString(R.string.dialog_gift_confirm_again_msg), message(alert()));
        press(alert());
        settle();
    }

    @Test
    public void catalogueComesOncePerRunWithItsBannerAndSorts() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        GridView grid = openGifts(main);
        View screen = screen(main, GiftListFragment.class);
        // Rows read as "name | points". The default order of 100, 60, 180 is not sorted by points.
        assertEquals(Arrays.asList("Tea bags | 100", "Cake voucher | 60", "Coffee coupon | 180"), rows(grid));
        ImageView banner = (ImageView) screen.findViewById(R.id.imgGiftBanner);
        // The banner picture loads asynchronously, so the test polls until the drawable is a
        // bitmap.
        until(() -> banner.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth()); // the stand-in's picture of p1

        // The point filter sorts from high to low (180, 100, 60). Its pinned copy sorts from low
        // to high (60, 100, 180). The brand filter restores the first order.
        screen.findViewById(R.id.btnPointFilter).performClick();
        assertEquals(Arrays.asList("Coffee coupon | 180", "Tea bags | 100", "Cake voucher | 60"), rows(grid));
        screen.findViewById(R.id.btnPointFilterTop).performClick();
        assertEquals(Arrays.asList("Cake voucher | 60", "Tea bags | 100", "Coffee coupon | 180"), rows(grid));
        screen.findViewById(R.id.btnBrandFilterTop).performClick();
        assertEquals(Arrays.asList("Tea bags | 100", "Cake voucher | 60", "Coffee coupon | 180"), rows(grid));

        // The pinned filter bar shows once the scroll view has scrolled 400 pixels down and hides
        // again at 0.
        View pinned = screen.findViewById(R.id.layoutGiftFilterTop);
        screen.findViewById(R.id.layoutGiftScrView).scrollTo(0, 400);
        assertEquals(View.VISIBLE, pinned.getVisibility());
        screen.findViewById(R.id.layoutGiftScrView).scrollTo(0, 0);
        assertEquals(View.INVISIBLE, pinned.getVisibility());

        // The catalogue data is changed under its lock. Because the reopened grid still shows the
        // old row, the catalogue is fetched only once per run.
        synchronized (server.data) {
            server.data.getJSONArray("gifts").getJSONObject(0).put("name", "Renamed");
        }
        main.onBackPressed();
        settle();
        assertEquals("Coffee coupon | 180", rows(openGifts(main)).get(2)); // read from the local table
        ImageView again = (ImageView) screen(main, GiftListFragment.class).findViewById(R.id.imgGiftBanner);
        // Waits until the layout sets the banner's height. A height equal to the width means the
        // square picture is scaled to the full width.
        until(() -> again.getLayoutParams().height > 0);
        assertEquals(again.getWidth(), again.getLayoutParams().height); // the cached square picture, full width
    }

    @Test
    public void turningTheDeviceWhileTheCatalogueIsFetchedCrashesNothing() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        // Holding server.data's lock across the click and the recreate keeps the answer back until
        // the first screen has been replaced.
        synchronized (server.data) { // the catalogue comes back to the screen left behind
            main.findViewById(R.id.fbtnGift).performClick();
            main.recreate();
        }
        CheckmeDatabase db = new CheckmeDatabase(app);
        db.createTables();
        // A separate connection waits for all three gifts to be stored and for CHECKME_UPDATED to
        // be set.
        until(() -> db.findAllGifts().size() == 3 && pref("CHECKME_UPDATED") != null); // and the turned screen synced
        assertEquals(3, db.findAllGifts().size());
        db.close();
    }

    @Test
    public void turningTheDeviceWhileTheCatalogueIsReadCrashesNothing() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        openGifts(main);
        main.onBackPressed();
        settle();
        List<Runnable> reads = new ArrayList<>();
        // AsyncTask work is collected into the list instead of running. It runs only after the
        // recreate and an idle main looper, so the read finishes for a screen that is already
        // gone.
        ShadowPausedAsyncTask.overrideExecutor(reads::add); // the read of the stored catalogue runs after the turn
        main.findViewById(R.id.fbtnGift).performClick();
        main.recreate();
        ShadowLooper.idleMainLooper();
        reads.forEach(Runnable::run);
        until(() -> pref("CHECKME_UPDATED") != null); // the turned screen synced
    }

    @Test
    public void redeemingAGiftShowsTheNewExchange() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        // In the default order, position 1 is the 60-point Cake voucher.
        View detail = exchange(main, 1);
        assertEquals("Cake voucher", text(detail, R.id.txtTitle));
        assertEquals("60", text(detail, R.id.txtPoint));
        confirm();
        View exchange = screen(main, ExchangeDetailFragment.class);
        assertEquals("g2-000002", text(exchange, R.id.txtSerial));
        assertEquals("Enter the code on the shop's page.", text(exchange, R.id.txtNotice));
        // The balance falls from 120 to 60 (120 minus 60).
        assertEquals("60", pref("USER_POINT"));
    }

    @Test
    public void tooFewPointsSayNotEnough() throws Exception {
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        // Position 2 costs 180 against a balance of 120, so the refusal dialog appears before any
        // confirmation.
        exchange(main, 2);
        assertEquals(app.getString(R.string.dialog_point_not_enough_msg), message(alert()));
    }

    @Test
    public void anUncertifiedMobileIsCertifiedBeforeTheRedeemGoesThrough() throws Exception {
        // Marks the first seeded user's mobile as unconfirmed on the server side, so the redeem
        // stops to ask for certification.
        user(0, "mobile_confirmed", false);
        CheckmeMainActivity main = start("type=5,user_token=tok-amy");
        exchange(main, 1);
        confirm();
        assertEquals(app.getString(R.string.dialog_need_mobile_certify_msg), message(alert()));
        press(alert());

        MobileCertificationActivity certify = next(main, MobileCertificationActivity.class);
        assertEquals("+50", ((TextView) certify.findViewById(R.id.txtPoint)).getText().toString());
        ((EditText) certify.findViewById(R.id.etxtMobileInput)).setText("0912000222");
        click(certify, R.id.fbtnSend);
        // The verification code is taken from the latest toast by removing its "Verify Code:"
        // prefix.
        String otp = ShadowToast.getTextOfLatestToast().replace("Verify Code:", "");
        MobileConfirmActivity confirm = next(certify, MobileConfirmActivity.class);
        ((EditText) confirm.findViewById(R.id.etxtMobileInput)).setText(otp);
        click(confirm, R.id.fbtnSend);
        until(confirm::isFinishing);
        assertEquals(app.getString(R.string.toast_mobile_success), ShadowToast.getTextOfLatestToast());
        // 120 plus the 50-point bonus shown on the certification screen gives 170.
        assertEquals("170", pref("USER_POINT")); // the certification bonus, refreshed from user/info
        // Hands the confirm screen's RESULT_OK back to the certification screen, which must then
        // finish.
        shadowOf(certify).receiveResult(confirm.getIntent(), Activity.RESULT_OK, new Intent());
        assertTrue(certify.isFinishing());

        // Retries from the gift detail that is still open. 170 minus 60 leaves 110.
        screen(main, GiftDetailFragment.class).findViewById(R.id.fbtnExchange).performClick();
        confirm();
        assertEquals("g2-000002", text(screen(main, ExchangeDetailFragment.class), R.id.txtSerial));
        assertEquals("110", pref("USER_POINT"));
    }

    @Test
    public void anAlreadyCertifiedNumberEndsTheCertification() throws Exception {
        // This account id marks the number as already certified, so Send finishes with RESULT_OK
        // and no confirm screen is opened.
        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1001");
        MobileCertificationActivity certify = Robolectric.buildActivity(MobileCertificationActivity.class,
                new Intent().putExtra("certificationCallFrom", 1)).setup().get();
        ((EditText) certify.findViewById(R.id.etxtMobileInput)).setText("0912000111");
        certify.findViewById(R.id.fbtnSend).performClick();
        until(certify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(certify).getResultCode());
        assertNull(shadowOf(certify).getNextStartedActivity()); // no code to confirm
    }

    @Test
    public void aRedeemAnsweredWithoutContentIsReportedAsAFailure() throws Exception {
        // A one-element array, so the anonymous callback can assign the failure it receives.
        ResponseCallback.ApiError[] failure = {null};
        ExchangeRedeemHandler handler = new ExchangeRedeemHandler(Robolectric.buildActivity(Activity.class).setup().get(), new ResponseCallback() {
            @Override
            public void onFailure(ApiError error, Object data) {
                failure[0] = error;
            }

            @Override
            public void onData(Object data) {
            }
        }, new Gift());
        // An empty content array is reported as a parse failure. user_point 60 is still saved to
        // USER_POINT.
        handler.onSuccess(200, null, new JSONObject("{\"status\":true,\"user_point\":\"60\",\"content\":[]}"));
        assertEquals("210902", failure[0].code);
        assertEquals(app.getString(R.string.dialog_parse_json_failed_msg), failure[0].message);
        assertEquals("60", pref("USER_POINT"));
    }

    @Test
    public void aMobileScreenGoneBeforeItsAnswerShowsNothing() throws Exception {
        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1002"); // not certified: a code is sent
        ActivityController<MobileCertificationActivity> certify = Robolectric.buildActivity(MobileCertificationActivity.class,
                new Intent().putExtra("certificationCallFrom", 1)).setup();
        ((EditText) certify.get().findViewById(R.id.etxtMobileInput)).setText("0912000333");
        certify.get().findViewById(R.id.fbtnSend).performClick();
        // The certification screen is destroyed before its answer arrives. The confirm screen
        // below, with a wrong code under account 1001, is destroyed the same way.
        certify.pause().stop().destroy();
        PrefsHelper.savePreference(app, "LOGIN_ACCOUNT_ID", "1001");
        ActivityController<MobileConfirmActivity> confirm = Robolectric.buildActivity(MobileConfirmActivity.class,
                new Intent().putExtra("mobileNumber", "0912000222").putExtra("certificationCallFrom", 1)).setup();
        ((EditText) confirm.get().findViewById(R.id.etxtMobileInput)).setText("1234");
        confirm.get().findViewById(R.id.fbtnSend).performClick();
        confirm.pause().stop().destroy();
        until(() -> alert() != null || shadowOf(certify.get()).peekNextStartedActivity() != null);
        assertNull(alert()); // the refusal of the wrong code has no screen to show on
        assertNull(shadowOf(certify.get()).peekNextStartedActivity()); // nor the code sent to the number
    }
}
