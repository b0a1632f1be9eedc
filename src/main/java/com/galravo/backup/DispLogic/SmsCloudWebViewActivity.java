/*
 * Opens a server messages page inside a full-screen WebView with JavaScript enabled, sending the
 * stored session cookie as a request header. An indeterminate progress dialog is shown whenever a
 * page starts loading and dismissed when it finishes. The page URL follows the app's network
 * settings and current language.
 */
package com.galravo.backup.DispLogic;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;

import java.util.HashMap;
import java.util.logging.Level;

public class SmsCloudWebViewActivity extends AbstractActivity {

	private WebView mWebView = null;
	private BackupDialog mProgressDialog = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup right after the superclass call when a low-memory close has been flagged, so
		// no dialog or WebView is made.
		if (GProp.low_memory_application_close_indicated()) return;
		mProgressDialog = new BackupDialog.Builder()
		.setDialogType(BackupDialog.DialogType.PROGRESS_INDETERMINATE)
		.setBodyTextViewData(R.string.SmsC_progress_message).build(this);

		mWebView = new WebView(this);
		mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        AbsoluteLayout.LayoutParams.FILL_PARENT, 
                        AbsoluteLayout.LayoutParams.FILL_PARENT,  0, 0));

		setContentView(mWebView);

		HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
		// Built outside the try block, so a failure reading the cookie escapes onCreate instead of
		// being logged.
		extraHeaders.put("Cookie", HttpUrlConnectionWrapper.getCookie().toString()); 
		try {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mProgressDialog.show();
				}
				
				@Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgressDialog.dismiss();
                }
				
			});
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.loadUrl((HttpUrlConnectionWrapper.mUseSecureConnection ? "https://" + NetSettings.HOST + ":" + NetSettings.SSL_PORT : "http://" + NetSettings.HOST + ":" + NetSettings.PORT) + "/mobile/wap/orange/messages?lang=" + GProp.appProperties.language.getName(), extraHeaders);
		} catch (Exception e) {
			// A failed load is only logged; the activity stays open.
			BackupLog.log(Level.SEVERE, "Unable to load webView", e);
		}
	}
}
