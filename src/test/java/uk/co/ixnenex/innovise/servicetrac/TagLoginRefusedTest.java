package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;

/**
 * The tag rules the tag login rests on (aFrmNfcActivity): a spare tag and a code the data
 * doesn't know are refused with the app's messages, and a second tap within 3 s is ignored.
 * Nobody is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagLoginRefusedTest {

    @Test
    public void refusesSpareAndUnknownTags() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        // A tag the data knows, refused as spare; it has no inno_user.
        GatewayRecords.put("inno_tag", "7a000000-0000-4000-8000-0000000000c1", new JSONObject()
                .put("inno_tagid", "7a000000-0000-4000-8000-0000000000c1").put("inno_name", "Spare").put("inno_scancode", "04C1C1C1C1C1C1")
                .put("inno_type", 341380003).put("inno_status", 341380000).put("statecode", 0).put("statuscode", 1));
        FrmLoginActivity oLogin = oHost.launchRegistered();

        ScanHost.tapTag(oHost, oLogin, "04C1C1C1C1C1C1", null);
        assertEquals(oApp.getString(R.string.tag_error_spare, "04C1C1C1C1C1C1"), oHost.toast());
        // This tap comes within 3 s of the first, so it produces no message at all, not even the
        // unknown-code one.
        ScanHost.tapTag(oHost, oLogin, "04FFFFFFFFFFFF", null);
        assertNull("a tap within 3 s of the last is ignored", oHost.toast());

        // A real 3 s wait on the wall clock, not on the looper's clock, so the next tap counts.
        Thread.sleep(3000);
        ScanHost.tapTag(oHost, oLogin, "04FFFFFFFFFFFF", null);
        // The same code, now past the 3 s, is refused as unknown.
        assertEquals(oApp.getString(R.string.tag_error_not_found_NFC, "04FFFFFFFFFFFF", null), oHost.toast());
        oHost.top(FrmLoginActivity.class);
    }
}
