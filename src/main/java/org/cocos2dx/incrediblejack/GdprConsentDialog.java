/*
 * Shows a one-time, non-cancelable consent dialog and stores the user's choice in the "MyTerms2"
 * shared preferences under "is_ok", "is_concern" and "is_us". showGdprDialog checks a static flag
 * and the stored "is_ok" value, then uses isUsUser, which reads getCountryCode, to choose between
 * US texts and the layout's default texts. It rewrites the link spans in the terms text so that
 * tapping a link swaps in the consent text and reveals the switch. The switch writes "is_concern"
 * on every change, and the OK button stores "is_ok" and then posts the ad setup to the main
 * looper.
 */
package org.cocos2dx.incrediblejack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

class GdprConsentDialog {
    /**
     * Set before the stored acceptance is read, so within one process the dialog method proceeds
     * at most once, even when nothing ends up being shown.
     */
    static boolean dialogShown=false;

    /**
     * Prefers the telephony network country and falls back to the default locale's country when
     * there is no context or service; either result is lower-cased, so "US" becomes "us".
     */
    public static String getCountryCode(@Nullable Context context) {
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getNetworkCountryIso().toLowerCase();
            }
        }

        return Locale.getDefault().getCountry().toLowerCase();
    }
    /**
     * Any exception thrown while looking up or comparing the code is logged and yields false.
     */
    public boolean isUsUser() {
        try {
            String code = getCountryCode(incrediblejack.inst.getApplicationContext());

            Log.i("incrediblejack_acc", "*** isUS code: " + code);

            if(code.equals("us")){
                Log.i("incrediblejack_acc", "*** isUS  True");
                return true;
            }
        } catch (Exception ex) {
            Log.i("incrediblejack_acc", "*** isUS Exception" + ex.getMessage());
        }
        return false;
    }
    /**
     * These are static so that the listeners below can reach them; each call that builds a dialog
     * overwrites them.
     */
    public static TextView titleView;
    public static TextView usNoticeView;
    public static TextView termsView;
    public static Switch consentSwitch;

    public void showGdprDialog(final Activity activity)
    {
        Log.i("incrediblejack_acc", "GDRPDialog1");

        if(dialogShown)
            return;

        dialogShown=true;

        Log.i("incrediblejack_acc", "GDRPDialog2");

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MyTerms2",0);

        // A stored acceptance returns here, but dialogShown stays true.
        boolean accepted = prefs.getBoolean("is_ok", false);
        if (accepted)
        {
            return;
        }

        Log.i("incrediblejack_acc", "GDRPDialog3");

        // Consent is stored as true before the user sees anything; the link and switch handlers
        // below may later turn it off.
        prefs.edit().putBoolean("is_concern", true).apply();

        incrediblejack.addEvent("show_GDRPDialog1");

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, the OK button is the only way to dismiss the dialog that is
        // defined here.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.activity_consent_dialog);
        titleView=dialog.findViewById(R.id.title_dialog);
        usNoticeView=dialog.findViewById(R.id.us_notice_dialog);
        usNoticeView.setMovementMethod(LinkMovementMethod.getInstance());

        termsView=dialog.findViewById(R.id.terms_dialog);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        // Non-US users keep the layout's texts; only US users get the US notice, the US terms and
        // the "is_us" flag.
        if(isUsUser())
        {
            incrediblejack.addEvent("jj_us_user");

            usNoticeView.setText(R.string.content_us);
            termsView.setText(R.string.tos_us);
            prefs.edit().putBoolean("is_us", true).apply();
        }
        else{
            incrediblejack.addEvent("jj_non_us_user");
        }

        consentSwitch=dialog.findViewById(R.id.consent_switch_dialog);
        // The switch starts hidden and checked, which matches the stored "is_concern" value of
        // true.
        consentSwitch.setVisibility(View.GONE);
        consentSwitch.setChecked(true);

        // Replace the links in the terms text with spans that reveal the consent switch.
        CharSequence text = termsView.getText();
        // Each URLSpan is replaced over the same range and with the same flags by a ClickableSpan,
        // so tapping opens no URL and runs the handler instead.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        URLSpan[] spans = ssb.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Log.i("incrediblejack_acc", "on click");
                    // The new terms text drops the rewritten spans. Unchecking the switch also
                    // fires its listener, which writes the same false value.
                    titleView.setText(R.string.title_diff);
                    termsView.setText(R.string.content_consent);
                    consentSwitch.setVisibility(View.VISIBLE);
                    consentSwitch.setChecked(false);
                    SharedPreferences prefs = incrediblejack.inst.getApplicationContext().getSharedPreferences("MyTerms2",0);
                    prefs.edit().putBoolean("is_concern", false).apply();

                }
            };
            ssb.setSpan(clickable, start, end, flags);
            ssb.removeSpan(span);
        }
        termsView.setText(ssb);
        termsView.setLinksClickable(true);
        // The movement method is set again after setText so that the new clickable spans receive
        // taps.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        consentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = incrediblejack.inst.getApplicationContext().getSharedPreferences("MyTerms2",0);
                // Every toggle overwrites the stored value; the log reads it back using a default
                // of true.
                prefs.edit().putBoolean("is_concern", isChecked).apply();
                Log.i("incrediblejack_acc", "Concern Changed:"+prefs.getBoolean("is_concern", true));

            }
        });

        Button okButton = dialog.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                incrediblejack.addEvent("init_ad_after_concern");
                SharedPreferences prefs = incrediblejack.inst.getApplicationContext().getSharedPreferences("MyTerms2",0);
                // Acceptance is stored so that later calls return early; the full-screen call and
                // ad setup are posted to run after this click handler returns.
                prefs.edit().putBoolean("is_ok", true).apply();

                Handler h=new Handler(incrediblejack.inst.getBaseContext().getMainLooper());

                h.post(new Runnable() {
                    @Override
                    public void run() {

                        incrediblejack.inst.FullScreencall();
                        incrediblejack.inst.setupAd();
                    }
                });
            }
        });

        // Copies the window's current attributes and changes only the size and gravity: full
        // width, content height, centered.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        incrediblejack.inst.FullScreencall();

    }


}
