/*
 * Shown when the user lacks enough E-points. It displays the remaining balance and offers either a
 * recharge through H5PayActivity, which finishes the host, or a return to the payment view. The
 * balance is whatever NetWorkMgr.egpoint holds when the screen opens, placed into a string
 * resource template.
 */
package com.rensara.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensara.sdk.activity.H5PayActivity;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.RUtils;

/**
 * @category E点不足提醒界面
 */
public class PayRechargeEGPointNewFragment extends BaseFragment {


    private View view;
    private Activity mActivity;
    private Button rechargeBtn;
    private TextView egpointTv;
	private ImageButton closeBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_gamepay_notenough_fragment_layout"), null);
		// Set before getView, which resolves ids against it.
		mActivity = getActivity();
		egpointTv = (TextView) getView("eg_new_pay_eg_dian_tv");
		rechargeBtn = (Button) getView("eg_new_pay_recharge2h5_btn");
		closeBtn =  (ImageButton) getView("eg_new_gamepay_close_img");
		return view;
	}

	private View getView(String name) {
		return view.findViewById(RUtils.getViewId(mActivity, name));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The balance is filled in before the listeners are set; both rely on views set in
		// onCreateView.
		initDatas();
		initListeners();
	}

    /**
     * 说明指示字符串View添加点击监听事件
     */
    private void initListeners() {
    	rechargeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, H5PayActivity.class);
	            context.startActivity(intent);
	            context.finish();
			}
		});
        
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes back to the payment view through EGSDKMgr instead of finishing the host.
				EGSDKMgr.getInstance().showPayviewByBack(mActivity);
			}
		});
    }

    /***
     * 初始化显示剩余的EG币数量.
     */
    private void initDatas(){
    	String egpoint  = RUtils.getString(context,"eg_new_pay_tv_eg_dian");
    	// Replaces the "+++" marker in the template with the balance string.
    	egpoint = egpoint.replace("+++", NetWorkMgr.egpoint);//剩余的E点数量
    	egpointTv.setText(egpoint);
    }
}
