/*
 * Runs the runtime-permission flow behind the SDK's prompts. requestPermission checks grants and,
 * when any is missing, shows one of two dialogs: an explanation dialog that leads to the system
 * request, or a dialog offering exit or the app settings page. getRequestPermissionsResult takes
 * the results afterwards and loops back into the same two dialogs on denial. The choice between
 * them rests on the system rationale check together with the static fragShow flag, which the
 * explanation dialog clears once the user agrees.
 */
package com.rensara.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.rensara.sdk.mgr.EGSDKMgr;

/**
 * 检查敏感权限 工具类。
 * 1. 敏感权限统一在一个集合里面。直接检查该集合里的。
 * 2. 权限请求入口统一。
 */
public class PermissionUtils {

	/**
	 * 申请权限灰请标识.
	 */
	public static final int PERMISSION_MULTIPLE = 200;
	/**
	 * 检查权限时需要打印的log标签.
	 */
	private static final String TAG = "PermissionUtils";

	/**
	 * Starts true and is set false when the user accepts the explanation dialog; it is private and
	 * no code here sets it back, so afterwards a missing rationale sends requestPermission to the
	 * settings dialog.
	 */
	private static boolean fragShow = true;

	public static String[] perForSdStore = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * 检测 cp 是否直接点击了检查的 CP 如果点击了 需要检查是否重新授权了。
	 */
	public static boolean isCpDoCheck = false;

	/**
	 * 检测敏感权限.
	 * 
	 * @param activity
	 *            activity
	 * @param checkPers
	 *            检测的敏感权限
	 * @return 是否全部允许
	 */
	public static boolean requestPermission(Fragment fragment, Activity activity, String[] checkPers, int requestcode) {
		// 1. 检测是否全部允许
		boolean isAllow = hasSelfPermissions(activity, checkPers);
		// 1. 如果没有全部允许
		if (!isAllow) {
			// True if the system would show a rationale for at least one permission, which happens
			// after an earlier plain denial.
			boolean isShowAgain = shouldShowReqRationale(activity, checkPers);
			// Trace: on the first call fragShow is true, so the else branch shows the explanation
			// dialog even with no rationale; once the user has accepted it, no rationale leads to
			// the exit-or-settings dialog.
			if (!isShowAgain && !fragShow) {// 2.2 询问图形
				showMessageDilog(fragment, activity, checkPers, requestcode);
			} else {

				showReqPerDilogFirst(fragment, activity, checkPers, requestcode);
			}
		}
		// Returns at once with the current state; a grant made through the dialogs is not
		// reflected here and arrives later through the permission callback for requestcode.
		return isAllow;
	}

	/**
	 * 请求权限统一回调入口.
	 * 
	 * @param activity
	 * @param permissions
	 *            权限
	 * @param grantResults
	 *            授权结果
	 * @return 返回是否
	 */
	public static boolean getRequestPermissionsResult(Fragment fragment, Activity activity, String[] permissions,
			int[] grantResults) {
		boolean isAllow = false;
		// Any denied entry, or an empty result array, counts as failure and leads to a dialog
		// again.
		if (isGrantResult(grantResults)) {
			isAllow = true;
		} else {
			boolean isShowAgain = shouldShowReqRationale(activity, permissions);
			// Unlike requestPermission, fragShow is not consulted here, so no rationale after a
			// denial always picks the exit-or-settings dialog.
			if (!isShowAgain) {// 2.2
				// 询问图形
				// 1. 如果没有勾选
				showMessageDilog(fragment, activity, permissions, PERMISSION_MULTIPLE);
			} else {
				// The re-request always uses PERMISSION_MULTIPLE, whatever code the first request
				// used, so the callback must handle that code.
				showReqPerDilogFirst(fragment, activity, permissions, PERMISSION_MULTIPLE);
			}

		}
		return isAllow;
	}

	/**
	 * 是否开启部分权限.
	 * @param grantResults 授权操作.
	 * @return 返回该项权限是否开启
	 */
	public static boolean isGrantResult(int[] grantResults) {

		boolean isOpen = false;
		// Example: {0, 0} gives true, {0, -1} returns false at the second entry, and an empty
		// array gives false.
		if (grantResults.length > 0) {
			for (int granresult : grantResults) {
				if (granresult != PackageManager.PERMISSION_GRANTED) {
					return isOpen;
				}
			}
			isOpen = true;
		}
		return isOpen;
	}

	/**
	 * 检测某些权限是都允许.
	 * 
	 * @param context
	 *            context
	 * @param checkPers
	 *            敏感权限集合
	 * @return 是否运行
	 */
	public static boolean hasSelfPermissions(Context context, String[] checkPers) {
		boolean isAllow = false;

		// All permissions must be granted; an empty array yields true, while a null context makes
		// any non-empty check fail.
		for (String string : checkPers) {
			if (context != null && ContextCompat.checkSelfPermission(context, string) == PackageManager.PERMISSION_GRANTED) {
				// 1. 允许继续往下走
			} else {
				return isAllow;
			}
		}
		isAllow = true;
		return isAllow;
	}

