/*
 * Robolectric tests that configure each page fragment through its public fields, attach it to a
 * fresh host activity and read back what the page built. They check loaded URLs, dialogs, started
 * intents, map cameras, pager and tab state, and stored preferences. Support-library fragments go
 * through Host.show, while the platform WebViewFragment is added with the platform fragment
 * manager and commitNow. Several tests run the main looper after a click, because dialogs, started
 * activities and pager changes are delivered through it.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import eclipse.Host;
import eclipse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's configured pages, each added to a host activity the way a caller adds it. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void rateFragmentOpensTheStorePageAfterConfirm() {
        // With SHOW_CONFIRM set, the page asks first with CONFIRM_MESSAGE. Only after the positive
        // button does it start an activity whose data is the store details URI built from
        // PACKAGE_NAME.
        RateFragment rate = new RateFragment();
        rate.PACKAGE_NAME = "com.example.other";
        rate.SHOW_CONFIRM = true;
        rate.CONFIRM_MESSAGE = "Rate us?";
        AppCompatActivity host = Host.show(rate);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }

    @Test
    public void imageViewFragmentShowsItsImageEmbeddedAndAsDialog() throws Exception {
        // A 40 by 30 PNG is written to a temporary file so the page decodes a real image from a
        // path. The width check then proves the drawable holds this bitmap.
        File file = File.createTempFile("photo", ".png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        ImageViewFragment page = new ImageViewFragment();
        page.IMAGE = file.getPath();
        AppCompatActivity host = Host.show(page);
        ImageView image = (ImageView) host.findViewById(R.id.imageView);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The same class is shown a second time as a dialog fragment, and the looper has to run
        // before that dialog is showing.
        ImageViewFragment dialog = new ImageViewFragment();
        dialog.IMAGE = file.getPath();
        dialog.show(host.getSupportFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertNotNull(((ImageView) shown.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void imageViewPagerFragmentPagesItsImages() {
        ImageViewPagerFragment page = new ImageViewPagerFragment();
        // Three asset paths give the pager three pages, so 2 is the last valid index.
        page.IMAGES = new ArrayList(Arrays.asList("introduce/introduce_1.png", "introduce/introduce_2.png", "introduce/introduce_3.png"));
        AppCompatActivity host = Host.show(page);
        assertEquals(3, page.PAGER.getAdapter().getCount());
        assertNotNull(host.findViewById(R.id.indicator));
        page.PAGER.setCurrentItem(2);
        assertEquals(2, page.PAGER.getCurrentItem());
    }

    /** Web pages load in the view; tel: links go to the dialer, and a mail link no app takes does nothing. */
    private static void checkWebView(AppCompatActivity host, WebView webView, String url) {
        // The client must return false for an ordinary web link, so the view loads it itself. It
        // must return true for tel: and mailto: links, which leave as intents instead.
        ShadowWebView web = shadowOf(webView);
        assertEquals(url, web.getLastLoadedUrl());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0912345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the true result below shows the client copes with that
        // case. Checking is turned off again afterwards, so later starts in the test are recorded
        // as usual.
        shadowOf(host.getApplication()).checkActivities(true);	// no app takes the link
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        shadowOf(host.getApplication()).checkActivities(false);
    }

    @Test
    public void webViewFragmentsShowTheirUrl() {
        WebViewFragment page = new WebViewFragment();
        page.URL = "file:///android_asset/release_history.html";
        AppCompatActivity host = Host.show(page);
        checkWebView(host, (WebView) host.findViewById(R.id.webView), page.URL);

        // The platform-fragment version of the page is checked the same way on its own host.
        // commitNow makes its view exist before the check.
        eclipse.fragment.WebViewFragment platform = new eclipse.fragment.WebViewFragment();
        platform.URL = "https://127.0.0.1/help.html";
        host = Host.start().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, platform).commitNow();
        checkWebView(host, (WebView) host.findViewById(R.id.webView), platform.URL);
    }

    @Test
    public void advancedWebViewFragmentLoadsUrlAndHtml() {
        AdvancedWebViewFragment page = new AdvancedWebViewFragment();
        page.URL = "file:///android_asset/schedule.html";
        AppCompatActivity host = Host.show(page);
        assertEquals(page.URL, shadowOf(page.webView).getLastLoadedUrl());
        // loadHTML goes through loadDataWithBaseURL, so the shadow records the markup as the data
        // of that call.
        page.loadHTML("<p>hello</p>");
        assertEquals("<p>hello</p>", shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void mapViewFragmentCentresTheMapOnItsLocation() {
        MapViewFragment page = new MapViewFragment();
        page.LOCATION = "25.03,121.56";
        page.ZOOM = 15;
        AppCompatActivity host = Host.show(page);
        // A one-element array is used because the anonymous callback can only capture effectively
        // final locals. The assertions read it right after getMapAsync, so they rely on the
        // callback having run before that call returns.
        final CameraUpdate[] camera = new CameraUpdate[1];
        ((MapView) host.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                camera[0] = map.getCamera();
            }
        });
        // The LOCATION string yields latitude 25.03, and the camera zoom follows ZOOM.
        assertEquals(25.03, camera[0].target.latitude, 1e-9);
        assertEquals(15f, camera[0].zoom, 0);

        // commitNow runs the page's removal at once. The array is cleared so that a camera left
        // over from the first callback cannot pass the check below.
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        camera[0] = null;
        page.mapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                camera[0] = map.getCamera();
            }
        });
        assertNull(camera[0]);	// the map is released with the page
    }

    @Test
    public void pagesShowAgainWhenTheirViewIsRebuilt() {
        ImageViewPagerFragment images = new ImageViewPagerFragment();
        images.IMAGES = new ArrayList(Arrays.asList("introduce/introduce_1.png"));
        // Each page is detached and attached again, which tears down its view and builds it anew;
        // a null view afterwards would mean the page did not rebuild. The loop covers a plain text
        // page, a pager with one image and an unconfigured map page.
        for (Fragment page : new Fragment[]{Host.page("home page"), images, new MapViewFragment()}) {
            AppCompatActivity host = Host.show(page);
            // as a pager does with a page out of its reach, and back
            host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
            host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
            assertNotNull(page.getView());
        }
    }

    @Test
    public void mapView3FragmentHandsItsPlaceToThePage() throws Exception {
        MapView3Fragment page = new MapView3Fragment();
        page.LOCATION = new LatLng(25.03, 121.56);
        page.ZOOM = 16;
        AppCompatActivity host = Host.show(page);
        WebView webView = (WebView) host.findViewById(R.id.webView);
        assertEquals("file:///android_asset/GoogleMap.html", shadowOf(webView).getLastLoadedUrl());
        // The page registers an object under the JavaScript name android. Its getters are found by
        // reflection because the test has no compile-time type for it, and setAccessible lets
        // invoke reach them even if the object's class is not public.
        Object android = shadowOf(webView).getJavascriptInterface("android");
        Method latitude = android.getClass().getMethod("getLatitude"), zoom = android.getClass().getMethod("getZoom");
        latitude.setAccessible(true);
        zoom.setAccessible(true);
        assertEquals(25.03, (Double) latitude.invoke(android), 1e-9);
        assertEquals(16.0, (Double) zoom.invoke(android), 1e-9);
        // the page is there and shows what it asks the bridge for
        String html = new java.util.Scanner(host.getAssets().open("GoogleMap.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("android.getLatitude()") && html.contains("android.getLongitude()") && html.contains("android.getZoom()"));
    }

    @Test
    public void tabHostFragmentShowsTheSelectedTab() {
        // Two tab titles and two plain pages are staged before the tab page is shown. Selecting
        // index 1 must make the tab tagged Two current and its child fragment visible.
        Host.stage(new String[]{"One", "Two"}, new BaseFragment(), new BaseFragment());
        TabHostFragment page = new TabHostFragment();
        AppCompatActivity host = Host.show(page);
        TabHost tabHost = (TabHost) host.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Two", tabHost.getCurrentTabTag());
        assertTrue(page.getChildFragmentManager().findFragmentByTag("Two").isVisible());
    }

    @Test
    public void viewPagerFragmentPagesItsFragments() {
        // Both titles and the first page's text are in the pager at once. The second page's text
        // is only asserted after moving to item 1 and running the looper.
        Host.stage(new String[]{"One", "Two"}, Host.page("first page"), Host.page("second page"));
        AppCompatActivity host = Host.show(new ViewPagerFragment());
        ViewPager pager = (ViewPager) host.findViewById(R.id.viewPager);
        assertTrue(Host.texts(pager).containsAll(Arrays.asList("One", "Two", "first page")));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(Host.texts(pager).contains("second page"));
    }

    @Test
    public void settingFragmentShowsThePreferencesAndStoresAChange() {
        SettingFragment page = new SettingFragment();
        page.PREFERENCES_XML = net.talraren.naggingmoney.R.xml.preferences;
        AppCompatActivity host = Host.show(page);
        android.widget.ListView list = page.getListView();
        // The preference's row is found by comparing identity with each adapter item; position
        // stays -1 if the key is not in the adapter.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == page.findPreference("show_float"))
                position = i;
        assertTrue(Host.texts(list.getAdapter().getView(position, null, list)).contains("金額顯示小數"));
        // The stored value is read before the click with a default of false. The click must invert
        // it, whichever value it had.
        boolean before = android.preference.PreferenceManager.getDefaultSharedPreferences(host).getBoolean("show_float", false);
        list.performItemClick(null, position, position);
        assertEquals(!before, android.preference.PreferenceManager.getDefaultSharedPreferences(host).getBoolean("show_float", false));
    }
}
