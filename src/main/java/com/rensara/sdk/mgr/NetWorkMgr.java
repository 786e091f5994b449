/*
 * Builds signed HTTP requests for login, registration, account binding, payment and configuration
 * endpoints, sends them through EGHttpUtil and hands the parsed results to callbacks. Most methods
 * fill a fresh parameter map, add a "sign" entry from EGUtil.getRsaSign computed over the entries
 * already present, and then either run the request inside EGTurAsyncTask.runAsyncParallel or pass
 * the map to doReqForEGNetCall or doReqForEGNetCallWithDeviceId. Shared inputs come from the
 * EGSDKImpl singleton (app id, CHANNEL_ID, current user, context) and from EGPayMgr's mPayInfo
 * map. Login paths write the resulting user into EGLoginMgr's mUserInfo, and some lookups cache
 * their result in EGPayMgr or EGLoginBindMgr.
 */
package com.rensara.sdk.mgr;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.bean.ActInfo;
import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.pay.gp.Purchase;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGTurAsyncTask;
import com.rensara.utils.EGUtil;
import com.rensara.utils.StateCodeUtil;
import com.rensara.utils.UiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Used through the lazily created instance from getInstance. It keeps no per-request state: each
 * request builds its own parameter map.
 */
public class NetWorkMgr {
    private static NetWorkMgr mInstance;
    private static String TAG = "NetWorkMgr";

    /**
     * Messages stored in NetworkResult.result: index 0 is set by networkErr and index 1 by
     * serverErr.
     */
    private static String[] reasons = {"please check your network", "server is error"};

    public static String egpoint = "-100";

    /**
     * Creates the instance on the first call, without locking. Later calls return that same
     * object.
     */
    public static NetWorkMgr getInstance() {

        if (mInstance == null) {
            mInstance = new NetWorkMgr();
        }
        return mInstance;
    }

    /**
     * Holds a status code and a string that is either an error message or a payload value. The
     * code starts at NO_NETWORK, so a result that no parser updates reads as a network failure.
     */
    public static class NetworkResult {
        public int code = StateCodeUtil.NO_NETWORK;
        public String result;

        public void networkErr() {
            code = StateCodeUtil.NO_NETWORK;
            result = reasons[0];
        }

        public void serverErr() {
            code = StateCodeUtil.SERVER_ERROR;
            result = reasons[1];
        }
    }

    /**
     * The code is passed both as an argument and inside the result. The failure paths of doBindFb
     * and doBindGp pass 2 with a null result, so implementations must accept a null result.
     */
    public interface EGNetCallBack {
        /**
         * @param code   0 on success
         * @param result the parsed response
         */
        void onResult(int code, NetworkResult result);
    }

