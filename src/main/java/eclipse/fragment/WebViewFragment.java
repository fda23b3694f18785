/*
 * Hosts a WebView that loads the page in URL when its view is created, and lets other code load a
 * URL or raw HTML into it later. MyWebViewClient keeps http and https links inside the WebView and
 * hands tel and mailto links to other apps through intents. URL must be set before onCreateView to
 * be loaded. loadURL and loadHTML rely on webView, which is first assigned in onCreateView.
 */
package eclipse.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eclipse.R;
import eclipse.Util;

public class WebViewFragment extends Fragment {
	ViewGroup mLayout;
	public String URL;

	WebView webView;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the web page itself.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}

			// Otherwise allow the OS to handle it
			else if (url.startsWith("tel:")) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else if (url.startsWith("mailto:")) {
				// ACTION_SENDTO with a mailto URI opens a mail composer addressed from the link.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			// Every non-web scheme is consumed here, so the WebView never navigates to it; schemes
			// other than tel and mailto, and links no app on the device takes, do nothing.
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new layout and WebView are made on each call, so a recreated view starts blank apart
		// from the URL load below.
		mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_webview_,
				container, false);
		Util.log("URL:" + URL);

		webView = (WebView) mLayout.findViewById(R.id.webView);
		Util.setWebViewSettings(webView);
		// The client is set before any load, so links in the first page already go through it.
		webView.setWebViewClient(new MyWebViewClient());

		// A null or empty URL, or one Util.isURL rejects, leaves the WebView blank.
		if (URL != null && !URL.equals("")) {
			if(Util.isURL(URL)) {
				Util.loadURL(webView, URL);
			}
		}

		return mLayout;
	}

	/**
	 * Only valid after onCreateView, because webView is null before then.
	 */
	public void loadURL(String url) {
		Util.loadURL(webView, url);
	}

	public void loadHTML(String html) {
		Util.loadHTML(webView, html);
	}

}
