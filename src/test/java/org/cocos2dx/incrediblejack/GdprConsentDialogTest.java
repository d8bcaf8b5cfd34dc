package org.cocos2dx.incrediblejack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GdprConsentDialogTest {
    private Context app;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        GdprConsentDialog.dialogShown = false;
        app = RuntimeEnvironment.getApplication();
    }

    private Dialog start(String country) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        Robolectric.buildActivity(incrediblejack.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyTerms2", 0);
    }

    private List<String> events() {
        return ShadowLog.getLogsForTag("incrediblejack_acc").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("event: "))
                .map(msg -> msg.substring(7)).collect(Collectors.toList());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tapLink(Dialog dialog) {
        TextView terms = dialog.findViewById(R.id.terms_dialog);
        Spanned text = (Spanned) terms.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
    }

    @Test
    public void firstStartShowsConsentDialogToNonUsUser() {
        Dialog dialog = start("fr");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.title_dialog), text(dialog, R.id.title_dialog));
        assertEquals(app.getString(R.string.notice_dialog), text(dialog, R.id.us_notice_dialog));
        assertEquals(app.getText(R.string.terms_dialog).toString(), text(dialog, R.id.terms_dialog));
        Spanned terms = (Spanned) ((TextView) dialog.findViewById(R.id.terms_dialog)).getText();
        assertEquals(1, terms.getSpans(0, terms.length(), ClickableSpan.class).length);
        assertEquals(0, terms.getSpans(0, terms.length(), URLSpan.class).length);
        Switch consent = dialog.findViewById(R.id.consent_switch_dialog);
        assertEquals(View.GONE, consent.getVisibility());
        assertTrue(consent.isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ok_button).getVisibility());
        assertTrue(prefs().getBoolean("is_concern", false));
        assertEquals(List.of("show_GDRPDialog1", "jj_non_us_user"), events());

        new GdprConsentDialog().showGdprDialog(incrediblejack.inst);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, events().size());
    }

    @Test
    public void usUserGetsUsNoticeAndTerms() {
        Dialog dialog = start("US");
        assertEquals(app.getString(R.string.content_us), text(dialog, R.id.us_notice_dialog));
        assertEquals(app.getText(R.string.tos_us).toString(), text(dialog, R.id.terms_dialog));
        assertTrue(prefs().getBoolean("is_us", false));
        assertTrue(events().contains("jj_us_user"));
    }

    @Test
    public void linkTapOptsOutAndSwitchOptsBackIn() {
        Dialog dialog = start("fr");
        tapLink(dialog);
        assertEquals(app.getString(R.string.title_diff), text(dialog, R.id.title_dialog));
        assertEquals(app.getString(R.string.content_consent), text(dialog, R.id.terms_dialog));
        Switch consent = dialog.findViewById(R.id.consent_switch_dialog);
        assertEquals(View.VISIBLE, consent.getVisibility());
        assertFalse(consent.isChecked());
        assertFalse(prefs().getBoolean("is_concern", true));

        consent.performClick();
        assertTrue(prefs().getBoolean("is_concern", false));
    }

    @Test
    public void okStoresAcceptanceGoesFullScreenAndStartsAdsWithStoredConsent() {
        Dialog dialog = start("fr");
        tapLink(dialog);
        ((Button) dialog.findViewById(R.id.ok_button)).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("is_ok", false));
        assertTrue(events().contains("init_ad_after_concern"));
        assertFalse(events().contains("ads_non_personalized"));

        shadowOf(Looper.getMainLooper()).idle();
        int flags = incrediblejack.inst.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        assertEquals("ads_non_personalized", events().get(events().size() - 1));

        // A later start, in a new process: no dialog, and ads start at once.
        GdprConsentDialog.dialogShown = false;
        ShadowLog.clear();
        assertSame(dialog, start("fr"));
        assertEquals(List.of("ads_non_personalized"), events());
    }

    @Test
    public void countryCodeWithoutContextFallsBackToDefaultLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", GdprConsentDialog.getCountryCode(null));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
