/*
 * Shows a page in a WebView, either embedded or inside an alert dialog with a close button, and
 * gives the page's script a map position and zoom. initControl inflates the layout, loads URL and
 * copies latitude and longitude out of LOCATION; JavaScriptInterface exposes them with ZOOM.
 * MyWebViewClient keeps web links in the view and hands tel and mailto links to other apps.
 * LOCATION, URL and ZOOM are read only inside initControl, so set them before the view or dialog
 * is built.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;

import eclipse.R;
import eclipse.Util;

public class MapView3Fragment extends DialogFragment {
    public Object LOCATION;
    public String URL = "file:///android_asset/GoogleMap.html";
    public int ZOOM = 14;

    /**
     * These stay 0.0 unless Util.getMapLocation returns a position, in which case the page
     * receives 0,0.
     */
    private double latitude, longitude;
    ViewGroup layout;
    WebView webView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False means dialog mode, so the superclass view is returned here and onCreateDialog
        // supplies the layout instead.
        if (this.initControl(inflater, container, savedInstanceState) == false) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return layout;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        this.initControl(null, null, savedInstanceState);
        builder.setView(layout).setNegativeButton(Util.DIALOG_CLOSE, null);
        return builder.create();
    }

    /**
     * Returns false only when given an inflater while the fragment shows as a dialog;
     * onCreateDialog passes null, so it always builds the layout with the activity's inflater.
     */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            inflater = getActivity().getLayoutInflater();
        } else {
            if (getShowsDialog()) {
                return false;
            }
        }
        if (container == null) {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview3, null);
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview3, container, false);
        }
        Util.log("URL:" + this.URL);
        webView = (WebView) layout.findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        // With URL null or empty, no page is loaded and no script interface is added, but the
        // inflated layout is still used.
        if (URL != null && URL.equals("") == false) {
            Util.loadURL(webView, URL);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(URL);
            LatLng position = Util.getMapLocation(LOCATION);
            if (position != null) {
                this.latitude = position.latitude;
                this.longitude = position.longitude;
            }
            Util.log(String.format("latitude:%f longitude:%f", latitude, longitude));
            // The page script reaches the getters below as android.getLatitude(),
            // android.getLongitude() and android.getZoom().
            webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        }
        return true;
    }

    public void loadURL(String url) {
        Util.loadURL(webView, url);
    }

    public void loadHTML(String html) {
        Util.loadHTML(webView, html);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = true;
            // Returning false lets the WebView load http and https itself; every other scheme
            // returns true, so tel and mailto go to a dialer or mail app and other schemes are not
            // loaded.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                ret = false;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            }
            return (ret);
        }
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            return latitude;
        }

        @JavascriptInterface
        public double getLongitude() {
            return longitude;
        }

        /**
         * ZOOM is an int widened to double, so the default 14 reaches the script as 14.0.
         */
        @JavascriptInterface
        public double getZoom() {
            return ZOOM;
        }
    }
}
