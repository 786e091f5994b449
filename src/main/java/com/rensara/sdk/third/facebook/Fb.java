/*
 * Wraps the Facebook SDK for a game SDK: login, game requests, link and screenshot sharing, friend
 * lists, app invites and app-event logging. Each action that needs a Facebook user sets
 * pendingAction and calls getToken. getToken either reuses the current access token or starts an
 * interactive read-permission login, whose outcome reaches loginCallback through callbackManager,
 * which onActivityResult must feed. getUserInfoByToken then fetches /me, stores name and id in
 * FbUserInfo's static fields, and handleUserInfoByPendingAction runs the share, request,
 * friend-list or token_for_business step, each reporting to the callback its caller stored. A
 * later call overwrites the pending action and callback of an earlier one, and init must run
 * before logins or dialogs.
 */
package com.rensara.sdk.third.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;
import com.rensara.sdk.mgr.EGCallback;
import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGParserJson;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fb {

    private static final String TAG = "Fb";

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the
     * pending action, callbacks and dialogs held below.
     */
    private static Fb mFb;

    /**
     * Static, set by feed on the UI thread and read by handleFbShare; only its "Url" entry is
     * used.
     */
    private static Map<String, String> mFeedInfo;

    /**
     * Parsed from the installed-friends response and handed to getCpUidFromFbid when its first
     * entry's id is not "-1".
     */
    private List<FriendsInfo> installInfoList;
    /**
     * Parsed from the invitable_friends response; it is always assigned before notifyFriendsResult
     * reads it in the same chain.
     */
    private List<FriendsInfo> invitableInfoList;

    /**
     * Chooses what happens after the profile fetch and which callback gets a failure; NONE,
     * POST_STATUS_UPDATE and POST_PHOTO have no step of their own after a successful fetch.
     */
    public enum PendingAction {
        NONE,
        LOGIN,
        REQUEST,
        FEED,
        POST_STATUS_UPDATE,
        POST_PHOTO,
        FRIEND_LIST
    }

    private Activity mActivity;

    /**
     * Built by request with the keys Message and ToIds; hanlderRequest also looks up ActionType
     * and ObjectId.
     */
    private Map<String, String> mRequestInfo;
    private FeedCallback mFeedCallback;
    private LoginCallback mLoginCallback;
    private InviteCallback mInviteCallback;
    private FriendListCallback mFriendListCallback;
    /**
     * Bundle key under which onSaveInstanceState stores the pending action's name so onCreate can
     * restore it.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.rensara.sdk.third.fb.any:PendingAction";

    /**
     * When false, getUserInfoByToken shows a loading indicator during the /me request; login sets
     * it from its silent argument.
     */
    private boolean mLoginSilent = true;
    /**
     * Snapshot of EGLoginMgr's auto-login flag, refreshed in the /me callback and in
     * loginCallback.onCancel before the cancel and failed-fetch branches test it.
     */
    private boolean autoLogin = EGLoginMgr.getInstance().isAutoLogin();// 判断用的

    public PendingAction pendingAction = PendingAction.NONE;
    private CallbackManager callbackManager;

    // 保存用户信息
    public FbUserInfo mLastUser;
    /**
     * Token used for the /me request; isHasToken and loginCallback.onSuccess fill it, and cancel
     * or error paths null it so getUserInfoByToken takes the failure route.
     */
    AccessToken mToken;
    /**
     * Last merged friend list; it is replaced only when a merge yields at least one entry,
     * otherwise the earlier contents (initially empty) are reported again.
     */
    private List friendsInfoList = new ArrayList<FriendsInfo>();
    private List<FriendsInfo> installGetUipList = new ArrayList<FriendsInfo>();
    /**
     * Cleared before each parse of the installed-friends response and turned into the server
     * lookup by getCpUidFromFbid.
     */
    public List<String> fb_ids = new ArrayList<String>();
    /**
     * Page size for invitable_friends; starts at 5 and is replaced by the total friend count
     * whenever that count parses as 0 or more.
     */
    private int limit = 5;

    /**
     * Fields are static, so every instance reads the same values; a non-null mLastUser only marks
     * that a profile was fetched, and Btoken comes from the token_for_business field.
     */
    public static class FbUserInfo {
        public static String Name;
        public static String FbId;// facebook基本信息
        public static String Btoken;// 用于商务活动

        public static String getBtoken() {
            return Btoken;
        }
    }

    public static Fb getInstance() {
        if (null == mFb)
            mFb = new Fb();
        return mFb;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must run before any login or dialog: the SDK is initialized first, then one CallbackManager
     * is created and registered with the login manager, the share dialog and the game request
     * dialog.
     */
    public void init(Activity activity) {
        this.mActivity = activity;

        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        AppEventsLogger.activateApp(mActivity.getApplication());
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, this.loginCallback);
        initShare(activity, callbackManager);
        initRequest(activity, callbackManager);
    }

    /**
     * Both link feeds and screenshot photos are shown through this dialog, so their results all go
     * to shareCallback.
     */
    private void initShare(Activity activity, CallbackManager callbackManager) {
        this.shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
    }

    /**
     * Request results go to mInviteCallback as the recipient count (for example 3 recipients gives
     * 3), -2 on cancel and -1 on error.
     */
    private void initRequest(Activity activity, CallbackManager callbackManager) {
        this.requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
                int val = result.getRequestRecipients().size();
                EGUtil.log(TAG, "req result ok " + val);
                if (mInviteCallback != null) {
                    mInviteCallback.onInviteResut(val);
                }
            }

            public void onCancel() {
                EGUtil.log(TAG, "req result cancel");
                if (mInviteCallback != null) {
                    mInviteCallback.onInviteResut(-2);
                }
            }

            public void onError(FacebookException error) {
                if (error != null) {
                    Toast.makeText(mActivity, "Request error:" + error.toString(), Toast.LENGTH_SHORT).show();
                }
                if (mInviteCallback != null) {
                    mInviteCallback.onInviteResut(-1);
                }
            }
        });
    }

    private GameRequestDialog requestDialog;
    private ShareDialog shareDialog;

    /**
     * With a usable token the profile fetch starts at once; otherwise a read-permission login is
     * started on the UI thread and its outcome arrives later at loginCallback.
     */
    private void getToken() {
        EGUtil.log(TAG, "1. getToken");
        if (this.isHasToken()) {
            EGUtil.log(TAG, "1. getToken cached");
            this.getUserInfoByToken();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    EGUtil.log(TAG, "1. getToken by logInWithPublishPermissions");
                    LoginManager.getInstance().logInWithReadPermissions(mActivity,
                            Arrays.asList("public_profile", "email"));
                }
            });
        }
    }

    /**
     * Also sets mToken as a side effect; outside LOGIN the current token must also carry
     * public_profile, so a FEED with a token lacking it starts a new interactive login.
     */
    private boolean isHasToken() {
        this.mToken = AccessToken.getCurrentAccessToken();

        return this.mToken != null &&
                !this.mToken.isExpired() &&
                (this.pendingAction == PendingAction.LOGIN || hasPublishPermission());
    }

    /**
     * Clearing mLastUser makes later share and request steps see no user; the pending action picks
     * which callback gets -1.
     */
    private void handleTokenIsNull() {
        this.mLastUser = null;
        switch (this.pendingAction) {
            // A failed feed is reported to the feed callback, a failed request to the invite one.
            case FEED:
                if (this.mFeedCallback != null) {
                    this.mFeedCallback.onFeedResult(-1);
                }
                break;
            case REQUEST:
                if (this.mInviteCallback != null) {
                    this.mInviteCallback.onInviteResut(-1);
                }
                break;
            case FRIEND_LIST:
                if (this.mFriendListCallback != null) {
                    this.mFriendListCallback.onGetFriendsResult(-1, null);
                }
                break;
            // LOGIN and NONE end here, through the login callback.
            default:
                // POST_STATUS_UPDATE and POST_PHOTO also fall through here, so their failure
                // reaches the login callback as -1.
                this.notifyResult(null, -1);
                break;
        }
        EGUtil.log(TAG, "2. getUserInfoByToken null");
    }

    /**
     * A null mToken goes straight to the failure route; otherwise an asynchronous /me request runs
     * and its callback decides between the pending action's step and a failure.
     */
    private void getUserInfoByToken() {
        EGUtil.log(TAG, "2. getUserInfoByToken");

        if (this.mToken == null) {
            this.handleTokenIsNull();
        } else {
            if (!this.mLoginSilent) {
                if (this.mActivity != null) {
                    UiUtil.showLoading(mActivity, "Loading");
                }
            }
            EGUtil.log(TAG, "2. getUserInfoByToken token_for_business");

            GraphRequest request = GraphRequest.newMeRequest(this.mToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            EGUtil.log(TAG, "2. getUserInfoByToken requestme ok");
                            // Re-read here because auto-login may have changed while the request
                            // was in flight.
                            autoLogin = EGLoginMgr.getInstance().isAutoLogin();
                            if (mActivity != null) {
                                UiUtil.dissmissLoading(mActivity);
                            }
                            // Reset before parsing so a failed fetch cannot leave an earlier user
                            // in place.
                            Fb.this.mLastUser = null;
                            if (user != null) {
                                EGUtil.log(TAG, "got user info:" + user.toString());
                                // The instance only marks success; the name and id go into the
                                // shared static fields.
                                mLastUser = new FbUserInfo();
                                Fb.FbUserInfo.Name = user.optString("name");
                                Fb.FbUserInfo.FbId = user.optString("id");
                                handleUserInfoByPendingAction();
                            } else {
                                // During auto login, a failed profile fetch retries the
                                // interactive read-permission login instead of reporting failure,
                                // so no login result is delivered yet. Any other action fails.
                                if (autoLogin && pendingAction == PendingAction.LOGIN) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EGUtil.log(TAG, "1. getToken by logInWithPublishPermissions");
                                            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
                                        }
                                    });
                                } else {
                                    handleTokenIsNull();
                                }
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * NONE, POST_STATUS_UPDATE and POST_PHOTO are ignored here, so after a successful fetch no
     * callback fires for them.
     */
    private void handleUserInfoByPendingAction() {
        EGUtil.log(TAG, "3. handleUserInfoByPendingAction");
        switch (this.pendingAction) {
            case FEED:
                this.handleFbShare(this.mLastUser);
                break;
            case FRIEND_LIST:
                hanlderFriendResult();
                break;
            case LOGIN:
                this.getUserInfoAndNotify();
                break;
            case REQUEST:
                this.hanlderRequest(this.mLastUser);
                break;
            default:
                break;
        }
    }

    /**
     * 获取好友结果：先取已安装游戏的好友，再取可邀请的好友。
     */
    private void hanlderFriendResult() {
        // The chain runs getInstallAppFriends, then getCpUidFromFbid when installed friends exist,
        // then getInvitableFriends, and ends in notifyFriendsResult.
        AccessToken token = AccessToken.getCurrentAccessToken();
        // this call's matches only: none are kept from an earlier call
        installGetUipList.clear();
        getInstallAppFriends(token);
    }

    /**
     * 合并已安装游戏的好友和可邀请的好友，去重后回调。
     */
    private void notifyFriendsResult() {

        // Reports 1 with no list when both sources are empty, otherwise 0 with the merged list;
        // mFriendListCallback is called without a null check, so friendList needs a non-null
        // callback.
        List<FriendsInfo> tempInfoList = new ArrayList<>();

        if (installGetUipList.size() == 0 && invitableInfoList.size() == 0) {
            this.mFriendListCallback.onGetFriendsResult(1, null);
        } else {

            // An invitable list whose first entry has the id "-1" is left out of the merge.
            if (invitableInfoList.size() > 0 && !invitableInfoList.get(0).getFbId().equals("-1")) {
                tempInfoList.addAll(invitableInfoList);
            }

            if (installGetUipList.size() > 0) {
                tempInfoList.addAll(installGetUipList);
            }

            // For example 2 matched installed friends and 5 invitable ones are combined and passed
            // through EGUtil.removeDuplicate; an empty merge keeps friendsInfoList as it was.
            if (tempInfoList.size() > 0) {
                friendsInfoList = EGUtil.removeDuplicate(tempInfoList);
            }
            this.mFriendListCallback.onGetFriendsResult(0, friendsInfoList);
        }
    }


    /**
     * 根据fbid从服务器获取cp uid，匹配到的好友加入installGetUipList，然后再获取可邀请的好友。
     */
    private void getCpUidFromFbid(final List<FriendsInfo> installInfo) {

        // fb_ids is serialized by EGParserJson and sent to the server, which answers with a map
        // from Facebook id to cp uid.
        String fbIds = EGParserJson.jsonFromFbId(fb_ids);
        NetWorkMgr.getInstance().doGetUidFromFB(fbIds, new EGCallback.GetFbCPUidCallback() {
            @Override
            public void onGetUidResult(Map<String, String> uipMap) {
                // installGetUipList was cleared when this friend-list call began.
                if (uipMap.size() > 0) {
                    installGetUipList.clear();
                    // Only installed friends whose id is a key of the map are kept, each with its
                    // cp uid attached; ids A, B and C with a map holding A and C keep A and C.
                    for (FriendsInfo installFriendsInfo : installInfo) {
                        String getfbId = installFriendsInfo.getFbId();
                        if (uipMap.containsKey(getfbId)) {
                            installFriendsInfo.setFbFriendsCpUid(uipMap.get(getfbId));
                            installGetUipList.add(installFriendsInfo);
                        }
                    }
                }

                // Runs whether or not any id matched, with the current token and the limit updated
                // by getInstallAppFriends.
                getInvitableFriends(AccessToken.getCurrentAccessToken(), limit);
            }
        });
    }

    /**
     * Shows a loading indicator that the response callback dismisses before parsing.
     */
    private void getInstallAppFriends(final AccessToken token) {
        UiUtil.showLoading(mActivity);
        GraphRequest request = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray fbGameArray, GraphResponse response) {
                UiUtil.dissmissLoading(mActivity);
                String result = response.getRawResponse();
                EGUtil.log(TAG, "already install app friends..." + result);
                // A count of 37 makes the later request ask for invitable_friends.limit(37); a
                // negative count keeps the previous limit.
                int allFriendCount = EGParserJson.parseFbFriendsCount(result);
                if (allFriendCount >= 0) {
                    limit = allFriendCount;
                }
                // Goes through getInstance, which returns this same singleton.
                Fb.getInstance().fb_ids.clear();
                installInfoList = EGParserJson.parseFbInvitableFriend(result, true);
                // An empty list, or one whose first entry has the id "-1", skips the server lookup
                // and moves straight to invitable friends.
                if (installInfoList.size() > 0 && !installInfoList.get(0).getFbId().equals("-1")) {
                    // 有已安装游戏的好友，先获取对应的cp uid
                    getCpUidFromFbid(installInfoList);
                } else {
                    getInvitableFriends(token, limit);
                }
            }
        });

        // Parameters must be set before executeAsync; the response carries each friend's name and
        // picture URL.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,picture{url}");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The limit parameter shadows the field; it becomes the page size inside the fields value.
     */
    private void getInvitableFriends(final AccessToken token, final int limit) {

        GraphRequest request = GraphRequest.newGraphPathRequest(token, "/me/",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String result = response.getRawResponse();
                        EGUtil.log(TAG, "invitable friends..." + result);
                        //解析invitable好友信息
                        invitableInfoList = EGParserJson.parseFbInvitableFriend(result, false);
                        //分别获取两种好友集内容notifyFriendsResult
                        notifyFriendsResult();
                    }
                });

        Bundle parameters = new Bundle();
        // With limit 5 the fields value is invitable_friends.limit(5).
        parameters.putString("fields", "invitable_friends.limit(" + limit + ")");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Last step of LOGIN: a successful response stores token_for_business in FbUserInfo.Btoken and
     * reports 0; a Graph error or JSONException reports -1, and since mLastUser is set here the
     * login callback still receives the user alongside -1.
     */
    private void getUserInfoAndNotify() {
        final Bundle params = new Bundle();
        params.putString("fields", "token_for_business");

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/", params,
                HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                EGUtil.log(TAG, "response = " + response.toString());
                if (response.getError() == null) {
                    try {
                        // If the field is missing, the login fails.
                        Fb.FbUserInfo.Btoken = response.getJSONObject().getString("token_for_business");
                        notifyResult(mLastUser, 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        notifyResult(mLastUser, -1);
                    }
                } else {
                    notifyResult(mLastUser, -1);
                }
            }
        });
        request.executeAsync();
    }

    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        // The token from the login result replaces mToken and the profile fetch continues from
        // there.
        @Override
        public void onSuccess(LoginResult result) {
            mToken = result.getAccessToken();
            EGUtil.log(TAG, "onSuccess token:" + mToken);
            getUserInfoByToken();

        }

        @Override
        public void onCancel() {
            EGUtil.log(TAG, "onCancel == "+ pendingAction+ "autoLogin=="+ autoLogin   );
            autoLogin = EGLoginMgr.getInstance().isAutoLogin();
            // During auto login a cancel turns auto login off in EGLoginMgr and calls
            // EGSDK.getInstance().login(), so no Facebook login result is delivered for this
            // attempt.
            if (autoLogin && pendingAction == PendingAction.LOGIN) {
                EGLoginMgr.getInstance().setAutoLogin(false);
                EGSDK.getInstance().login();
            }else {
                // Any other cancel ends the pending action in its failure path, not with an older token.
                mToken = null;
                getUserInfoByToken();
            }
        }

        @Override
        public void onError(FacebookException error) {
            EGUtil.log(TAG, "onError:" + error.getLocalizedMessage());
            // Nulling the token routes the error through handleTokenIsNull, so the pending
            // action's own callback receives -1.
            mToken = null;
            getUserInfoByToken();
        }
    };

    /**
     * Reports 0 on success, -2 on cancel and -1 on error to mFeedCallback, for both link shares
     * and screenshot photos.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {
            EGUtil.log(TAG, "Canceled");
            if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(-2);
            }
        }

        @Override
        public void onError(FacebookException error) {
            if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(-1);
            }
            EGUtil.log(TAG, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            EGUtil.log(TAG, "Success!" + result.getPostId());
            if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(0);
            }

        }
    };

    /**
     * Fails with -1 when no profile was fetched, feed has not supplied info, or the link dialog
     * cannot be shown; otherwise the "Url" entry becomes the shared link and the dialog opens on
     * the UI thread.
     */
    private void handleFbShare(final FbUserInfo user) {
        boolean canshow = ShareDialog.canShow(ShareLinkContent.class);
        if (user == null || mFeedInfo == null || !canshow) {
            if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(-1);
            }
            EGUtil.log(TAG, "feed failed. " + user + "/" + mFeedInfo + "/" + canshow);
            return;
        }

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            EGUtil.log(TAG, "feed can show now");
            final ShareLinkContent.Builder cb = new ShareLinkContent.Builder();
            String url = mFeedInfo.get("Url");
            cb.setContentUrl(Uri.parse(url));
            EGUtil.log(TAG, " Url=" + mFeedInfo.get("Url"));

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareDialog.show(cb.build());
                }
            });
        }

    }

    /**
     * A missing profile or missing request info reports -1 to the invite callback and opens no
     * dialog.
     */
    private void hanlderRequest(final FbUserInfo user) {
        if (user == null || mRequestInfo == null) {
            EGUtil.log(TAG, "request failed");
            if (mInviteCallback != null) {
                mInviteCallback.onInviteResut(-1);
            }
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGUtil.log(TAG, "request dialog now");
                String toIds = mRequestInfo.get("ToIds");//<-接受方id
                String actiontype = mRequestInfo.get("ActionType");
                String objectId = mRequestInfo.get("ObjectId");
                GameRequestContent.Builder cb = new GameRequestContent.Builder();
                // A null ToIds leaves the recipients to the dialog.
                if (toIds != null) {
                    cb.setTo(toIds);
                }
                // "askfor" and "send" map to their action types and other strings leave the action
                // type unset; request fills no ActionType, so its requests take the TURN branch.
                if (actiontype != null) {
                    if (actiontype.contentEquals("askfor")) {
                        cb.setActionType(GameRequestContent.ActionType.ASKFOR);
                    } else if (actiontype.contentEquals("send")) {
                        cb.setActionType(GameRequestContent.ActionType.SEND);
                    }
                } else {
                    cb.setActionType(GameRequestContent.ActionType.TURN);
                }

                if (objectId != null) {
                    cb.setObjectId(objectId);
                }

                cb.setMessage(mRequestInfo.get("Message"));
                requestDialog.show(cb.build());
            }
        });
    }

    /**
     * The outcome arrives at callback through notifyResult: 0 with the user after
     * token_for_business is read, or -1.
     */
    public void login(boolean silent, LoginCallback callback) {
        EGUtil.log(TAG, "login");
        this.mLoginSilent = silent;
        this.mLoginCallback = callback;
        this.pendingAction = PendingAction.LOGIN;
        this.getToken();
    }

    /**
     * Sends a game request to the given friends after the Facebook login.
     *
     * @param message 请求的消息内容
     * @param toIds 接受方id
     * @param callback request result callback
     */
    public void request(final String message, final String toIds, final InviteCallback callback) {
        // The callback is stored at once, while the request info and pending action are set on the
        // UI thread just before the token step.
        EGUtil.log(TAG, "message=" + message);
        this.mInviteCallback = callback;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRequestInfo = new HashMap<String, String>();
                mRequestInfo.put("Message", message);
                mRequestInfo.put("ToIds", toIds);
                pendingAction = PendingAction.REQUEST;
                getToken();
            }
        });
    }

    /**
     * Shares a link to Facebook: finishes the login first, then launches the
     * share dialog with the link.
     *
     * @param info Map<String,String>, Url是分享的内容链接
     * @param callback feed result callback.
     */
    public void feed(Map<String, String> info, FeedCallback callback) {
        // The callback is stored at once; the info map goes into the static mFeedInfo on the UI
        // thread before the token step, and the result arrives through shareCallback or as -1 from
        // the failure paths.
        this.mFeedCallback = callback;
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mFeedInfo = info;
                pendingAction = PendingAction.FEED;
                getToken();
            }
        });

    }

    // 获取facebook好友列表接口
    public void friendList(FriendListCallback callback) {
        // Without an SDK login only a toast is shown and the callback is never called.
        this.mFriendListCallback = callback;
        if (!EGLoginMgr.getInstance().isLogined()) {
            UiUtil.showToast(mActivity, RUtils.getString(mActivity, "eg_string_check_no_login"));
        } else {
            // A current account type of "2" goes straight to the token step; otherwise the
            // server's bind info must contain the key "2", or the callback gets -3.
            if (isCanGetFriends()) {
                this.pendingAction = PendingAction.FRIEND_LIST;
                getToken();
            } else {
                UiUtil.showLoading(mActivity);
                NetWorkMgr.getInstance().doGetBindInfo(new EGCallback.BindInfoCallback() {

                    @Override
                    public void onBindInfoResult(int code, BindInfo info) {
                        UiUtil.dissmissLoading(mActivity);
                        if (info != null && info.getBindInfoMap().size() != 0 && info.getBindInfoMap().containsKey("2")) {
                            pendingAction = PendingAction.FRIEND_LIST;
                            getToken();
                        } else {
                            mFriendListCallback.onGetFriendsResult(-3, null);
                        }
                    }
                });
            }
        }
    }


    /**
     * Returns false when thirdAccountType is null; EGLoginMgr's user info must not be null here.
     */
    private boolean isCanGetFriends() {
        EGUserInfo eguser = EGLoginMgr.getInstance().getUserInfo();
        String accountType = eguser.thirdAccountType;
        if (accountType != null && accountType.equals("2")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the app invite dialog when it can be shown.
     */
    public void invite(final String appLinkUrl, final String previewImageUrl) {
        // When the invite dialog cannot be shown nothing happens, and no result is reported back.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
                    AppInviteDialog.show(mActivity, content);
                }
            }
        });
    }

    /**
     * 截图分享到Facebook
     */
    public void sceenShotToShare(FeedCallback callback) {
        // Skips the login and pending-action path entirely; a failed capture reports -4, otherwise
        // the photo share reports through shareCallback.
        this.mFeedCallback = callback;
        Bitmap bitmap = scennShot();
        if (bitmap == null) {
            if (callback != null) {
                callback.onFeedResult(-4);
            }
        } else {
            fbShareImg(bitmap);
        }

    }

    /**
     * Returns null when no activity is set or it is finishing; otherwise captures the window's
     * decor view through its drawing cache.
     */
    private Bitmap scennShot() {
        Bitmap bitmap = null;
        if (this.mActivity == null || this.mActivity.isFinishing()) {
            return bitmap;
        } else {
            View view = this.mActivity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmap = view.getDrawingCache();
        }
        return bitmap;

    }

    /**
     * A finishing or missing activity returns without any callback; no Facebook app reports -3,
     * and when photo content cannot be shown no dialog opens and no result is reported.
     */
    private void fbShareImg(Bitmap bitmap) {

        if (this.mActivity == null || this.mActivity.isFinishing()) {
            return;
        }

        if (!EGUtil.isFbExist(mActivity)) {
            if (mFeedCallback != null) {
                mFeedCallback.onFeedResult(-3);
            }
            return;
        }

        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhotoContent shareContent = new SharePhotoContent.Builder().addPhoto(photo).build();
            this.shareDialog.show(shareContent);
        }
    }

    public interface FeedCallback {
        /**
         * Feed callback function.
         *
         * @param result 0 success,< 0 failure,-1,feed failed because of incomplete
         *               login info(miss User, miss feed infomation),-2
         *               user canceled,-3 not have FB on device, -4 save sceen failed
         */
        public void onFeedResult(int result);
    }

    public interface LoginCallback {
        /**
         * Login callback function.
         *
         * @param user   Facebook user infomation when login result is 0
         * @param result 0 success,-1 login failed
         */
        public void onLoginResult(FbUserInfo user, int result);
    }

    public interface FriendListCallback {

        /**
         * Frinend list callback function when login is success.
         *
         * @param result 1 no friends found,0 success,-1 login failed,-3 no bound Facebook account.
         * @param friends List<FriendsInfo>, when result is 0.
         */
        public void onGetFriendsResult(int result, List<FriendsInfo> friends);
    }

    public interface InviteCallback {
        /**
         * Invite callback function. this callback just used for add friend way callback ,dont use for share way of share.
         *
         * @param result number of recipients on success,-1 failure (incomplete
         *               login info or request error),-2 canceled
         */
        public void onInviteResut(int result);
    }

    /**
     * The saved value must be a PendingAction constant name, as written by onSaveInstanceState; a
     * null or empty value leaves the current action unchanged.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            if (TextUtils.isEmpty(name)) {
                // ignore
            } else {
                try {
                    pendingAction = PendingAction.valueOf(name);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * The host activity must forward its results here, or login, share and request outcomes never
     * reach their callbacks; before init the manager is null and the call is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EGUtil.log(TAG, "onActivityResult");
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
    }

    /**
     * Saves only the action's name; the request info, feed info and callbacks are not stored in
     * the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        EGUtil.log(TAG, "onSaveInstanceState");
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    /**
     * Records the user as mLastUser; a null user always reports -1, while a non-null user passes
     * the given result through, which can be 0 or -1.
     */
    private void notifyResult(FbUserInfo user, int result) {
        EGUtil.log(TAG, "notifyResult:" + result + " user:" + user);
        mLastUser = user;
        if (user == null) {
            if (this.mLoginCallback != null) {
                EGUtil.log(TAG, "Notify OnLoginCallback.onLoginResult");
                this.mLoginCallback.onLoginResult(user, -1);
            }
        } else {
            EGUtil.log(TAG, "Goet user.code:" + result + " user.name:" + FbUserInfo.Name + " user.token:" + Fb.FbUserInfo.getBtoken());
            if (this.mLoginCallback != null) {
                EGUtil.log(TAG, "Notify OnLoginCallback.onLoginResult");
                mLoginCallback.onLoginResult(user, result);
            }
        }
    }

    // 判断是否有public_profile权限
    private boolean hasPublishPermission() {
        // Reads the SDK's current token, not mToken.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("public_profile");
    }

    /**
     * These four methods forward to FbAppEvent with the stored activity, so setActivity or init
     * must have run first.
     */
    public void loggerLevel(int level) {
        FbAppEvent.loggerLevel(mActivity, level);
    }

    public void loggerTutorial() {
        FbAppEvent.loggerTutorial(mActivity);
    }

    public void logPurchase(double price, String currency) {
        FbAppEvent.logPurchase(mActivity, price, currency);
    }

    public void logEvent(String event) {
        FbAppEvent.logEvent(mActivity, event);
    }

}
