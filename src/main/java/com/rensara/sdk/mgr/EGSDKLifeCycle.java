/*
 * Declares callbacks matching Android Activity lifecycle methods, including onActivityResult and
 * onSaveInstanceState, for components to implement.
 */
package com.rensara.sdk.mgr;

import android.content.Intent;
import android.os.Bundle;

public interface EGSDKLifeCycle {

    void onCreate(Bundle savedInstance);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

}
