/*
 * Shows a server HTML page in the shared web screen, with the device language appended as the
 * "lang" query parameter, e.g. "...index.php/html?lang=" followed by whatever EGUtil.getLanguage
 * returns. Its client hides the header whenever a page starts and shows the progress bar only
 * while a page is loading.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class DisclaimersNewActivity extends BaseWebActivity {

	private DisclaimersNewActivity mInstance;
	private static String TAG = DisclaimersNewActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
        EGSDKMgr.getInstance().webViewSettings(mWebView, mInstance);
        mWebView.setWebViewClient(new DismerWebClient(pb, mInstance));
		String urlService = "https://center.gamesdk.example/index.php/html" + "?lang="
							+ EGUtil.getLanguage(mInstance);
        EGUtil.log(TAG, TAG + "-------->" + urlService);
		mWebView.loadUrl(urlService);
	}

	private class DismerWebClient extends EGWebClient {

		private ProgressBar mProgressBar = null;

		public DismerWebClient(ProgressBar pb, Activity activity) {
			super(activity);
			this.mProgressBar = pb;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			if (mProgressBar.getVisibility() != View.GONE){
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			// The header stays hidden for every page, including links followed from the first one.
			header.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
}
