package com.dortavio.fzhy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.powergame.qmx.R;

/**
 * Full-screen base of the game shell: sets the shell layout (gameView, textView, fLayout) and
 * hides the system bars on request.
 */
public class FullscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fullscreen);
        hide();
    }

    /**
     * Hides the status and navigation bars; they come back on a swipe and hide again.
     */
    public void hide() {
        // runOnUiThread lets hide be called from any thread. On the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sticky immersive mode brings the bars back on a swipe and hides them again by
                // itself. The LAYOUT flags keep the content laid out as if the bars were hidden,
                // so it does not jump.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
    }
}
