/*
 * Checks that picking a language in the settings switches the app's locale and stores it as the
 * language preference, starting from a French device. AppHost drives the app, and the admin
 * password gate is tried twice: a wrong entry is refused, then the real password, read from the
 * login class, opens the settings. The language tab and spinner are reached through the two
 * helpers below, and mLanguage reads the locale of whichever screen is on top. The same preference
 * is then cleared by picking the device default.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmSettingsActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * On a device set to French, the administrator (a wrong password first: refused) opens the
 * settings' language tab and chooses English: the settings screen opens again on its language
 * tab in English, and so do the screens after it. Choosing the device default again clears the
 * choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class LanguageTest {

    @Test
    public void appliesTheChosenLanguage() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        FrmLoginActivity oLogin = oHost.launchRegistered();
        // The fr-rFR qualifier in @Config sets the starting locale, so this fixes the baseline
        // before any choice is made.
        assertEquals("fr", mLanguage(oLogin));
        oHost.menu(R.id.action_settings);
        oHost.type(R.id.customalert_txtPassword, "1234");
        oHost.click(R.string.customalert_Ok);
        assertEquals(oApp.getString(R.string.loginpage_invalidpassword), oHost.toast());
        oHost.top(FrmLoginActivity.class);
        oHost.menu(R.id.action_settings);
        // The admin password is read by reflection from a static field of FrmLoginActivity, so the
        // test follows whatever value the app holds.
        oHost.type(R.id.customalert_txtPassword, ReflectionHelpers.getStaticField(FrmLoginActivity.class, "kADMIN_PASSWORD"));
        oHost.click(R.string.customalert_Ok);

        FrmSettingsActivity oSettings = oHost.top(FrmSettingsActivity.class);
        mLanguageTab(oHost, oApp);
        mOpenSpinner(oHost);
        oHost.click("English");
        FrmSettingsActivity oInEnglish = oHost.top(FrmSettingsActivity.class);
        // Choosing a language recreates the settings screen: the top instance must be a new one,
        // not the screen the choice was made on.
        assertNotSame(oSettings, oInEnglish);
        // The recreated screen's intent carries selected_tab 20, which reopens it on the language
        // tab; if the extra were missing, the default 0 would fail this check.
        assertEquals(20, oInEnglish.getIntent().getIntExtra("selected_tab", 0));
        assertEquals("en", mLanguage(oInEnglish));
        assertEquals("en", cApplicationData.sharedApplicationData(oApp).getLanguagePreference());

        oHost.back();
        // Back from the settings lands on the login screen, which must also read English, so the
        // choice reaches screens beyond the settings one.
        assertEquals("en", mLanguage(oHost.top(FrmLoginActivity.class)));

        oHost.menu(R.id.action_settings);
        oHost.type(R.id.customalert_txtPassword, ReflectionHelpers.getStaticField(FrmLoginActivity.class, "kADMIN_PASSWORD"));
        oHost.click(R.string.customalert_Ok);
        mLanguageTab(oHost, oApp);
        mOpenSpinner(oHost);
        oHost.click("Device default");
        // Picking the device default leaves the stored preference empty rather than naming a
        // language.
        assertEquals("", cApplicationData.sharedApplicationData(oApp).getLanguagePreference());
    }

    /** Taps the settings' language tab; the display's frames, which Robolectric leaves out, scroll its page in */
    private static void mLanguageTab(AppHost oHost, Application oApp) {
        // The tab is matched by its header text upper-cased in the default locale, so the label is
        // compared in the case the tab shows.
        oHost.click(oApp.getString(R.string.settings_header_language).toUpperCase(Locale.getDefault()));
        View oPager = oHost.top(FrmSettingsActivity.class).findViewById(R.id.viewpager);
        // Fifty steps of 16 ms give 800 ms of simulated time; each step calls computeScroll so the
        // pager's scroller moves its page in without drawn frames.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            oPager.computeScroll();
        }
        oHost.settle();
    }

    /** Taps the language spinner, which opens its list */
    private static void mOpenSpinner(AppHost oHost) {
        // The spinner is clicked by its view id, since its visible text is the current choice and
        // changes with it.
        oHost.top(FrmSettingsActivity.class).findViewById(R.id.languagetab_spLanguage).performClick();
        oHost.settle();
    }

    private static String mLanguage(Activity oScreen) {
        // The locale comes from the screen's own resources, so each activity is checked in the
        // language it was created with.
        return oScreen.getResources().getConfiguration().locale.getLanguage();
    }
}
