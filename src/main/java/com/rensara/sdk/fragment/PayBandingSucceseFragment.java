/*
 * Shows one button after binding succeeds; tapping it asks the shared NewMainDialogActivity
 * instance to build its "GooglePay" fragment, taking the user back to the third-party payment
 * flow.
 */
package com.rensara.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.utils.RUtils;

/**
 * @category EG注册账号
 */
public class PayBandingSucceseFragment extends BaseFragment {

    private Button payContinue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(context, RUtils.getLayoutId(context, "eg_new_pay_gamepay_banding_fragment_layout"), null); 
		// Unlike the sibling fragments, the id is resolved against the inherited context rather
		// than getActivity().
		payContinue = (Button) view.findViewById(RUtils.getViewId(context, "eg_new_pay_banding_success_btn"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is set only after onCreateView has filled the button field.
		initListeners();
	}

    /**
     * 说明指示字符串View添加点击监听事件
     */
    private void initListeners() {
        payContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//直接回到第三方界面
				NewMainDialogActivity.getInstance().createFragmentForDialog("GooglePay");

			}
		});
     
    }
}
