package eclipse.v4;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eclipse.R;
import eclipse.Util;

/**
 * Support-library page showing URL in a WebView (fragment/WebViewFragment is the platform one).
 */
public class WebViewFragment extends Fragment {
	ViewGroup mLayout;
	public String URL;

	WebView webView;

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Web pages stay in this view; tel: and mailto: go to the dialer and mail app, and do
			// nothing when no app takes them.
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"))
				return false;
			try {
				if (url.startsWith("tel:"))
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				else if (url.startsWith("mailto:"))
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_webview_, container, false);
		Util.log("URL:" + URL);

		webView = (WebView) mLayout.findViewById(R.id.webView);
		Util.setWebViewSettings(webView);
		webView.setWebViewClient(new MyWebViewClient());

		if (URL != null && !URL.equals("") && Util.isURL(URL))
			Util.loadURL(webView, URL);

		return mLayout;
	}

	public void loadURL(String url) {
		Util.loadURL(webView, url);
	}

	public void loadHTML(String html) {
		Util.loadHTML(webView, html);
	}
}
