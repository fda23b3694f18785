/*
 * Drives Util's billing setup under Robolectric in two cases: with no billing service bound, and
 * with an in-process IInAppBillingService stub registered for the store's bind intent. Each test
 * builds an activity and calls Util.init before Util.createBillingProcessor. It then pumps the
 * main looper between short sleeps so the bind and setup callbacks can run. The shared onChange
 * handler counts every message Util posts to it, so changes records how often the caller was told
 * about a change.
 */
package eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing readiness and purchases come from the processor Util keeps; under the host they answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UtilBillingTest {
    /**
     * Product id passed to isPurchased; neither store setup lists any purchase, so it must read as
     * not bought in both tests.
     */
    private static final String REMOVE_AD = "net.talraren.naggingmoney.remove_ad";
    /**
     * Incremented by onChange on the main looper; JUnit builds a new instance for each test, so
     * each test starts from 0.
     */
    private int changes;

    /**
     * Tied to the main looper, so its messages are handled only when a test idles that looper.
     */
    private final Handler onChange = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            changes++;
        }
    };

    @Test
    public void withoutTheStoreNothingIsReadyOrBought() throws Exception {
        // Asked before init and before any processor exists, so isPurchased must still answer
        // false at that point.
        assertFalse("before", Util.isPurchased(REMOVE_AD));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.init(activity);
        Util.createBillingProcessor(activity, "license-key", "merchant", onChange);
        // the host connects the processor to no service at all, and the processor still reports itself initialized
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse("ready", Util.isReadyToPurchase());
        assertFalse("bought", Util.isPurchased(REMOVE_AD));
        // With nothing connected, Util must not post a single message to the handler.
        assertEquals(0, changes);
    }

    /** A store service with nothing bought: it lets billing start, and the purchases stay unpaid. */
    static class EmptyStore extends IInAppBillingService.Stub {
        /**
         * Every Bundle-returning method answers with this: RESPONSE_CODE 0 and empty purchase and
         * signature lists, so a purchase query finds nothing.
         */
        private Bundle ok() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        /**
         * A 0 answer to the support check lets the processor finish its setup.
         */
        public int isBillingSupported(int v, String p, String t) { return 0; }
        public Bundle getSkuDetails(int v, String p, String t, Bundle skus) { return ok(); }
        public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return ok(); }
        public Bundle getPurchases(int v, String p, String t, String token) { return ok(); }
        public int consumePurchase(int v, String p, String token) { return 0; }
        public int stub(int v, String p, String t) { return 0; }
        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> old, String s, String t, String d) { return ok(); }
        public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return ok(); }
        public Bundle getPurchaseHistory(int v, String p, String t, String token, Bundle e) { return ok(); }
        public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
    }

    @Test
    public void readinessFollowsTheStoreAndTellsTheHandler() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The action and package here must match the intent the processor binds with; otherwise
        // Robolectric binds nothing and the loop below runs out.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When that intent is bound, Robolectric hands back the EmptyStore binder under this
        // component name.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), new EmptyStore());
        Util.init(activity);
        Util.createBillingProcessor(activity, "license-key", "merchant", onChange);
        // Stops as soon as readiness turns true, capped at 500 rounds of 10 ms each.
        for (int i = 0; i < 500 && !Util.isReadyToPurchase(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(Util.isReadyToPurchase());
        // Only checks that at least one message reached the handler, not an exact count.
        assertTrue(changes > 0);
        assertFalse(Util.isPurchased(REMOVE_AD));
    }
}
