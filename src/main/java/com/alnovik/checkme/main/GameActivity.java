/*
 * Shows a web game in a WebView with JavaScript enabled and a bridge exposed to pages under the
 * name Checkme. The page can show toasts, close the game, or ask to log in, which reloads the view
 * with a signed login URL for the stored account id. Closing, from the page or from the close
 * button, first requests the user's info. The callback posts to a main-thread Handler that either
 * finishes the activity or shows the error, and it dismisses the progress dialog in both cases.
 */
package com.alnovik.checkme.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alnovik.checkme.R;
import com.alnovik.checkme.database.ApiRequest;
import com.alnovik.checkme.net.handler.ResponseCallback;
import com.alnovik.checkme.net.handler.UserPointHandler;
import com.alnovik.checkme.ui.BaseActivity;
import com.alnovik.checkme.util.AppUtil;
import com.alnovik.checkme.util.Checksums;
import com.alnovik.checkme.util.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class GameActivity extends BaseActivity {

    private WebView webView;

    /**
     * Message codes that tell the handler whether to finish or to show the ApiError carried in
     * obj.
     */
    private final int closeMessage = 10;
    private final int resultMessage = 11;
    /**
     * Created as a field while the activity is constructed, so it handles messages on the main
     * thread whatever thread the API callback runs on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GameActivity.this.dismissProgressDialog();
            if(msg.what == closeMessage){
                GameActivity.this.finish();
            }else if(msg.what == resultMessage){
                final ResponseCallback.ApiError result = (ResponseCallback.ApiError)msg.obj;
                AppUtil.showErrorDialog(GameActivity.this, true, result.message, result.code);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @JavascriptInterface
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "Checkme");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @JavascriptInterface
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the game's own site loads here, next to the Checkme bridge; others open
                // in the browser.
                Uri uri = Uri.parse(url);
                if ("https".equals(uri.getScheme()) && "www.game-portal.example".equals(uri.getHost()))
                    view.loadUrl(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // Returning true stops the WebView from loading the URL by itself; the allowed
                // host is loaded explicitly above.
                return true;
            }
        });

        webView.loadUrl("https://www.game-portal.example/tinygame/home");

        ImageButton btnCloseGame = (ImageButton)findViewById(R.id.btnCloseGame);
        btnCloseGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeGame();
            }
        });
    }

    /**
     * The activity is not finished here. GameCallback.onData posts the close message once the user
     * info request succeeds, and a failure shows an error and keeps the game open.
     */
    private void closeGame(){
        UserPointHandler handler = new UserPointHandler(GameActivity.this, new GameCallback());
        ApiRequest.getUserInfo(getApplicationContext(), handler).execute();
        showProgressDialog();
    }

    private class GameCallback implements ResponseCallback {
        @Override
        public void onFailure(ApiError result, Object data) {
            Message msg = new Message();
            msg.what = resultMessage;
            msg.obj = result;
            handler.sendMessage(msg);
        }

        @Override
        public void onData(Object data) {
            handler.sendEmptyMessage(closeMessage);
        }
    }

    /**
     * Page scripts can call its methods marked JavascriptInterface. The WebView runs these calls
     * on its own background thread, not on the main thread.
     */
    public class JsBridge{
        private Context context;

        public JsBridge(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast){
            Toast.makeText(this.context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void test(String prop){
            Toast.makeText(this.context, prop, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void game_close(){
            closeGame();
        }

        @JavascriptInterface
        public void login(String back, String fail){
            // The timestamp has 14 digits, from year through second, in the device's local time.
            // It is sent in the URL path and also mixed into the checksum.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String time = sdf.format(new Date(System.currentTimeMillis()));
            String checksum="";
            String checkmeId="";
            checkmeId = PrefsHelper.getPreference(GameActivity.this.getApplicationContext(), "LOGIN_ACCOUNT_ID");
            // The checksum hashes a fixed prefix, the account id, a separator, the timestamp and a
            // closing mark, in that order, so changing any part or its order changes the signature
            // sent.
            checksum = Checksums.hash("[SALT]" + checkmeId + "$!_" + time + "#");
            // back and fail are the page's own redirect targets and are added to the query string
            // as given.
            final String url = "https://www.game-portal.example/app/login/" + checkmeId + "/" + time + "/" + checksum + "?back="+back+"&fail="+fail;
            // Bridge calls arrive off the main thread, and WebView methods must run on it, so the
            // load is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });

        }
    }
}
