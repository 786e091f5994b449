/*
 * Routes a point-balance payment to the right screen, depending on whether the user's account is
 * bound and whether the balance covers the price. payEGPoint sends unbound users to the binding
 * screen and, for bound users, asks the server for balance and price. compareEGPointPrice then
 * picks between the recharge screen and the enough-balance screen. showView dispatches each screen
 * code either to a fragment inside NewMainDialogActivity (type "yes") or to an EGSDKMgr payway.
 * compareEGPointPrice reads NetWorkMgr.egpoint, so it is only meaningful after that query has
 * succeeded.
 */
package com.rensara.sdk.pay.egpoint;

import android.app.Activity;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.math.BigDecimal;
import java.util.Map;

public class EGPointPay {
	
    // 优玩币是否充足、余额是多少
    public static final int EGPOINT_PAY_ENOUGH = 1;
    private static final int EGPOINT_PAY_RECHAGE = 2;
    private static final int EGPOINT_PAY_BANDING = 3;
    // 绑定成功后的选择窗口
    public static final int EGPOINT_PAY_BANDING_SUCCES = 4;
	private static final String TAG = "EGPointPay";
	
	/**
	 * A null user info is treated the same as an unbound account, so logged-out users also land on
	 * the binding screen.
	 */
	private static boolean isCanPayEGPoint() {
	    EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        if(userInfo != null && userInfo.isBindAcc()) {
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * The type string is passed through unchanged so that the screen finally shown uses the same
	 * fragment-or-activity mode as the caller.
	 */
	public static void payEGPoint(final String type) {
        if (isCanPayEGPoint()) {
            payForEGAcc(type);
        } else {
            showView(type, EGPOINT_PAY_BANDING);
        }
    }
	
	private static void payForEGAcc(final String type) {
	    final Activity context = EGSDKImpl.getInstance().getContext();
	    
	    // The loading indicator is dismissed at the start of the callback, so it closes on every
	    // outcome, success or failure.
	    UiUtil.showLoading(context);
        // 查询优玩币价格是否大于商品价格
	    NetWorkMgr.getInstance().doRequestEGPointAndPrice(new NetWorkMgr.EGNetCallBack() {
            @Override
            public void onResult(int eventCode, NetWorkMgr.NetworkResult result) {
                UiUtil.dissmissLoading(context);

                // Only code 0 continues to the price comparison. Any other code becomes a toast
                // message, and no payment screen is shown.
                switch (eventCode) {
                    case 0:
                        showViewByType(type);
                        break;

                    default:
                        UiUtil.showToast(context, StateCodeUtil.getStringByCode(context, eventCode));
                        break;
                }
            }
        });
	}
	
	private static void showViewByType(final String type) {
	    // A true result means the price exceeds the balance, so recharge is offered. Equal amounts
	    // count as enough.
	    if(compareEGPointPrice()) {
            showView(type, EGPOINT_PAY_RECHAGE);
        } else {
            showView(type, EGPOINT_PAY_ENOUGH);
        }
	}
	
	/**
	 * 比较金额
	 * @return 商品价格大于优玩币余额，返回true
	 */
	public static boolean compareEGPointPrice() {
        Map<String, String> mPayInfo = EGPayMgr.getInstance().mPayInfo;
        
        // A missing or non-numeric server_price makes the BigDecimal constructor throw, which
        // aborts the comparison.
        BigDecimal bdPrice = new BigDecimal(mPayInfo.get("server_price"));
        // Converts the price into hundredths of a unit, e.g. "12.50" becomes 1250.0, to match the
        // integer point balance.
        double price = bdPrice.doubleValue() * 100;
        // Records the truncated point amount in the shared pay info as a side effect, for the
        // screens that follow.
        mPayInfo.put("egpoint", (int) price + "");
        
        String egpoint = NetWorkMgr.egpoint;
        
        // The balance string must parse as an integer. With price 1250 and balance 1250 this
        // returns false, meaning the balance is enough.
        if((int) price > Integer.valueOf(egpoint)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * 展示优玩币支付相关界面
	 * @param type
	 * @param method
	 */
	public static void showView(String type, int method) {
		// Only the exact string "yes" selects the fragment route. Null or any other value uses the
		// activity route.
		if("yes".equals(type)) {
			showViewFragment(method);
		} else {
			showViewActivity(method);
		}
	}
	
	private static void showViewFragment(int method) {
	    NewMainDialogActivity newMainDialogActivity = NewMainDialogActivity.getInstance();
	    switch (method) {
	        case EGPOINT_PAY_ENOUGH:
                newMainDialogActivity.createFragmentForDialog("EGPointEnoughPay");
                break;
            case EGPOINT_PAY_RECHAGE:
                newMainDialogActivity.createFragmentForDialog("Recharge");
                break;
            case EGPOINT_PAY_BANDING:
                newMainDialogActivity.createFragmentForDialog("PayBanding");
                break;
            case EGPOINT_PAY_BANDING_SUCCES:
                newMainDialogActivity.createFragmentForDialog("BandingSuccess");
                break;

            // Unknown method codes are ignored and show nothing.
            default:
                break;
        }
    }
	
	private static void showViewActivity(int method) {
		switch (method) {
        case EGPOINT_PAY_ENOUGH:
            EGSDKMgr.getInstance().showEGPointEnoughPayway();
            break;
        case EGPOINT_PAY_RECHAGE:
            EGSDKMgr.getInstance().showRechargePayway();
            break;
        case EGPOINT_PAY_BANDING:
            EGSDKMgr.getInstance().showBandingPayway();
            break;
        case EGPOINT_PAY_BANDING_SUCCES:
            // After a successful binding in activity mode, the balance query is rerun in fragment
            // mode instead of showing a payway directly.
            payForEGAcc("yes");
            break;
        default:
            break;
		}
	}
}
