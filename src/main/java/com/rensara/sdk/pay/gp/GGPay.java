/*
 * Wraps the in-app billing helper IabHelper in a lazily created singleton that drives one purchase
 * from start to finish. The call order is: init stores the key and listener; setupAndHandlePaid
 * builds the helper and starts async setup; on success the inventory is queried. The inventory
 * listener calls startbuy on the hosting PayGooglePayActivity and resubmits owned purchases to the
 * server. pay launches the purchase flow, whose result returns through handleActivityResult to the
 * purchase listener. handlePaid confirms each purchase with the server and then consumes it.
 * mIsProcessing and mIsDestroyed let destroy postpone disposing the helper until handlePaid
 * finishes.
 */
package com.rensara.sdk.pay.gp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.List;

public class GGPay {

    private static final String TAG = "GGPay";
    public static String EG_GGPAY_NOTIFY_URL;
    private static String base64EncodedPublicKey;
    private static GGPay mGGPay;

    /**
     * A single shared instance holds the helper, activity and listener across every caller.
     */
    public static GGPay getInstance() {
        if (mGGPay == null) {
            mGGPay = new GGPay();
        }
        return mGGPay;
    }

    /**
     * Must run before setupAndHandlePaid, because the stored key is handed to the helper
     * constructor there.
     */
    public void init(String ggKey, String egNotiUrl, GGPayListener egGGPayListener) {
        base64EncodedPublicKey = ggKey;
        EG_GGPAY_NOTIFY_URL = egNotiUrl;
        mGGPayListener = egGGPayListener;
    }

