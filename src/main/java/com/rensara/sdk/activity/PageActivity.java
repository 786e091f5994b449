/*
 * Loads the page given by the "url" intent extra into the WebView that BaseWebActivity provides. A
 * nested EGWebClient subclass shows the progress bar when a page starts loading and hides it when
 * loading finishes.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.UiUtil;

public class PageActivity extends BaseWebActivity {
	private static final String Tag = "PageActivity";

	private PageActivity mInstance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		UiUtil.hideBottomUiMenu(mInstance);
		String url = getIntent().getStringExtra("url");
		// The client is installed before loadUrl, so the first page's start and finish events
		// already reach it and drive the bar.
		mWebView.setWebViewClient(new EGPageWebClient(pb,mInstance));
        mWebView.loadUrl(url);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	public class EGPageWebClient extends EGWebClient{
		
		private ProgressBar pb = null;// 进度

		public EGPageWebClient(ProgressBar pb,Activity act) {
			super(act);
			this.pb = pb;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar is hidden only if it is not already gone, so repeated finish events do
			// nothing.
			if (pb.getVisibility() != View.GONE)
				pb.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 这里展示等待条
			pb.setVisibility(View.VISIBLE);
		}
    }

}
