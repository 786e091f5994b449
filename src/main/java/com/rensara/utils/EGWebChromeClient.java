/*
 * Lets web pages in a WebView upload files by opening a system chooser through the activity's
 * startActivityForResult. The three openFileChooser overloads take the single-Uri callback. Each
 * stores it here and, when the activity's class is exactly Center, on the Center as well, then
 * starts an ACTION_GET_CONTENT chooser for any type under FILECHOOSER_RESULTCODE.
 * onShowFileChooser handles the Uri[] callback, keeps it only on the Center and starts the intent
 * the page's parameters build under REQUEST_SELECT_FILE. The activity's result handling can tell
 * the two requests apart by these codes.
 */
package com.rensara.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rensara.sdk.activity.Center;

/**
 * 类名 EGWebChromeClient
 * <p>
 * SDK网页文件选择上传器
 */
public class EGWebChromeClient extends WebChromeClient {

    private Activity activity = null;

    private ValueCallback<Uri> mUploadMessage;

    /**
     * These are request codes supplied by the caller, and both default to 0 until the constructor
     * sets them.
     */
    private int FILECHOOSER_RESULTCODE = 0;

    private int REQUEST_SELECT_FILE = 0;

    /**
     * 构造方法
     *
     * @param activity 上下文
     * @param fileChooserResultCode 文件选择标识参数
     * @param selectFile 文件选择标识参数
     */
    public EGWebChromeClient(Activity activity, int fileChooserResultCode, int selectFile) {
        this.activity = activity;
        FILECHOOSER_RESULTCODE = fileChooserResultCode;
        REQUEST_SELECT_FILE = selectFile;
    }

    /**
     * 打开文件选择器
     * @param uploadMsg 文件结果传输接口
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Comparing getClass() excludes subclasses of Center, which get only the local copy of the
        // callback.
        if (activity.getClass() == Center.class) {
            ((Center) activity).mUploadMessage = uploadMsg;
        }
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, RUtils.getString(activity,"eg_string_file_choose")), FILECHOOSER_RESULTCODE);
    }

    /**
     * 打开文件选择器
     *  @param uploadMsg 文件结果传输接口
     *  @param acceptType 接受类型
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        if (activity.getClass() == Center.class) {
            ((Center) activity).mUploadMessage = uploadMsg;
        }
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, RUtils.getString(activity,"eg_string_file_choose")), FILECHOOSER_RESULTCODE);
    }

    /**
     * 打开文件选择器
     *  @param uploadMsg 文件结果传输接口
     *  @param acceptType 接受类型
     *  @param capture
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (activity.getClass() == Center.class) {
            ((Center) activity).mUploadMessage = uploadMsg;
        }
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, RUtils.getString(activity,"eg_string_file_choose")), FILECHOOSER_RESULTCODE);
    }

    /**
     * API 21及以上：打开文件选择器
     *  @param webView
     *  @param filePathCallback
     *  @param fileChooserParams
     *
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A pending callback is first answered with null, so the earlier request is completed
        // before it is replaced. The cast is unchecked, so the activity must be a Center or a
        // ClassCastException is thrown.
        if (((Center) activity).uploadMessage != null) {
            ((Center) activity).uploadMessage.onReceiveValue(null);
            ((Center) activity).uploadMessage = null;
        }

        ((Center) activity).uploadMessage = filePathCallback;

        boolean isAvailable = true;

        Intent intent = fileChooserParams.createIntent();
        // If no app can handle the intent, the stored callback is dropped and a toast is shown.
        // Returning false tells the WebView this client will not deliver a result.
        try {
            activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            ((Center) activity).uploadMessage = null;
            UiUtil.showToast(activity, RUtils.getString(activity,"eg_string_file_upload_nouse"));
            isAvailable = false;
        }

        return isAvailable;
    }
}
