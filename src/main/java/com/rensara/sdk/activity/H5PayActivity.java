/*
 * Payment web screen with two entry modes, chosen by the "pay_type" extra. With that extra, the
 * "pay_url" extra is loaded under a fixed English title; without it, the recharge URL from
 * h5WebUrl is loaded. Both modes mark the payment type as "h5". The page client watches loads for
 * the payment gateway's success page and turns it into a result for EGPayMgr's pay callback before
 * closing.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class H5PayActivity extends BaseWebActivity {
	
	private static final String TAG = H5PayActivity.class.getSimpleName();
	private H5PayActivity mInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;

		Intent intent = getIntent();
		String pay_type = intent.getStringExtra("pay_type");
		if (pay_type != null){
			String pay_url = intent.getStringExtra("pay_url");
			titleTv.setText("Paypal or stripe pay");
			EGSDKMgr.getInstance().setPaymentType("h5");
			EGUtil.log(TAG, "webUrl = " + pay_url);
			mWebView.setWebViewClient(new H5WebClient(pb, mInstance));
			mWebView.loadUrl(pay_url);
		}else {
			titleTv.setText(RUtils.getString(mInstance, "eg_new_h5pay_header_title"));
			String h5Url = h5WebUrl();
			EGSDKMgr.getInstance().setPaymentType("h5");
			EGUtil.log(TAG, "webUrl = " + h5Url);
			mWebView.setWebViewClient(new H5WebClient(pb, mInstance));
			mWebView.loadUrl(h5Url);
		}
	}
	
	private class H5WebClient extends EGWebClient {
		
		private ProgressBar mProgressBar = null;
		
		public H5WebClient(ProgressBar pb, Activity activity){
			super(activity);
			this.mProgressBar = pb;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			if (mProgressBar.getVisibility() != View.GONE){
				mProgressBar.setVisibility(View.GONE);
			}
			// A URL containing status=100 reports 0 and any other status on that page reports 2;
			// the screen closes only when a callback is registered, so with none it stays open on
			// the result page.
			if (url.contains("https://platform.paygate.example/success.php")){
				if (url.contains("status=100")){
					if (EGPayMgr.getInstance().mPayCallback != null){
						EGPayMgr.getInstance().mPayCallback.onPayResult(0);
						H5PayActivity.this.finish();
					}
				}else {
					if (EGPayMgr.getInstance().mPayCallback != null){
						EGPayMgr.getInstance().mPayCallback.onPayResult(2);
						H5PayActivity.this.finish();
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            EGUtil.log(TAG, "-------url-----" + url);
			mProgressBar.setVisibility(View.VISIBLE);
			// The header is hidden for center pages and shown for others, such as external payment
			// pages.
			String doMain = EGUtil.getsubString("https://center.gamesdk.example/index.php");
			if (url.contains(doMain)){
				header.setVisibility(View.GONE);
			}else {
				header.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always closes the screen, without stepping back in the WebView and without
			// reporting a pay result.
			mInstance.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