	/**
	 * 检测是否有拒绝的权限.
	 * 
	 * @param activity
	 *            activity
	 * @param perStr
	 *            权限
	 * @return 是否有被拒绝的权限
	 */
	public static boolean shouldShowReqRationale(Activity activity, String[] perStr) {
		boolean isShow = false;
		// Stops at the first permission that wants a rationale; an empty array gives false.
		for (String string : perStr) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, string)) {
				isShow = true;
				return isShow;
			}
		}
		return isShow;
	}

	/**
	 * Opens the system details page for this app's own package, where the user can switch
	 * permissions on by hand.
	 */
	private static void intentSettings(Activity activity) {

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);

	}

	/**
	 * 权限被拒绝后的提示，可退出或跳转到设置页开启。
	 * 
	 * @param activity
	 *            activity
	 * @param permission
	 *            授权的权限集合
	 * @param permissionCode
	 *            权限请求标识
	 */
	private static void showMessageDilog(Fragment fragment, final Activity activity, final String[] permission,
			final int permissionCode) {

		// The positive button hands off to the SDK manager's killProgress and the negative one
		// opens the settings page; this dialog requests nothing itself.
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));

		dialog.setTitle(RUtils.getString(activity,"eg_string_user_permission_tips")).setMessage(RUtils.getString(activity,"eg_string_user_permission_tips_content"))
				.setPositiveButton(RUtils.getString(activity,"eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						EGSDKMgr.getInstance().killProgress();
					}
				}).setNegativeButton(RUtils.getString(activity,"eg_string_user_permission_dilog_nag"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						intentSettings(activity);
					}
				}).create().show();

	}

	/**
	 * 首次授权提示。. 先自己提示， 在点击确定后，设置一个忽略标志。
	 * 
	 * @param activity
	 *            activity
	 * @param permission
	 *            授权的权限集合
	 * @param permissionCode
	 *            权限请求标识
	 */
	private static void showReqPerDilogFirst(Fragment fragment, final Activity activity, final String[] permission, final int permissionCode) {

		if (UiUtil.isFinish(activity)) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));

		dialog.setTitle(RUtils.getString(activity,"eg_string_user_permission_tips")).setMessage(RUtils.getString(activity,"eg_string_user_permission_tips_content"))
				.setPositiveButton(RUtils.getString(activity,"eg_string_user_permission_dilog_pro"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						// Cleared before the request so that later requestPermission calls can
						// pick the settings dialog when no rationale is shown.
						fragShow = false;

						// Requesting through the fragment routes the outcome to that fragment's
						// permission callback with permissionCode.
						fragment.requestPermissions(permission, permissionCode);
					}
				}).setNegativeButton(RUtils.getString(activity,"eg_string_user_permission_dilog_nag_onece"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Declining only closes the dialog and leaves fragShow unchanged, so a
						// user who never accepted gets this dialog again next time.
						dialogInterface.dismiss();

					}
				}).create().show();

	}

	/**
	 * 初始化第一次进来没有权限的提示dialog.
	 * @param activity activity
	 * @param checkPers 需要请求的权限
	 */
	public static void showCpFirstReqPerDilog(final Activity activity, final String[] checkPers) {
		if (UiUtil.isFinish(activity)) {
			return;
		}
		// Not cancelable, so the user must choose between the system request and the SDK manager's
		// killProgress.
		new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert")).setCancelable(false).setTitle(RUtils.getString(activity, "eg_string_user_permission_tips"))
				.setMessage(RUtils.getString(activity, "eg_string_user_permission_tips_content")).setPositiveButton(RUtils.getString(activity, "eg_string_user_permission_dilog_pro"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						// Requests through the activity, so the result reaches the activity's
						// permission callback rather than a fragment's.
						ActivityCompat.requestPermissions(activity, checkPers, PERMISSION_MULTIPLE);
					}
				}).setNegativeButton(RUtils.getString(activity, "eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						EGSDKMgr.getInstance().killProgress();
					}
				}).create().show();

	}

	/***
	 * 显示第二次以后请求没有授权的提示.
	 * @param activity activity
	 * @return 创建好的提示框，activity 已结束时返回 null
	 */
	public static AlertDialog showResumeDialog(final Activity activity) {
		// Returns null instead of a dialog when the activity is gone, so callers must check before
		// showing.
		if (UiUtil.isFinish(activity)) {
			return null;
		}
		/**
		 * 初始化false
		 */
		isCpDoCheck = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, RUtils.getStyleId(activity, "Theme.AppCompat.Light.Dialog.Alert"));

		// The dialog is only created, not shown; the caller shows it, and since it is not
		// cancelable one of its two buttons must close it.
		return builder.setCancelable(false).setTitle(RUtils.getString(activity,"eg_string_user_permission_tips")).setMessage(RUtils.getString(activity,"eg_string_user_permission_tips_content"))
				.setPositiveButton(RUtils.getString(activity,"eg_string_user_permission_dilog_nag"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Marks that the user went to settings from here, so code reading
						// isCpDoCheck later can tell whether to recheck the grants.
						isCpDoCheck = true;
						intentSettings(activity);
					}
				}).setNegativeButton(RUtils.getString(activity,"eg_string_user_permission_msg_dilog_pro"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						EGSDKMgr.showPerDialog = -1;
						EGSDKMgr.getInstance().killProgress();
					}
				}).create();

	}

}
