package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import uk.co.ixnenex.innovise.servicetrac.app.FrmScanTagActivity;

/**
 * The host's part in tag scans, which Robolectric leaves out: the device's NFC service, which
 * hands a tag it finds to the screen that has foreground dispatch on, and the barcode scanner app
 * that ZXing's IntentIntegrator hands off to, which answers with the code it read.
 */
class ScanHost {

    /**
     * The ZXing scanner app's package; the scan intent and its activity are named from it.
     */
    static final String kSCANNER = "com.google.zxing.client.android";

    /**
     * The device has NFC, and the barcode scanner app is installed (its activity takes the scan
     * intent).
     */
    static void install() {
        Application oApp = RuntimeEnvironment.getApplication();
        // Both the NFC shadow's hardware flag and the package manager feature are set.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(oApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ComponentName oCapture = new ComponentName(kSCANNER, kSCANNER + ".CaptureActivity");
        IntentFilter oFilter = new IntentFilter(kSCANNER + ".SCAN");
        oFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // addActivityIfNotPresent lets install run more than once.
        shadowOf(oApp.getPackageManager()).addActivityIfNotPresent(oCapture);
        shadowOf(oApp.getPackageManager()).addIntentFilterForActivity(oCapture, oFilter);
    }

    /** The scanner app reads a code (format as ZXing names it, e.g. QR_CODE, CODE_128) and hands it back to the screen that asked */
    static void scanned(AppHost oHost, String strCode, String strFormat) {
        // The request must match the intent the screen started, so Robolectric can find the
        // request code it was started with.
        Intent oRequest = new Intent(kSCANNER + ".SCAN").setPackage(kSCANNER).addCategory(Intent.CATEGORY_DEFAULT);
        Intent oResult = new Intent().putExtra("SCAN_RESULT", strCode).putExtra("SCAN_RESULT_FORMAT", strFormat);
        // The scan screen has to be the top screen.
        shadowOf(oHost.top(FrmScanTagActivity.class)).receiveResult(oRequest, Activity.RESULT_OK, oResult);
        oHost.settle();
    }

    /**
     * The NFC service finds a tag (its id in hex, and a text record when strText is given) while
     * oActivity has foreground dispatch on: as NfcDispatcher does, it fills in the screen's
     * pending intent, which comes to the screen in front as a new intent.
     */
    static void tapTag(AppHost oHost, Activity oActivity, String strId, String strText) {
        ShadowNfcAdapter oNfc = shadowOf(NfcAdapter.getDefaultAdapter(oActivity));
        // Fails when the screen has not turned on foreground dispatch.
        assertSame("foreground dispatch on for the screen", oActivity, oNfc.getEnabledActivity());
        // BigInteger may add a sign byte or drop leading zeros; only the last strId.length()/2
        // bytes are kept, e.g. 14 digits give 7 bytes. strId needs an even number of digits and no
        // leading 00 byte.
        byte[] arrId = new java.math.BigInteger(strId, 16).toByteArray();
        arrId = java.util.Arrays.copyOfRange(arrId, arrId.length - strId.length() / 2, arrId.length);
        Tag oTag = Tag.createMockTag(arrId, new int[0], new Bundle[0], 0L);
        Intent oFill = new Intent(strText == null ? NfcAdapter.ACTION_TAG_DISCOVERED : NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, oTag).putExtra(NfcAdapter.EXTRA_ID, arrId);
        if (strText != null) {
            oFill.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", strText))});
        }
        // A copy of the screen's pending intent; fillIn adds the tag action and extras to it.
        Intent oIntent = new Intent(shadowOf(oNfc.getIntent()).getSavedIntent());
        oIntent.fillIn(oFill, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(oActivity, oIntent);
        oHost.settle();
    }

    /**
     * A finger taps (taps = 1) or double taps (taps = 2) the text of a row of the list, as the
     * touch screen sends it: down and up, the second tap 100 ms after the first, and the time for
     * a double tap let pass.
     */
    static void tapRow(AppHost oHost, ListView oList, String strText, int intTaps) {
        View oText = null;
        for (int i = 0; i < oList.getChildCount() && oText == null; i++) {
            oText = mShowing(oList.getChildAt(i), strText);
        }
        if (oText == null) {
            throw new AssertionError("no row showing \"" + strText + "\"\n" + oHost.screen());
        }
        // Centre of the text, shifted by each parent's left and top so it is in the list's
        // coordinates.
        float x = oText.getWidth() / 2f;
        float y = oText.getHeight() / 2f;
        for (View oView = oText; oView != oList; oView = (View) oView.getParent()) {
            x += oView.getLeft();
            y += oView.getTop();
        }
        long lngDown = SystemClock.uptimeMillis();
        for (int i = 0; i < intTaps; i++) {
            // Each tap is 100 ms after the one before, inside the double-tap window.
            long lngTap = lngDown + i * 100;
            oList.dispatchTouchEvent(MotionEvent.obtain(lngTap, lngTap, MotionEvent.ACTION_DOWN, x, y, 0));
            // Up comes 50 ms after down.
            oList.dispatchTouchEvent(MotionEvent.obtain(lngTap, lngTap + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Waits out the double-tap timeout plus 100 ms, so a single tap is reported as one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        oHost.settle();
    }

    /** Whether a row of the list shows this text */
    static boolean showsRow(ListView oList, String strText) {
        for (int i = 0; i < oList.getChildCount(); i++) {
            if (mShowing(oList.getChildAt(i), strText) != null) {
                return true;
            }
        }
        return false;
    }

    /** The view (in oView) showing this text, or null */
    private static View mShowing(View oView, String strText) {
        // Only visible TextViews count; contentEquals also matches styled text.
        if (oView instanceof TextView && oView.getVisibility() == View.VISIBLE && strText.contentEquals(((TextView) oView).getText())) {
            return oView;
        }
        View oFound = null;
        // Depth first, and it stops at the first match.
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount() && oFound == null; i++) {
            oFound = mShowing(((ViewGroup) oView).getChildAt(i), strText);
        }
        return oFound;
    }

    /** How many of the gateway's records of a table have this value in this column */
    static int gatewayCount(String strTable, String strColumn, Object oValue) {
        JSONObject oRecords = GatewayRecords.table(strTable);
        int intCount = 0;
        for (java.util.Iterator<String> it = oRecords.keys(); it.hasNext(); ) {
            // Values are compared as strings: a missing column reads as "null", so a null oValue
            // counts records without that column.
            intCount += String.valueOf(oValue).equals(oRecords.optJSONObject(it.next()).opt(strColumn) + "") ? 1 : 0;
        }
        return intCount;
    }
}