    // The helper object
    IabHelper mHelper;
    Activity mActivity;
    /**
     * Set only after setup succeeds; pay refuses to start a purchase until then.
     */
    private boolean mIsSetup = false;

    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10086;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            // Runs on a new thread because handlePaid waits for the server's boolean verdict
            // before returning.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isResultOk = result.isSuccess();
                    // Called even when billing reported failure; a null purchase simply yields
                    // false.
                    boolean isServerEnsure = handlePaid(purchase);
                    Log.d(TAG, "---result.getResponse()---" + result.getResponse());
                    // Success requires both a successful billing result and a server confirmation.
                    // Otherwise the response code separates already-owned from plain failure.
                    if (isServerEnsure && isResultOk) {
                        UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_ok"));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, false);
                        }
                    } else if (result.getResponse() == 7) {// item already owned
                        UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed_own"));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_OWN, false);
                        }
                    }  else {
                        UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed"));
                        if (mGGPayListener != null) {
                            mGGPayListener.onResult(GGPayListener.GGPAY_FAIL, false);
                        }
                    }
                }
            }).start();
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "mGotInventoryListener: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                UiUtil.dissmissLoading(mActivity);
                Log.e(TAG, "Failed to query inventory: " + result);
                UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_buy_failed"));
                if (mGGPayListener != null) {
                    mGGPayListener.onResult(GGPayListener.GGPAY_FAIL, false);
                }
                return;
            }
            
            // The cast requires mActivity to be a PayGooglePayActivity; startbuy then launches the
            // pending purchase.
            UiUtil.dissmissLoading(mActivity);
            ((PayGooglePayActivity)mActivity).startbuy();
            
            // Hand every owned purchase to the server in the background
            List<String> skus = inventory.getAllOwnedSkus("inapp");
            // Each owned purchase is confirmed on its own thread. Only confirmed ones are
            // reported, flagged true so the listener can tell them apart from a fresh purchase.
            for (String sku : skus) {
                final Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isServerEnsure = handlePaid(purchase);
                            if (mGGPayListener != null && isServerEnsure) {
                                mGGPayListener.onResult(GGPayListener.GGPAY_SUCCESS, true);
                            }
                        }
                    }).start();
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The consumption outcome is only logged; nothing is reported to the listener.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "---->  Consumption success");
            } else {
                Log.d(TAG, "Consumption fail");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * mIsDestroyed records a destroy request; mIsProcessing marks a handlePaid call in flight,
     * during which destroy leaves disposal to handlePaid.
     */
    private boolean mIsDestroyed = false;
    private boolean mIsProcessing = false;
	/*
     * 当界面每次重新进入或者每次重新登陆时，调用该方法
	 */
    public void setupAndHandlePaid(Activity activity) {
        // The activity is kept for toasts, posting to the UI thread, the startbuy cast and the
        // server upload.
        mActivity = activity;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        UiUtil.showLoading(mActivity);
        // Setup is asynchronous; loading stays visible until setup fails or the inventory query
        // ends.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished." + result.toString());

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    UiUtil.dissmissLoading(mActivity);
                    Log.d(TAG, "Problem setting up In-app Billing: " + result.toString());
                    UiUtil.showGpConnetFail(mActivity);
                    return;
                }
                // The flag is set before the inventory query, so pay may be called from startbuy
                // within that query's callback.
                mIsSetup = true;
                checkOwnedProducts();
            }
        });
    }

    /*
     * 上传未处理的商品信息，如果成功，则进行消耗
     */
    public void checkOwnedProducts() {
        // When the helper is busy or not set up, this silently does nothing.
        if (!mHelper.getIsInProgress() && mHelper.isSetupDone()) {//检查未完成的拿出来发货并且消耗
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /*
     * 此方法进行购买逻辑，主要参数为:
     * 商品ID
     * 订单ID
     */
    public void pay(String ggGoodsId, String orderId) {
        // 如果谷歌支付正处于初始化位置，即可提示用户“还有未完成的订单”，我们需要先处理正在进行的订单。
        if (mHelper.getIsInProgress()) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_in_progress"));
            return;
        }
        if (!mIsSetup) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "ggpay_no_env"));
            return;
        }

        // The order ID travels as the developer payload, so it comes back attached to the
        // resulting purchase.
        String payload = orderId;

        try {
            mHelper.launchPurchaseFlow(mActivity, ggGoodsId, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (Exception e) {
        }

    }

    /*
     * 执行完购买后要在OnActivityResult中调用该接口
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the helper recognized and consumed this activity result.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /*
     * 生命周期需要和的Activity绑定
     * 在Activity的destroy时调用
     */
    public void destroy() {
        // If handlePaid is mid-flight, only the flag is set, and handlePaid disposes the helper
        // when it ends.
        mIsDestroyed = true;
        if (mIsProcessing) {
            Log.d(TAG, "skip destroy when processing pay result");
        }else {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        }
    }
    
    /**
     * Codes passed to onResult: success 0, already owned 1, failure -1. The boolean marks results
     * from the inventory recovery pass.
     */
    public interface GGPayListener{
        public final static int GGPAY_SUCCESS = 0;
        public final static int GGPAY_OWN = 1;
        public final static int GGPAY_FAIL = -1;
        
        public void onResult(int code, boolean fromOnQueryInventoryFinish);
    }

    private GGPayListener mGGPayListener;
    public Purchase mLastPurchase;
    /**
     * Returns true only when the server confirms the purchase. A null purchase or a disposed
     * helper returns false without contacting the server.
     */
    private boolean handlePaid(final Purchase purchase){
        boolean isServerEnsure = false;
        if(purchase != null && mHelper != null){
        	mIsProcessing = true;
            isServerEnsure = NetWorkMgr.getInstance().handleGGPayByServer(purchase, mActivity);// 上传服务器

            if (isServerEnsure) {
                mLastPurchase = purchase;
                // Consumption must be started from the UI thread. If the helper is busy it is
                // skipped, the purchase stays owned, and the next inventory query resubmits it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHelper.getIsInProgress()){//检查未完成的拿出来发货并且消耗
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }
                });
            }

            // Completes a destroy that arrived while this call was processing.
            if (mIsDestroyed) {
                mHelper.dispose();
                mHelper = null;
                Log.d(TAG, "handlePaid mHelper.dispose as destroyed");
            }
            mIsProcessing = false;
        }
        return isServerEnsure;
    }
}
