package com.rensara.sdk.third.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.rensara.utils.EGUtil;

/**
 * Google Sign-In. login starts the account picker (or a silent sign-in), and the picker's result
 * must be forwarded to onActivityResult for the login callback to fire.
 */
public class Gp {

    private static final String TAG = "Gp";

    /**
     * Request code of the Google sign-in intent.
     */
    private static final int RC_SIGN_IN = 9001;

    private static Gp mGp;

    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Replaced on every login, so only the latest caller is told the result.
     */
    private GpLoginCallback mLoginCallback;

    // 保存用户信息
    public GpUserInfo mLastUser;

    /**
     * The fields are static, so every GpUserInfo instance shows the same name and id; an instance
     * is only a marker that a user was signed in.
     */
    public static class GpUserInfo {
        public static String Name;
        public static String UserId;

        public String getId() {
            return UserId;
        }
    }

    public interface GpLoginCallback {
        /**
         * Login callback function.
         *
         * @param userInfo Google user infomation when login result is 0
         * @param result   0 success, -1 login failed or canceled
         */
        public void OnLoginResult(GpUserInfo userInfo, int result);
    }

    /**
     * This is lazily created without locking, so it is meant to be called from a single thread.
     */
    public static Gp getInstance() {
        if (null == mGp)
            mGp = new Gp();
        return mGp;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must run before login or revokeAccess, which both use the client built here.
     */
    public void init(Activity activity) {
        this.mActivity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * @param silent   true signs in without UI, false shows the account picker
     * @param callback receives the result
     */
    public void login(boolean silent, GpLoginCallback callback) {
        EGUtil.log(TAG, "login silent=" + silent);
        this.mLoginCallback = callback;
        // The silent result comes back through the task listener. The picker's result comes back
        // only through onActivityResult, which the host activity must forward.
        if (silent) {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    handleSignInResult(task);
                }
            });
        } else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result arrives in the activity's onActivityResult with RC_SIGN_IN.
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host may forward every result here.
        if (requestCode == RC_SIGN_IN) {
            EGUtil.log(TAG, "onActivityResult resultCode=" + resultCode);
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // Throws ApiException when the user cancels or sign-in fails. Both cases end in result
            // -1 with mLastUser cleared.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            mLastUser = new GpUserInfo();
            // Set after mLastUser is replaced and before the callback, so the callback sees this
            // account's name and id.
            GpUserInfo.Name = account.getDisplayName();
            GpUserInfo.UserId = account.getId();
            EGUtil.log(TAG, "sign in ok id=" + GpUserInfo.UserId + " name=" + GpUserInfo.Name);
            notifyResult(mLastUser, 0);
        } catch (ApiException e) {
            EGUtil.log(TAG, "sign in failed code=" + e.getStatusCode());
            mLastUser = null;
            notifyResult(null, -1);
        }
    }

    /**
     * Does nothing when no login has set a callback.
     */
    private void notifyResult(GpUserInfo user, int result) {
        if (mLoginCallback != null) {
            mLoginCallback.OnLoginResult(user, result);
        }
    }

    /**
     * Disconnects the Google account from the app, so the next login shows the account picker
     * again. The last user's name and id are kept.
     */
    public void revokeAccess() {
        EGUtil.log(TAG, "revokeAccess");
        mGoogleSignInClient.revokeAccess();
    }

    public void onStart() {
        EGUtil.log(TAG, "onStart");
    }

    public void onStop() {
        EGUtil.log(TAG, "onStop");
    }
}
