/*
 * Hosts the SDK's account and payment screens as a dialog-sized activity that shows one fragment
 * at a time in a single container. On a fresh start, the "Action" intent extra goes to
 * createFragmentForDialog. That method maps each action string to a FragmentFactory type code and
 * a back-step mode for switchDialog, which builds the fragment and has updateAllFragment swap it
 * in. A fragment stack lets goBack return to an earlier screen. The static instance is set in
 * onCreate, and Fb and Gp receive this activity while it lives and the activity stored by
 * EGSDKImpl once it is destroyed.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.FragmentFactory;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.util.Stack;

@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NewMainDialogActivity extends FragmentActivity{
	protected static final String TAG = "NewMainLoginActivity";

	/**
	 * Set in onCreate and never cleared here, so getInstance returns null until the first dialog
	 * has been created.
	 */
	private static NewMainDialogActivity mInstance = null;
	/**
	 * History for goBack; fragments are pushed only when switchDialog gets a howBackStep above 0,
	 * and the top entry is the screen shown last.
	 */
	private Stack<BaseFragment> stack = new Stack<BaseFragment>();
	private FragmentManager fragmentManager;

	/**
	 * The fragment currently in the container; updateAllFragment removes it in the same
	 * transaction that installs the next one.
	 */
	private BaseFragment mLastFrag;
	public static NewMainDialogActivity getInstance()
	{
		return mInstance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the dialog open when the user taps outside it, so it closes only through its own
		// screens or the back key.
		setFinishOnTouchOutside(false);
		setContentView(RUtils.getLayoutId(this, "eg_new_account_fragment_layout"));
		mInstance = this;
		
		EGSDKMgr.getInstance().addActivity(mInstance);
		fragmentManager = getSupportFragmentManager();

		// Must run after setContentView, because it looks up the root LinearLayout in the inflated
		// layout.
		changeDialogSize();

		Fb.getInstance().setActivity(this);
		Gp.getInstance().setActivity(this);
		Gp.getInstance().init(mInstance);
		// When the activity is recreated with saved state, the first screen is not built again, so
		// it is not added a second time on top of restored fragments.
		if(savedInstanceState == null){
			parseIntent(getIntent());
		}
	}

	private void parseIntent(Intent i){
		String action = i.getStringExtra("Action");

		createFragmentForDialog(action);
	}

	public void goBack() {
		// Needs two entries: with stack [A, B] it pops B and shows A, which stays on the stack;
		// with one entry or none, nothing changes.
		if (stack.size() >= 2) {
			stack.pop();
			BaseFragment fragment = stack.peek();
			updateAllFragment(fragment);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reports EG_CODE_CANCEL through the game's login callback after the default back
		// handling, whichever screen is showing, including payment screens.
		EGSDKImpl.getInstance().setUserCancelCallback();
	}

	/**
	 * howBackStep 0 shows the fragment with no history. 1 pushes the new fragment. 2 also pushes
	 * the screen shown before it, if any, so goBack from the new one returns there.
	 */
	public void switchDialog(int type, int howBackStep) {
		// Trace with A shown and howBackStep 2: the stack gains A and then the new fragment, so a
		// later goBack returns to A. With 1 only the new fragment is pushed, and with 0 the stack
		// is left as it is.
		BaseFragment fragment = FragmentFactory.createNewFragment(type);

		if (howBackStep > 1 && mLastFrag != null) {
			stack.add(mLastFrag);
		}
		if (howBackStep > 0) {
			stack.add(fragment);
		}
		updateAllFragment(fragment);
	}


	public void createFragmentForDialog(String action) {
		EGUtil.log(TAG, TAG+"--------->" + action);
		// A null action is handled as "Login". An action that matches no branch shows nothing and
		// leaves the current screen in place.
		if (action == null) {
			createFragmentForDialog("Login");
		} else if (action.contentEquals("Loginentry")) {
			switchDialog(101, 0);
		} else if (action.contentEquals("Login")) {
			switchDialog(102, 0);
		} else  if (action.contentEquals("Reg")) {
			switchDialog(103, 0);
		} else if (action.equals("Email")) 
		{
			switchDialog(1103, 2);
		}else if (action.equals("GooglePay")){ //pay-----------------------------------
			// Only this branch swaps the header background, and no other branch sets it back.
			changePaymentDialogHeader();
			switchDialog(2101, 0);
		}else if(action.equals("EGPointEnoughPay")){
			switchDialog(2102, 0);
		}else if(action.equals("BandingSuccess")){
			switchDialog(2103, 0);
		}
		else if(action.equals("Recharge")){//充值支付
			switchDialog(2104, 0);
		}else if(action.equals("PayBanding")){//绑定成功支付
			switchDialog(2105, 0);
		}else if(action.equals("BindAccount")){//账号绑定
			switchDialog(2106, 1);
		}else if(action.equals("BindEmail")){//邮箱绑定
			switchDialog(2107, 0);
		}else if(action.equals("BindTips")){//绑定提示
			switchDialog(1104, 1);
		}else if(action.equals("BindAll")){//都绑定后的提示
			switchDialog(1105, 2);
		}
	}


	private void changePaymentDialogHeader() {
		Drawable drawable = RUtils.getDrawable(mInstance, "eg_new_pay_bg");
		LinearLayout ll= (LinearLayout) findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
		ll.setBackground(drawable);
	}

	private void updateAllFragment(BaseFragment fragment) {

		// Removes the old fragment and replaces the container in one transaction.
		// commitAllowingStateLoss lets this run even after state has been saved, but the change
		// may then be lost if the activity is restored.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (mLastFrag != null) {
			transaction.remove(mLastFrag);
		}
		mLastFrag = fragment;
		// A null fragment leaves the container empty and mLastFrag null.
		if (mLastFrag != null) {
			// replace the new one or add one in container build by name
			transaction.replace(RUtils.getViewId(mInstance, "eg_new_account_login_frame"), fragment);
		}
		transaction.commitAllowingStateLoss();
	}


	private void changeDialogSize() {

		LinearLayout ll= (LinearLayout) findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
		EGUtil.log(TAG, TAG+"--------->changeDialogSize");
		// The cast requires the LinearLayout's parent to be a FrameLayout.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ll.getLayoutParams();
		float fDensity = getDensity();
		// Converts dp to pixels and rounds to the nearest pixel. At density 2.0 this gives a
		// height of 588, and a width of 640 in portrait or 836 in landscape.
		lp.height = (int) (294 * fDensity + 0.5f);
		if (isPortrait()) {
			lp.width = (int) (320 * fDensity + 0.5f);
		}else  {
			lp.width = (int) (418 * fDensity + 0.5f);
		}
		
		ll.setLayoutParams(lp);
	}

	private float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		Fb.getInstance().onActivityResult(requestCode, resultCode, data);
		Gp.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		if (stack != null) {
			stack = null;
		}

		// Points Fb and Gp back at the activity that EGSDKImpl.init stored, so they no longer
		// refer to this destroyed activity.
		Fb.getInstance().setActivity(EGSDKImpl.getInstance().getContext());

		Gp.getInstance().setActivity(EGSDKImpl.getInstance().getContext());

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Gp.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		Gp.getInstance().onStop();
		// Hides any loading indicator so it does not stay up after the dialog is no longer
		// visible.
		UiUtil.dissmissLoading(this);
		super.onStop();
	}

	public void createFragmentForDialog(String action,boolean isCheckAccountFragment){
		if (isCheckAccountFragment) {
			// Drops all history before the new screen is shown, so goBack can reach only screens
			// pushed from here on.
			stack.clear();
			
		}
		createFragmentForDialog(action);
	}


	private boolean isPortrait() {
		int mOrientation = this.getResources().getConfiguration().orientation;
		return mOrientation == Configuration.ORIENTATION_PORTRAIT;
	}

}
