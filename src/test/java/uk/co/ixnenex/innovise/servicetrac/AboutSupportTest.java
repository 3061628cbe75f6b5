/*
 * Drives the app through AppHost in a single test, first opening About before registration and
 * then again once the device is registered, so each check sees the state the earlier steps left.
 * Three helpers read results: mText gets the text a TextView shows, mHandOff taps a view and
 * returns the intent the app started, unwrapping a chooser, and mEntries lists the entry names in
 * an uploaded zip.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAboutActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;

/**
 * The About screen, first on a device not yet registered (opened from the settings screen:
 * its device id, no sync yet, the upload and full sync buttons off), then, registered, from the
 * login screen: the device id (a tap copies it) and the last sync; the database goes up to the
 * gateway (/fileupload) and the address it answers goes into the support e-mail; call, e-mail
 * and web support hand off to the device's apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutSupportTest {

    @Test
    public void showsTheDeviceAndReachesSupport() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launch();
        // The launch first shows a prompt, which is declined here as launchRegistered does, before
        // the app's menu can be used.
        oHost.click(R.string.about_full_sync_dialog_cancel);
        oHost.menu(R.id.action_about);
        FrmAboutActivity oAbout = oHost.top(FrmAboutActivity.class);
        assertEquals(AppHost.DEVICE_ID, mText(oAbout, R.id.about_lblDevice));
        // This placeholder shows in place of a date while no sync has taken place.
        assertEquals("--/--/-- --:--:--", mText(oAbout, R.id.about_lblSync));
        assertFalse(oAbout.findViewById(R.id.about_btnUploadDatabase).isEnabled());
        assertFalse(oAbout.findViewById(R.id.about_btnForceFullSync).isEnabled());
        // Back returns to the registration tab, where the site code is typed.
        oHost.back();
        oHost.type(R.id.registrationtab_txtClientCode, AppHost.SITE);
        // AppHost settles after the click, so the registration and its first sync finish before
        // About is opened again.
        oHost.click(R.string.settings_register_button);

        oHost.menu(R.id.action_about);
        oAbout = oHost.top(FrmAboutActivity.class);
        // The expected text is the stored last-sync date in the default date-time format, so the
        // check does not depend on when the test runs.
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(cSyncAdaptor.getLastSyncDate(oApp)), mText(oAbout, R.id.about_lblSync));
        // AppHost.click finds the view by its exact text, here the label showing the device id.
        oHost.click(AppHost.DEVICE_ID);
        assertEquals(AppHost.DEVICE_ID, ((ClipboardManager) oApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(oApp.getString(R.string.sync_device_id_copied), oHost.toast());

        // The text is passed through CapitalizeWords because AppHost.click compares the shown text
        // exactly.
        oHost.click(cApplicationData.CapitalizeWords(oApp.getString(R.string.about_upload_database_button)));
        File[] arrUploads = AppHost.gatewayFile("fileuploads").listFiles();
        // Exactly one file under the site's fileuploads folder shows a single upload reached the
        // gateway.
        assertEquals(1, arrUploads.length);
        assertTrue(mEntries(arrUploads[0]).contains("LocalDB"));
        // The pop-over shown after the upload is the most recent dialog.
        Dialog oPopOver = ShadowDialog.getLatestDialog();
        assertEquals(oApp.getString(R.string.settings_message_upload_body), mText(oPopOver.findViewById(R.id.customalert_message)));
        Intent oEmail = mHandOff(oPopOver.findViewById(R.id.customalert_btnpositive));
        assertEquals(Intent.ACTION_SENDTO, oEmail.getAction());
        assertEquals(oApp.getString(R.string.frmabout_email), oEmail.getData().getSchemeSpecificPart());
        // The e-mail body must carry the path the gateway stored the upload at, which is absolute
        // on this machine.
        assertTrue(oEmail.getStringExtra(Intent.EXTRA_TEXT).contains(arrUploads[0].getAbsolutePath()));
        assertTrue(oEmail.getStringExtra(Intent.EXTRA_SUBJECT).contains(AppHost.DEVICE_ID));

        Intent oCall = mHandOff(oAbout.findViewById(R.id.about_lblTelephone));
        assertEquals(Intent.ACTION_CALL, oCall.getAction());
        // The number goes through Uri.encode, so the expected tel: URI matches it character for
        // character.
        assertEquals("tel:" + android.net.Uri.encode(oApp.getString(R.string.about_telephone)), oCall.getDataString());
        Intent oMail = mHandOff(oAbout.findViewById(R.id.about_lblEmail));
        assertEquals(oApp.getString(R.string.frmabout_email), oMail.getData().getSchemeSpecificPart());
        assertTrue(oMail.getStringExtra(Intent.EXTRA_TEXT).contains(AppHost.DEVICE_ID));
        Intent oWeb = mHandOff(oAbout.findViewById(R.id.about_lblWebsite));
        assertEquals(Intent.ACTION_VIEW, oWeb.getAction());
        assertEquals("https://" + oApp.getString(R.string.about_website), oWeb.getDataString());
    }

    private static String mText(android.app.Activity oActivity, int intId) {
        return mText(oActivity.findViewById(intId));
    }

    private static String mText(View oView) {
        return ((TextView) oView).getText().toString();
    }

    /** Taps the view and returns what the app hands to the device's apps (the intent inside a chooser) */
    private static Intent mHandOff(View oView) {
        // isShown requires the view and each of its ancestors to be visible, so a hidden control
        // fails here instead of being tapped.
        assertTrue(oView.isShown());
        oView.performClick();
        // The started-activity queue belongs to the application; reading it removes the intent, so
        // each call sees only the next hand-off.
        Intent oIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(oIntent);
        // For a chooser the app's own intent is inside EXTRA_INTENT; any other intent is returned
        // as it was started.
        return Intent.ACTION_CHOOSER.equals(oIntent.getAction()) ? (Intent) oIntent.getParcelableExtra(Intent.EXTRA_INTENT) : oIntent;
    }

    private static List<String> mEntries(File fleZip) throws Exception {
        List<String> lstNames = new ArrayList<>();
        try (ZipInputStream oZip = new ZipInputStream(new FileInputStream(fleZip))) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry oEntry = oZip.getNextEntry(); oEntry != null; oEntry = oZip.getNextEntry()) {
                lstNames.add(oEntry.getName());
            }
        }
        return lstNames;
    }
}