    /**
     * @param method        GET or POST
     * @param url           the get or post url
     * @param params        the get or post params
     * @param egNetCallBack receives the parsed result; not called when nothing could be parsed
     */
    public void doReqForEGNetCall(final EGHttpUtil.Method method, final String url, final Map<String, String> params, final NetWorkMgr.EGNetCallBack egNetCallBack) {


        // Building the URL, sending, parsing and calling back all happen inside the submitted
        // Runnable. The method therefore returns before any request is made.
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {


                String reqResult = null;
                NetworkResult networkResult = null;
                // GET encodes params into the URL and POST sends them as the body, and each has
                // its own parser. Any other method value leaves networkResult null, so no request
                // is sent and the callback is skipped.
                if (method == EGHttpUtil.Method.GET) {
                    String getUrl = EGHttpUtil.pingGetUrl(url, params);
                    reqResult = EGHttpUtil.doGet(getUrl);
                    networkResult = EGParserJson.parserGetResult(reqResult);
                } else if (method == EGHttpUtil.Method.POST) {
                    reqResult = EGHttpUtil.doPost(url, params);
                    networkResult = EGParserJson.parserPostJson(reqResult);
                }

                // Logging comes before the null check, so responses that fail to parse are still
                // recorded.
                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + reqResult);

                // When the parser returns null, the callback is never called.
                if (egNetCallBack != null && networkResult != null) {
                    egNetCallBack.onResult(networkResult.code, networkResult);
                }
            }
        });
    }

    /**
     * Same flow as doReqForEGNetCall, except that device_id and sign are first written into the
     * caller's own map inside the task. The map must therefore be mutable, and the signature
     * covers every field the caller added plus the device id.
     */
    public void doReqForEGNetCallWithDeviceId(final EGHttpUtil.Method method, final String url, final Map<String, String> params, final NetWorkMgr.EGNetCallBack egNetCallBack) {

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {

                // This must run before the URL or body is built, or device_id and sign would not
                // be sent.
                addDeveiceIdAndSign(params);

                String reqResult = null;
                NetworkResult networkResult = null;
                if (method == EGHttpUtil.Method.GET) {
                    String getUrl = EGHttpUtil.pingGetUrl(url, params);
                    reqResult = EGHttpUtil.doGet(getUrl);
                    networkResult = EGParserJson.parserGetResult(reqResult);
                } else if (method == EGHttpUtil.Method.POST) {
                    reqResult = EGHttpUtil.doPost(url, params);
                    networkResult = EGParserJson.parserPostJson(reqResult);
                }

                EGUtil.log(TAG, "doReqForEGNetCall " + url + " " + reqResult);

                if (egNetCallBack != null && networkResult != null) {
                    egNetCallBack.onResult(networkResult.code, networkResult);
                }
            }
        });
    }


    /**
     * device_id is inserted before the signature is computed, so sign covers it. sign goes in last
     * so it is not part of its own input. A NullPointerException from the id lookup leaves both
     * keys out, and one from getRsaSign leaves only sign out. The exception is printed and
     * swallowed, so the request still goes out.
     */
    private void addDeveiceIdAndSign(Map<String, String> map) {
        Activity activity = EGSDKImpl.getInstance().getContext();
        try {
            String deviceid = EGUtil.getAdvertiseIdInThread(activity);
            map.put("device_id", deviceid);
            String sign = EGUtil.getRsaSign(map);
            map.put("sign", sign);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the pay info's goods_id under the key good_id, plus uid and access_token when a user
     * is logged in. The map is signed on the calling thread before the GET is queued, so no
     * device_id is included.
     */
    public void doRequestEGPointAndPrice(NetWorkMgr.EGNetCallBack egNetCallBack) {
        EGUtil.log(TAG, "doRequestEGPointAndPrice.........");
        Map<String, String> payinfo = EGPayMgr.getInstance().mPayInfo;
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> map = new HashMap<>();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
            map.put("access_token", userInfo.token);
        }
        map.put("good_id", payinfo.get("goods_id"));
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);
        doReqForEGNetCall(EGHttpUtil.Method.GET, "https://sdk-api.example/gamepaysdk/eg_pay/pre_data", map, egNetCallBack);
    }


    /**
     * Builds an order-creation POST from the current user and EGPayMgr's pay info. If mPayInfo is
     * null nothing is sent and the callback is never called. device_id and sign are added later,
     * inside the task, after every field below is already in the map.
     */
    public void doGetPurchaseOrderId(String order_type, final EGNetCallBack callback) {
        EGUtil.log(TAG, "doGetPurchaseOrderId ......");
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> payinfo = EGPayMgr.getInstance().mPayInfo;
        Map<String, String> map = new HashMap<>();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
            map.put("cp_uid", userInfo.uid);
        }
        if (payinfo != null) {
            map.put("order_type", order_type);
            map.put("goods_count", "1");
            map.put("app_id", EGSDKImpl.getInstance().getAppId());
            map.put("app_platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
            map.put("os", "android ");
            map.put("phone_model", EGUtil.getLocalInfo());
            map.put("pay_description", payinfo.get("pay_description"));
            map.put("server_id", payinfo.get("server_id"));
            map.put("role_id", payinfo.get("role_id"));

            // A missing or empty weight is sent as "0", so the field is always present. For
            // example, a null weight sends "0" and "5" sends "5".
            if (!TextUtils.isEmpty(payinfo.get("weight"))) map.put("weight", payinfo.get("weight"));
            else map.put("weight", "0");


            map.put("goods_id", payinfo.get("goods_id"));
            map.put("notify_cp_url", payinfo.get("notify_cp_url"));
            // With no user logged in, no token is sent and the server refuses the order.
            if (userInfo != null) map.put("access_token", userInfo.token);

            doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, "https://sdk-api.example/gamepaysdk/purchase_order/create", map, callback);
        }
    }

    /**
     * Sends the order id and the entered password, plus uid and token when a user is logged in.
     * device_id and sign are added inside the task.
     */
    public void doResumeEGPoint(String orderId, String pwd, EGNetCallBack callback) {
        EGUtil.log(TAG, "doResumeEGPoint ...... orderId = " + orderId);
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> map = new HashMap<>();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
            map.put("access_token", userInfo.token);
        }
        map.put("order_id", orderId);
        map.put("password", pwd);
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        map.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, "https://sdk-api.example/gamepaysdk/pay/sdk/purchase_order/eg_pay", map, callback);
    }


    /**
     * Needs no logged-in user. Only the account name, email, app id and channel id are sent, with
     * device_id and sign added inside the task.
     */
    public void doChgPwdByEmail(String account, String email, EGNetCallBack callback) {
        EGUtil.log(TAG, "doChgPwdByEmail account = " + account + " email=" + email);
        Map<String, String> map = new HashMap<>();
        map.put("username", account);
        map.put("email", email);
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        map.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/user/email_reset_password", map, callback);

    }


    /**
     * Creates an account from the given credentials and device details. Unlike doBindingRegister,
     * it carries no current-user fields.
     */
    public void doRegister(String username, String password, EGNetCallBack callback) {
        EGUtil.log(TAG, "doRegister .....");
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("os", "android");
        map.put("phone_pattern", "android");
        map.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        map.put("phone_model", EGUtil.getLocalInfo());
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/user/regist", map, callback);

    }


    /**
     * Sends the same fields as doRegister plus the current uid and token when a user is logged in,
     * so the server also receives the account the request comes from.
     */
    public void doBindingRegister(String username, String password, EGNetCallBack callback) {
        EGUtil.log(TAG, "doBindingRegister .....");
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
            map.put("access_token", userInfo.token);
        }
        map.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        map.put("os", "android");
        map.put("phone_pattern", "android");
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        map.put("phone_model", EGUtil.getLocalInfo());
        doReqForEGNetCallWithDeviceId(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/user/regist_bind", map, callback);
    }

    /**
     * With no logged-in user the signed map is empty, so sign is the only query parameter. No
     * device_id is added.
     */
    public void doGetBindEmail(EGNetCallBack callBack) {
        EGUtil.log(TAG, "doGetBindEmail .....");
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> map = new HashMap<>();

        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
        }

        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);
        doReqForEGNetCall(EGHttpUtil.Method.GET, "https://sdk-api.example/gameusersdk/email/get", map, callBack);
    }

    /**
     * Signs uid, email and app_id on the calling thread and posts through doReqForEGNetCall, so,
     * unlike the registration calls, no device_id is sent.
     */
    public void doBindingEmail(String email, EGNetCallBack callback) {
        EGUtil.log(TAG, "doBindingEmail .....");
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        Map<String, String> map = new HashMap<>();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
        }
        map.put("email", email);
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);

        doReqForEGNetCall(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/email/bind", map, callback);
    }


    /**
     * Logs in with a third-party id. The silent flag is copied onto the result. When silent is
     * false the result replaces EGLoginMgr's mUserInfo whatever its code; when true the current
     * user is left unchanged and only the callback sees the result.
     */
    public void doFastRegister(final String third_uid, final String third_type, final String third_name, final boolean silent, final EGCallback.LoginCallback loginCallback) {
        EGUtil.log(TAG, "doFastRegister third_uid=" + third_uid + " third_type=" + third_type + " third_name=" + third_name);

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("third_id", third_uid);
                map.put("third_name", third_name);
                map.put("third_type", third_type);
                map.put("app_id", EGSDKImpl.getInstance().getAppId());
                map.put("phone_model", EGUtil.getLocalInfo());
                map.put("sdk_ver", "2.4.1");
                map.put("client_plat", "android");
                map.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                // Called after every other field is in place, so the signature covers all of them.
                addDeveiceIdAndSign(map);
                String post_url = "https://sdk-api.example/gameusersdk/login/third";
                String postResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, "doFastRegister " + post_url + " " + postResult);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(postResult);
                // The third-party id and type passed in are written onto the parsed user,
                // overwriting whatever the parser set.
                userInfo.thirdUid = third_uid;
                userInfo.thirdAccountType = third_type;

                userInfo.silent = silent;

                if (!silent) EGLoginMgr.getInstance().mUserInfo = userInfo;

                if (loginCallback != null) {
                    loginCallback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });

    }

    /**
     * Logs in with account name and password. Unlike the third-party paths, mUserInfo is set only
     * when the code is 0 and is cleared to null otherwise, so a failed attempt also drops any
     * earlier user. The callback still gets the failed result.
     */
    public void doLogin(final String username, final String new_pwd, final EGCallback.LoginCallback loginCallback) {
        EGUtil.log(TAG, "doLogin .....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("login_name", username);
                map.put("password", new_pwd);
                map.put("app_id", EGSDKImpl.getInstance().getAppId());
                map.put("phone_model", EGUtil.getLocalInfo());
                map.put("sdk_ver", "2.4.1");
                map.put("client_plat", "android");
                map.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                addDeveiceIdAndSign(map);
                String post_url = "https://sdk-api.example/gameusersdk/login/eg";
                String postResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, "doLogin " + post_url + " " + postResult);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(postResult);
                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = (userInfo.code == 0 ? userInfo : null);

                if (loginCallback != null) {
                    loginCallback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });

    }

    /**
     * Clears the current user and then picks one of two device-login paths. Only when there is no
     * saved device id, no stored advertising id, and the advertising-id lookup has finished does
     * it ask the server for a generated id. That id is stored under EG_SDK_ADID and used as the
     * new id. Otherwise it logs in straight away with whichever ids exist.
     */
    public void loginFastDeviceInternal(final EGCallback.LoginCallback callback) {
        //clear base info
        EGLoginMgr.getInstance().mUserInfo = null;
        //start login device
        final Context context = EGSDKImpl.getInstance().getContext();
        String oldDeviceId = EGLoginMgr.getInstance().getExistSaveDeviseId(context);
        String newDeviceId = EGUtil.getAdvertiseIdBySave(context);
        boolean getAdidIsDone = EGUtil.isGetAdidDone();
        // For example, with no saved id, no stored id and the lookup done, the server-generated
        // branch runs. With a saved id "X", the direct branch runs with old id "X" even when the
        // lookup is unfinished.
        if (TextUtils.isEmpty(oldDeviceId) && TextUtils.isEmpty(newDeviceId) && getAdidIsDone) {
            NetWorkMgr.getInstance().getFaseLoginGenneId(new NetWorkMgr.EGNetCallBack() {
                @Override
                public void onResult(int ecode, NetworkResult egResult) {
                    if (ecode == 0 && egResult != null) {

                        // The generated id is stored before the login request is queued.
                        EGFileUtils.saveString(context, EGFileUtils.EG_SDK_ADID, egResult.result);
                        // null is passed as the old id, so the request carries only the generated
                        // id as new_device_id.
                        NetWorkMgr.getInstance().doFastDeviceLogin(null, egResult.result, callback);
                    } else {
                        // The context is cast to Activity here. The failure branch dismisses the
                        // loading UI, shows a message mapped from the error code and ends the login.
                        UiUtil.dissmissLoading((Activity) context);
                        UiUtil.showToast((Activity) context, StateCodeUtil.getStringByCode((Activity) context, ecode));
                        callback.onLoginResult(ecode, null);
                    }
                }
            });
        } else {
            NetWorkMgr.getInstance().doFastDeviceLogin(oldDeviceId, newDeviceId, callback);
        }

    }


    /**
     * Posts app and device fields, adding old_device_id and new_device_id only when they are
     * known. When no new id is passed, it asks getAdvertiseIdByFastLogin and adds that value only
     * when it is non-empty. The parsed user always replaces mUserInfo, whatever its code.
     */
    private void doFastDeviceLogin(final String oldDeviceId, final String newDeviceid, final EGCallback.LoginCallback callback) {
        EGUtil.log(TAG, "doFastDeviceLogin ....." + oldDeviceId + " new " + newDeviceid);

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {

                EGSDKImpl sdkImpl = EGSDKImpl.getInstance();
                Map<String, String> map = new HashMap<>();
                map.put("app_id", sdkImpl.getAppId());
                map.put("phone_model", EGUtil.getLocalInfo());
                map.put("sdk_ver", "2.4.1");
                map.put("client_plat", "android");
                map.put("app_channel", sdkImpl.CHANNEL_ID);
                String newAdvertiseId = null;
                if (oldDeviceId != null) {
                    map.put("old_device_id", oldDeviceId);
                }
                if (newDeviceid != null) {
                    newAdvertiseId = newDeviceid;
                    map.put("new_device_id", newDeviceid);
                } else {
                    newAdvertiseId = EGUtil.getAdvertiseIdByFastLogin(EGSDKImpl.getInstance().getContext());

                    if (!TextUtils.isEmpty(newAdvertiseId))
                        map.put("new_device_id", newAdvertiseId);

                }
                // Signed directly rather than through addDeveiceIdAndSign, because the ids travel
                // under their own keys and there is no device_id entry.
                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);
                String post_url = "https://sdk-api.example/gameusersdk/login/android/device/v2";
                String postResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, "doFastDeviceLogin " + post_url + " " + postResult);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(postResult);
                // thirdUid prefers the new id. With old "A" and new "B" it ends as "B". With old
                // "A" and no new id found, it stays "A".
                if (oldDeviceId != null)
                    userInfo.thirdUid = oldDeviceId;
                if (newAdvertiseId != null)
                    userInfo.thirdUid = newAdvertiseId;

                // Device logins are tagged with account type "1". The Fb path uses "2" and
                // loginFastGoogle passes "4".
                userInfo.thirdAccountType = "1";
                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = userInfo;

                if (callback != null) {

                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });

    }


    /**
     * Requests pre-payment data for the current user and the goods in EGPayMgr's pay info. It
     * requires a logged-in user and set pay info, because both are read directly.
     */
    public void getThirdpayUser(final EGNetCallBack callback) {
        EGUtil.log(TAG, "getThirdpayUser ......");

        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {

                EGSDKImpl sdk = EGSDKImpl.getInstance();
                EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
                Map<String, String> map = new HashMap<>();

                map.put("uid", userInfo.longUid);
                map.put("cp_uid", userInfo.uid);
                map.put("app_id", sdk.getAppId());
                map.put("platform", "android");
                map.put("goods_id", EGPayMgr.getInstance().mPayInfo.get("goods_id"));

                String role_vip = EGPayMgr.getInstance().mPayInfo.get("role_vip");
                // role_vip is sent, and therefore signed, only when it is present and non-empty.
                if (!TextUtils.isEmpty(role_vip)) {
                    map.put("role_vip", role_vip);
                }

                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);

                String post_url = "https://sdk-api.example/gamepaysdk/purchase_order/pre_pay_v2";
                String postResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, "getThirdpayUser " + post_url + " " + postResult);


                // The POST response is parsed with parserGetResult. As in doReqForEGNetCall, a
                // null parse means no callback.
                NetworkResult result = EGParserJson.parserGetResult(postResult);

                if (callback != null && result != null) {
                    callback.onResult(result.code, result);
                }

            }
        });
    }


    /**
     * Clears the current user, runs the Fb login, and on success calls doFbRegister with values
     * from the static Fb.FbUserInfo: the getBtoken value as the third-party id, FbId and Name. Any
     * failure, including an empty token, reports code 2 with a null user.
     */
    public void loginFastFbInternal(final EGCallback.LoginCallback tmpLoginCallback) {
        //clear old info
        EGLoginMgr.getInstance().mUserInfo = null;
        Fb.getInstance().login(false, new Fb.LoginCallback() {

            @Override
            public void onLoginResult(Fb.FbUserInfo userInfo, int fbReqResult) {
                EGUtil.log(TAG, "loginFb result:" + fbReqResult);
                // The token is read from the static Fb.FbUserInfo. The userInfo instance is only
                // checked for null.
                if (fbReqResult == 0 && userInfo != null && Fb.FbUserInfo.getBtoken() != null && Fb.FbUserInfo.getBtoken().length() > 0) {
                    String uid = Fb.FbUserInfo.getBtoken();
                    doFbRegister(uid, Fb.FbUserInfo.FbId, Fb.FbUserInfo.Name, tmpLoginCallback);
                } else {
                    tmpLoginCallback.onLoginResult(2, null);
                }
            }
        });
    }

    /**
     * Posts the token as third_id together with fb_id and the name, with device_id and sign added
     * last. The parsed user is tagged with type "2" and always replaces mUserInfo.
     */
    private void doFbRegister(final String third_uid, final String fb_id, final String third_name, final EGCallback.LoginCallback loginCallback) {
        EGUtil.log(TAG, "doFbRegister third_uid=" + third_uid + " third_name=" + third_name);
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("third_id", third_uid);
                map.put("third_name", third_name);
                map.put("fb_id", fb_id);
                map.put("client_plat", "android");
                map.put("app_channel", EGSDKImpl.getInstance().CHANNEL_ID);
                map.put("sdk_ver", "2.4.1");
                map.put("app_id", EGSDKImpl.getInstance().getAppId());
                map.put("phone_model", EGUtil.getLocalInfo());
                addDeveiceIdAndSign(map);
                String post_url = "https://sdk-api.example/gameusersdk/login/fb";
                String postResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, "doFbRegister " + post_url + " " + postResult);
                EGUserInfo userInfo = EGParserJson.parserLoginJson(postResult);
                userInfo.thirdUid = third_uid;
                userInfo.thirdAccountType = "2";

                userInfo.silent = false;
                EGLoginMgr.getInstance().mUserInfo = userInfo;

                if (loginCallback != null) {
                    loginCallback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }


    /**
     * Clears the current user, runs the Gp login and, when the id is non-empty, logs in through
     * doFastRegister with type "4" and silent false, so the result becomes the current user.
     * Failure reports code 2 with a null user.
     */
    public void loginFastGoogle(final EGCallback.LoginCallback tmpLoginCallback) {
        EGUtil.log(TAG, "loginFastGoogle....");

        EGLoginMgr.getInstance().mUserInfo = null;
        EGSDKImpl.getInstance().getContext();

        Gp.getInstance().login(false, new Gp.GpLoginCallback() {
            @Override
            public void OnLoginResult(Gp.GpUserInfo userInfo, int result) {
                if (result == 0 && userInfo != null && userInfo.getId() != null && userInfo.getId().length() > 0) {
                    String uid = userInfo.getId();
                    EGUtil.log(TAG, "uid = " + uid);

                    doFastRegister(uid, "4", Gp.GpUserInfo.Name, false, tmpLoginCallback);

                } else {
                    tmpLoginCallback.onLoginResult(2, null);

                }
            }
        });
    }


    /**
     * Posts the purchase's original JSON and signature along with user and app fields, and returns
     * parserGGJson's boolean. Unlike the other requests, it sends on the calling thread and waits
     * for the response, so the caller chooses the thread.
     */
    public boolean handleGGPayByServer(Purchase p, Activity ctx) {
        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();

        Map<String, String> map = new HashMap<>();
        map.put("signed_data", p.getOriginalJson());
        map.put("google_signature", p.getSignature());
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
            map.put("access_token", userInfo.token);
        }

        map.put("platform_id", EGSDKImpl.getInstance().CHANNEL_ID);
        addDeveiceIdAndSign(map);

        String post_url = "https://sdk-api.example/gamepaysdk/pay/sdk/google_pay";
        String result = EGHttpUtil.doPost(post_url, map);
        EGUtil.log(TAG, "handleGGPayByServer ...." + post_url + "---->" + result);
        return EGParserJson.parserGGJson(result, ctx);
    }

    /**
     * Posts the signed app and platform fields and hands the raw response and activity to
     * parserSyncCfg. There is no callback, so any effect comes from that parser.
     */
    public void doGetSyncCfg(final String platform_id, final String appId, final Activity mActivity) {

        EGTurAsyncTask.runAsyncParallel(new Runnable() {

            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("app_id", appId);
                map.put("platform_id", platform_id);
                map.put("version", "1");
                map.put("os", "android");
                map.put("device_id", "");
                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);
                String url = "https://sdk-api.example/gameusersdk/param/confirm";
                String syncCfgResult = EGHttpUtil.doPost(url, map);
                EGUtil.log(TAG, "syncCfg " + url + " " + syncCfgResult);
                EGParserJson.parserSyncCfg(syncCfgResult, mActivity);

            }
        });

    }


    /**
     * Same pattern as doGetSyncCfg, but as a GET with the signed fields in the URL. The raw
     * response and activity go to parserGoogleKeyJson.
     */
    public void doGetGoogleKey(final String platform_id, final String appId, final Activity mActivity) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("platform_id", platform_id);
                map.put("device_id", "");
                map.put("app_id", appId);
                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);

                String webUrl = EGHttpUtil.pingGetUrl("https://sdk-api.example/gamepaysdk/google_key/get", map);
                String googleKeyResult = EGHttpUtil.doGet(webUrl);

                EGUtil.log(TAG, "syncGetKey " + webUrl + " GoogleKey json " + googleKeyResult);


                EGParserJson.parserGoogleKeyJson(googleKeyResult, mActivity);
            }
        });
    }


    /**
     * Looks up goods by id with a signed GET. EGPayMgr's mPurchase is set to the parsed purchase
     * when its code is 0 and to null otherwise, so a failed lookup discards any earlier purchase.
     * The callback gets the parsed purchase either way.
     */
    public void getOnestoreGoods(final String goods_id, final EGPayMgr.PurchaseCallback callback) {
        EGUtil.log(TAG, "getOnestoreGoods .....");
        EGTurAsyncTask.runAsyncParallel(
                new Runnable() {
                    @Override
                    public void run() {
                        //need sign info

                        Map<String, String> map = new HashMap<>();
                        map.put("good_id", goods_id);
                        String sign = EGUtil.getRsaSign(map);
                        map.put("sign", sign);
                        String getOSGoodsUrl = EGHttpUtil.pingGetUrl("https://sdk-api.example/gamepaysdk/one_store/good", map);


                        String result = EGHttpUtil.doGet(getOSGoodsUrl);
                        EGUtil.log(TAG, "get1storeGoods " + "https://sdk-api.example/gamepaysdk/one_store/good" + " " + result);

                        EGPayMgr.Purchase purchase = EGParserJson.parserPurchaseJson(result);
                        EGPayMgr.getInstance().mPurchase = (purchase.code == 0 ? purchase : null);

                        if (callback != null) {
                            callback.onPurchaseResult(purchase.code, purchase);
                        }
                    }
                }
        );
    }


    /**
     * Sends a signed GET with app id, channel and platform, and passes the parsed AdvInfo's code
     * and the object itself to the callback.
     */
    public void getAdvertiseData(final EGCallback.AdvCallback callback) {
        EGUtil.log(TAG, "getAdvertiseData......");
        //need sign info
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                EGSDKImpl sdk = EGSDKImpl.getInstance();

                HashMap<String, String> map = new HashMap<>();
                map.put("app_id", sdk.getAppId());

                map.put("app_channel", sdk.CHANNEL_ID);
                map.put("client_plat", "android");
                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);
                String getAdvUrl = EGHttpUtil.pingGetUrl("https://sdk-api.example/gameusersdk/ad/get", map);

                String result = EGHttpUtil.doGet(getAdvUrl);
                EGUtil.log(TAG, "https://sdk-api.example/gameusersdk/ad/get" + " " + result);

                AdvInfo advInfo = EGParserJson.parseAdvJson(result);
                if (callback != null) {
                    callback.onAdvResult(advInfo.getCode(), advInfo);
                }
            }
        });
    }


    /**
     * Posts the caller's JSON string unchanged as the single params field, plus the user token
     * when logged in. Only the code and url of the parsed ActInfo reach the callback.
     */
    public void doGetPage(final String jsonString, final EGCallback.ActCallBack callBack) {
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                //need sign info
                Map<String, String> map = new HashMap<>();

                map.put("params", jsonString);
                EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
                if (userInfo != null) {
                    map.put("token", userInfo.token);
                }

                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);
                String postUrl = "https://sdk-api.example/gameusersdk/activity/gene_url";

                String getResult = EGHttpUtil.doPost(postUrl, map);
                EGUtil.log(TAG, "https://sdk-api.example/gameusersdk/activity/gene_url" + "..." + getResult);

                ActInfo actInfo = EGParserJson.parseActPage(getResult);
                int code = actInfo.getCode();
                String acturl = actInfo.getUrl();
                if (callBack != null) {
                    callBack.getActUrl(code, acturl);
                }
            }
        });
    }

    /**
     * The map is built and signed on the calling thread. The POST and the callback then follow
     * doReqForEGNetCall.
     */
    public void checkAudit(final EGNetCallBack callback) {
        //need sign info
        Map<String, String> map = new HashMap<>();
        map.put("app_id", EGSDKImpl.getInstance().getAppId());
        map.put("client_plat", "android");
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);
        doReqForEGNetCall(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/app/in_review", map, callback);

    }


    /**
     * Fetches binding info for the current uid. EGLoginBindMgr's mBindInfo keeps the result only
     * when its code is 0 and is cleared otherwise. The callback receives the result in both cases.
     */
    public void doGetBindInfo(final EGCallback.BindInfoCallback callback) {
        EGUtil.log(TAG, "doGetBindInfo....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                //need sign info

                //need userinfo
                EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
                Map<String, String> map = new HashMap<>();
                if (userInfo != null) {
                    map.put("uid", userInfo.longUid);
                }
                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);
                String pingGetUrl = EGHttpUtil.pingGetUrl("https://sdk-api.example/gameusersdk/bind/info", map);

                String getResult = EGHttpUtil.doGet(pingGetUrl);
                EGUtil.log(TAG, "doGetBindInfo.." + "https://sdk-api.example/gameusersdk/bind/info" + "result " + getResult);
                BindInfo bindInfo = EGParserJson.parseBindInfoJson(getResult);

                EGLoginBindMgr.getInstance().mBindInfo = (bindInfo.getCode() == 0 ? bindInfo : null);
                if (callback != null) {
                    callback.onBindInfoResult(bindInfo.getCode(), bindInfo);
                }
            }
        });
    }

    /**
     * Type strings must match the ones used when binding, such as "2" in doBindFb and "4" in
     * doBindGp.
     */
    public void doRemoveThirdBind(String third_type, EGNetCallBack callback) {
        Map<String, String> map = new HashMap<>();

        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
        }

        map.put("third_type", third_type);
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);

        doReqForEGNetCall(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/bind/rm", map, callback);

    }


    /**
     * Shared by doBindFb and doBindGp. It posts the current uid with the third-party id, type and
     * name through doReqForEGNetCall, so no device_id is sent.
     */
    private void doThirdBind(String third_id, String third_type, String third_name, final EGNetCallBack callback) {
        Map<String, String> map = new HashMap<>();

        EGUserInfo userInfo = EGSDKImpl.getInstance().getUserInfo();
        if (userInfo != null) {
            map.put("uid", userInfo.longUid);
        }

        map.put("third_id", third_id);
        map.put("third_type", third_type);
        map.put("third_name", third_name);
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);

        doReqForEGNetCall(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/bind/third", map, callback);


    }


    /**
     * Runs the Fb login without touching mUserInfo, then binds the static token to the current
     * account with type "2". On failure the callback gets code 2 and a null result.
     */
    public void doBindFb(final EGNetCallBack callback) {
        EGSDKImpl.getInstance().getContext();
        Fb.getInstance().login(false, new Fb.LoginCallback() {
            @Override
            public void onLoginResult(Fb.FbUserInfo userInfo, int result) {
                EGUtil.log(TAG, "loginFb result:" + result);
                if (result == 0 && userInfo != null && Fb.FbUserInfo.getBtoken() != null && Fb.FbUserInfo.getBtoken().length() > 0) {
                    String uid = Fb.FbUserInfo.getBtoken();
                    doThirdBind(uid, "2", Fb.FbUserInfo.Name, callback);
                } else {
                    callback.onResult(2, null);
                }
            }
        });
    }


    /**
     * Runs the Gp login without clearing the current user, then binds the returned id with type
     * "4". On failure the callback gets code 2 and a null result.
     */
    public void doBindGp(final EGNetCallBack tmpCallback) {
        EGUtil.log(TAG, "loginFastGoogle....");

        Gp.getInstance().login(false, new Gp.GpLoginCallback() {
            @Override
            public void OnLoginResult(Gp.GpUserInfo userInfo, int result) {
                if (result == 0 && userInfo != null && userInfo.getId() != null && userInfo.getId().length() > 0) {
                    String uid = userInfo.getId();
                    EGUtil.log(TAG, "uid = " + uid);
                    doThirdBind(uid, "4", Gp.GpUserInfo.Name, tmpCallback);
                } else {
                    tmpCallback.onResult(2, null);

                }
            }
        });
    }


    /**
     * Sends fbids as a single string under fb_ids and passes the parsed id map to the callback.
     * The map's size is logged first, so the parser must return a non-null map.
     */
    public void doGetUidFromFB(final String fbids, final EGCallback.GetFbCPUidCallback uidCallback) {
        EGUtil.log(TAG, "doGetUidFromFB....");
        EGTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                //need sign info
                Map<String, String> map = new HashMap<>();
                map.put("fb_ids", fbids);

                EGSDKImpl sdkImpl = EGSDKImpl.getInstance();

                map.put("app_id", sdkImpl.getAppId());

                String sign = EGUtil.getRsaSign(map);
                map.put("sign", sign);

                String post_url = "https://sdk-api.example/gameusersdk/login/cp_uid";
                String checkResult = EGHttpUtil.doPost(post_url, map);
                EGUtil.log(TAG, post_url + "get result.." + checkResult);


                Map<String, String> fbUidMap = EGParserJson.parseGetFbCpUid(checkResult);
                EGUtil.log(TAG, "get parsre map.." + fbUidMap.size());
                if (uidCallback != null) {
                    uidCallback.onGetUidResult(fbUidMap);
                }
            }
        });
    }

    /**
     * Signs an empty map, so sign is the only parameter sent. On success the generated id arrives
     * in NetworkResult.result, which loginFastDeviceInternal stores and logs in with.
     */
    public void getFaseLoginGenneId(final EGNetCallBack callback) {
        EGUtil.log(TAG, "getFaseLoginGenneId .....");
        Map<String, String> map = new HashMap<>();
        String sign = EGUtil.getRsaSign(map);
        map.put("sign", sign);

        doReqForEGNetCall(EGHttpUtil.Method.POST, "https://sdk-api.example/gameusersdk/login/id/gene", map, callback);
    }
}
