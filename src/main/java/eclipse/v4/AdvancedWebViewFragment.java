/*
 * Shows a web page or an HTML string in an AdvancedWebView, either embedded as a normal fragment
 * or inside an alert dialog with a close button. Both paths end in initControl, which inflates the
 * layout, makes this fragment the view's listener and loads URL and then HTML, so those fields
 * must be set before the view is created. Later content goes through loadURL and loadHTML, and
 * with AUTO_REFRESH on the page reloads whenever the fragment becomes visible again.
 */
package eclipse.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.R;
import eclipse.Util;

import im.delight.android.webview.AdvancedWebView;

public class AdvancedWebViewFragment extends DialogFragment implements AdvancedWebView.Listener {
	/**
	 * Set by initControl; loadURL, loadHTML, refresh and the lifecycle callbacks below all use it,
	 * so they need the view to exist first.
	 */
	public AdvancedWebView webView;
	public String URL, HTML;
	public boolean AUTO_REFRESH = true;
	ViewGroup layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (initControl(inflater, container, savedInstanceState)) {
			return layout;
		}
		// In dialog mode initControl returns false here, and the dialog built in onCreateDialog
		// supplies the view instead.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		initControl(null, null, savedInstanceState);
		builder.setView(layout).setNegativeButton(Util.DIALOG_CLOSE, null);
		return builder.create();
	}
	
	/**
	 * A null inflater marks the onCreateDialog path, which uses the activity's inflater. Each call
	 * inflates a fresh layout and web view.
	 */
	private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean result = false;
		if (inflater ==null) {
			inflater = getActivity().getLayoutInflater(); 
		}
		else if (getShowsDialog())
			return result;
		if (container == null) {
			layout = (ViewGroup) inflater.inflate(R.layout.fragment_advwebview, null);
		}
		else {
			layout = (ViewGroup) inflater.inflate(R.layout.fragment_advwebview, container, false);
		}
		Util.log("URL:" + URL);
		webView = (AdvancedWebView)layout.findViewById(R.id.webView);
		webView.setListener(getActivity(), this);
		// Only a URL that Util.isURL accepts is loaded. If HTML is also set, it is loaded
		// afterwards.
		if (URL!=null && Util.isURL(URL)) {
			webView.loadUrl(URL);
		}
		if (HTML!=null) {
			webView.loadHtml(HTML);
		}
		return true;
	}
	
	public void loadURL(String url) {
		webView.loadUrl(url);
	}
	
	public void loadHTML(String html) {
		webView.loadHtml(html);
	}

	public void refresh() {
		webView.reload();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// may be called before the view has been created
        if (isVisibleToUser && AUTO_REFRESH && webView != null) {
            webView.reload();
        }
    }
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			if (AUTO_REFRESH) {
				Util.log("WebViewFragment refresh");
				webView.reload();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		// The web view pauses before the fragment's own pause, the reverse of onResume, where it
		// resumes after it.
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		webView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passed on so the web view receives the results of activities it started.
		webView.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(String url) {
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onDownloadRequested(String url, String suggestedFilename,
			String mimeType, long contentLength, String contentDisposition,
			String userAgent) {
	}

	@Override
	public void onExternalPageRequest(String url) {
	}	

}
