package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Full-screen in-app browser for the URL in the "url" extra. It closes when the
 * "com.quaratra.webview.hide" broadcast is received.
 */
public class WebViewActivity extends Activity {

	private ProgressBar progressBar;
	private WebView webView;
    private String url;

    private BroadcastReceiver hideReceiver;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Context ctx = getApplicationContext();
		String packageName = ctx.getPackageName();
		// Access resources with this.
		setContentView(ctx.getResources().getIdentifier("webview", "layout", packageName));

		Intent launchIntent = getIntent();
        this.url = launchIntent.getStringExtra("url");

        // finish() does not return, so the rest of onCreate still runs with a null url.
        if(this.url == null) {
            this.finish();
        }

		// The id is spelled "porgressBar", and it must match the layout exactly or findViewById
		// returns null.
		int progressId = ctx.getResources().getIdentifier("porgressBar", "id", packageName);
		int webViewId = ctx.getResources().getIdentifier("webView", "id", packageName);

		this.progressBar = this.findViewById(progressId);
		this.webView = findViewById(webViewId);
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.setWebViewClient(new PageLoadClient());
		this.webView.requestFocus(View.FOCUS_DOWN);
		this.progressBar.setVisibility(View.VISIBLE);
        this.webView.loadUrl(url);

        // Registered in onResume rather than here, so the receiver is only live while the activity
        // is in the foreground.
        this.hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("com.quaratra.webview.hide")) {
                    WebViewActivity.this.finish();
                }
            }
        };
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; an activity finished in onCreate gets neither.
        this.unregisterReceiver(this.hideReceiver);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button Go back in the webview history instead of activity
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		// If it wasn't the Back key or there's no web page history, close down the activity
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The page reloads every time the activity resumes, including right after onCreate, which
        // already started a load.
        if(this.webView != null && this.url != null) {
            this.webView.loadUrl(url);
        }


        // Add the hide receiver as an action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quaratra.webview.hide");
        // Registered on every resume and unregistered in onPause.
        this.registerReceiver(this.hideReceiver, filter);
    }

    private class PageLoadClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
}
