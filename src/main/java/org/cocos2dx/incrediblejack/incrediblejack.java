package org.cocos2dx.incrediblejack;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * The game's activity: shows the consent dialog at start and starts ads with the stored consent.
 */
public class incrediblejack extends Activity {
    static incrediblejack inst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
        new GdprConsentDialog().showGdprDialog(this);
        // Accepted in an earlier run: the dialog returned at once, and no OK button will start ads.
        if (getSharedPreferences("MyTerms2", 0).getBoolean("is_ok", false)) {
            setupAd();
        }
    }

    /** Records an analytics event; no analytics SDK is named, so events go to the log. */
    static void addEvent(String event) {
        Log.i("incrediblejack_acc", "event: " + event);
    }

    void FullScreencall() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    void setupAd() {
        boolean personalized = getSharedPreferences("MyTerms2", 0).getBoolean("is_concern", true);
        // Stand-in for the ad network, which is not rebuilt here: records the mode it would request.
        addEvent(personalized ? "ads_personalized" : "ads_non_personalized");
    }
}
