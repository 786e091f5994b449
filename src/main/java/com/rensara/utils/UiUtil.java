/*
 * Shows toasts, loading spinners and alert dialogs for SDK screens, posting UI work to the
 * activity's main thread where needed. Loading dialogs are tracked in two static fields, mDialog
 * for the latest one and list for every one created, so dissmissLoading can close the latest and
 * any others still on screen. isFinish is the shared guard that skips UI work for a missing,
 * finishing or destroyed activity; PermissionUtils uses it too.
 */
package com.rensara.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.TextView;
import android.widget.Toast;

import com.rensara.sdk.mgr.EGLoginBindMgr;
import com.rensara.sdk.mgr.EGSDKMgr;

import java.util.ArrayList;
import java.util.Iterator;

public class UiUtil {

	private static final String TAG = "UiUtil";
	/**
	 * The most recently created loading dialog; each showLoading call overwrites it.
	 */
	private static Dialog mDialog;

	/**
	 * Every loading dialog created and not yet removed; it lets earlier dialogs still be dismissed
	 * after mDialog has moved on.
	 */
	private static ArrayList<Dialog> list = new ArrayList<Dialog>();

	/**
	 * 显示提示.
	 * 
	 * @param mActivity activity
	 * @param stringId   stringid
	 */
	public static void showToast(final Activity mActivity, int stringId) {
		// A null activity is ignored; an unknown stringId makes getString throw.
		if (mActivity != null) {
			String info = mActivity.getResources().getString(stringId);
			showToast(mActivity, info);
		}
	}

	/**
	 * 显示提示.
	 *
	 * @param mActivity activity
	 * @param info   info
	 */
	public static void showToast(final Activity mActivity, final String info) {
		if (mActivity != null) {
			// Toasts need a thread with a looper, so the call is posted to the UI thread and may
			// run after this method returns.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 显示Loading.
	 * 
	 * @param mActivity activity
	 * @param dialogString Loading 显示的内容
	 */
	public static void showLoading(final Activity mActivity, final String dialogString, final boolean cancelable) {

		// The activity is checked here on the calling thread; the posted runnable does not check
		// again.
		if (isFinish(mActivity)) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				// Style, layout and view are found by name; the layout must contain a TextView
				// with id eg_progress_text, or tv is null.
				mDialog = new Dialog(mActivity, mActivity.getResources().getIdentifier("EGThemeDialog", "style", mActivity.getPackageName()));
				EGUtil.log(TAG, "------------------" + mDialog.toString());
				mDialog.setContentView(mActivity.getResources().getIdentifier("eg_progress_dialog", "layout", mActivity.getPackageName()));
				TextView tv = (TextView) mDialog.findViewById(mActivity.getResources().getIdentifier("eg_progress_text", "id", mActivity.getPackageName()));
				tv.setText(dialogString);
				tv.setTextColor(Color.WHITE);
				mDialog.setCancelable(cancelable);
				// Added before show so that dissmissLoading can find it even after a newer loading
				// dialog replaces mDialog.
				list.add(mDialog);
				mDialog.show();
			}
		});

	}

	@SuppressLint("NewApi")
	static boolean isFinish(Activity mActivity) {
		return mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed();
	}

	/**
	 * 显示Loading.
	 * 
	 * @param mActivity activity
	 * @param dialogString Loading 显示的内容
	 */
	public static void showLoading(final Activity mActivity, final String dialogString) {

		if (isFinish(mActivity)) {
			return;
		}
		// Defaults to a cancelable dialog, so the back key can close it.
		showLoading(mActivity, dialogString, true);
	}

	/**
	 * 显示Loading.
	 * @param mActivity activity
	 */
	public static void showLoading(final Activity mActivity) {

		if (isFinish(mActivity)) {
			return;
		}
		String loadingString = RUtils.getString(mActivity,"eg_string_user_login_loading");
		showLoading(mActivity, loadingString);

	}

	/**
	 * 取消Loading.
	 * 
	 * @param mActivity activity
	 */
	public static void dissmissLoading(final Activity mActivity) {

		if (isFinish(mActivity)) {
			return;
		}
		// Only a showing latest dialog triggers cleanup; if the user already cancelled mDialog,
		// earlier dialogs in list stay open until a later call.
		if (mDialog != null && mDialog.isShowing()) {

			EGUtil.log(TAG, "-----------dismiss-------" + mDialog.toString());
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDialog != null) {
						mDialog.dismiss();
						list.remove(mDialog);
					}
					mDialog = null;
					// Example: showLoading twice creates A then B with mDialog at B; here B is
					// dismissed and removed, then the loop dismisses A and removes it, leaving
					// list empty. Entries no longer showing are kept.
					if (list.size() > 0) {
						Iterator<Dialog> iter = list.iterator();
						while (iter.hasNext()) {
							Dialog dialog = iter.next();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								iter.remove();
							}
						}

					}
				}
			});

		}

	}

	/***
	 * 显示提示框，确认后可选择关闭当前 activity.
	 */
	private static void showAlertDialog(final Activity activity, String message, final boolean isFinishActivity) {

		if (isFinish(activity)) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));

		dialog.setMessage(message).setPositiveButton(RUtils.getString(activity, "eg_string_alter_tips_confirm"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				dialogInterface.dismiss();
				// Only when asked to does confirming also close the activity hosting the dialog.
				if (isFinishActivity) {
					EGUtil.log(TAG, "know the google play acc not availe...");
					activity.finish();
				} else {
					EGUtil.log(TAG, "know the remove bound tips...");
				}

			}
		}).create().show();

	}

	/**
	 * 隐藏手机底部的虚拟按钮 .
	 */
	public static void hideBottomUiMenu(Activity activity) {

		// HONEYCOMB is 11 and KITKAT is 19: levels 12 to 18 hide only the navigation bar, 19 and
		// up add sticky immersive mode so a swipe shows the bars briefly, and 11 or lower changes
		// nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// low api
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// for new api versions.
			View decorView = activity.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}

	}

	/**
	 * 关联失败提示.
	 * 
	 * @param activity activity
	 */
	public static void showGpConnetFail(final Activity activity) {

		showAlertDialog(activity, RUtils.getString(activity, "eg_string_gp_no_account_tip_message"), true);
	}

	public static void showRmBindTips(final Activity activity) {
		showAlertDialog(activity, RUtils.getString(activity, "eg_new_string_remove_bind_dialog_tips"), false);

	}

	public static void showTipsGuestBound(final Activity activity, final String message) {
		if (isFinish(activity)) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));
				dialog.setMessage(message).setPositiveButton(RUtils.getString(activity, "eg_string_alter_tips_confirm"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For a guest login, confirming opens the login entry view; otherwise it
						// just closes the tip.
						if (EGLoginBindMgr.getInstance().isGameGuestLogin) {
							EGSDKMgr.getInstance().showLoginEntryView();
						} else {
							dialog.dismiss();
						}

					}
				}).create().show();
			}
		});
	}

	public static void showSslErroDialog(Activity activity, final SslErrorHandler mHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(RUtils.getString(activity, "eg_new_ssl_erro_tips"));
		builder.setPositiveButton(RUtils.getString(activity, "eg_new_ssl_erro_contunie_btn"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.proceed();
			}
		});
		builder.setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_dilog_nag_onece"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mHandler.cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key on release cancels the pending SSL handler and closes the dialog,
				// consuming the event so no further back handling runs.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					mHandler.cancel();
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
