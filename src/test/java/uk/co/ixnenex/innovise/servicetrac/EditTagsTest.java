package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmEditTagsActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;

/**
 * Tags on the tag registration screen, opened by the main menu's edit tags tile: a QR code, read
 * by the scanner app, and an NFC tag, tapped on the reader, are added to locations; a location's
 * tag is deleted; an NFC tap with no location chosen, and a tag that is on another location, are
 * refused with the app's messages. The tags reach the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTagsTest {

    private static final String kHEAD_OFFICE = "10000000-0000-4000-8000-000000000001";
    private static final String kKITCHEN = "10000000-0000-4000-8000-000000000003";
    private static final String kDEPOT = "10000000-0000-4000-8000-000000000004";
    private static final String kKITCHEN_TAG = "7a000000-0000-4000-8000-000000000001";

    @Test
    public void addsAndDeletesTags() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        // the tile's handler (the main menu keeps the tile itself hidden)
        oHost.top(frmMainMenuActivity.class).findViewById(R.id.home_edittags_layout).performClick();
        oHost.settle();
        FrmEditTagsActivity oTags = oHost.top(FrmEditTagsActivity.class);
        ListView lstSites = oTags.findViewById(R.id.edittags_lstSites);
        TextView lblBarcode = oTags.findViewById(R.id.edittags_lblBarcode);

        // the Maintenance team has no locations to choose
        Spinner spTeam = oTags.findViewById(R.id.edittags_spTeam);
        // Item 1 is Maintenance, which has no locations to choose.
        spTeam.setSelection(1);
        oHost.settle();
        ScanHost.tapTag(oHost, oTags, "0411223344", null);
        assertEquals(oApp.getString(R.string.frmscantag_nfc_location_not_selected), oHost.toast());
        // Back to Cleaning (item 0) for the rest of the test.
        spTeam.setSelection(0);
        oHost.settle();

        ScanHost.tapRow(oHost, lstSites, "Depot", 1);
        oTags.findViewById(R.id.edittags_imgScan).performClick();
        oHost.settle();
        ScanHost.scanned(oHost, "DEPOT-QR-01", "QR_CODE");
        // The scanned code is only added after this confirmation.
        oHost.click(R.string.yes_label);
        assertEquals(oApp.getString(R.string.tagreg_page_tagadded, "Depot"), oHost.toast());
        // The label shows the code of the tag just added.
        assertEquals("DEPOT-QR-01", lblBarcode.getText().toString());

        ScanHost.tapRow(oHost, lstSites, "Head Office", 1);
        ScanHost.tapTag(oHost, oTags, "0411223344", null);
        assertEquals(oApp.getString(R.string.tagreg_page_tagadded, "Head Office"), oHost.toast());
        assertEquals("0411223344", lblBarcode.getText().toString());

        ScanHost.tapRow(oHost, lstSites, "Head Office", 2);
        ScanHost.tapRow(oHost, lstSites, "First Floor", 1);
        ScanHost.tapTag(oHost, oTags, "04A1B2C3D4E5F6", null);
        // This code is Kitchen's tag already, so it is refused and the message names Kitchen.
        assertEquals(oApp.getString(R.string.tagreg_page_tagalreadyonloc, "Kitchen"), oHost.toast());

        ScanHost.tapRow(oHost, lstSites, "First Floor", 2);
        ScanHost.tapRow(oHost, lstSites, "Kitchen", 1);
        oTags.findViewById(R.id.edittags_imgDelete).performClick();
        oHost.settle();
        oHost.click(R.string.yes_label);
        assertEquals(oApp.getString(R.string.tagreg_page_tagdeleted, "Kitchen"), oHost.toast());
        // After the delete, the label goes back to its empty-barcode text.
        assertEquals(oApp.getString(R.string.tagreg_page_barcode), lblBarcode.getText().toString());

        // the adds went up at once; the delete goes with the next sync (the main menu's)
        oHost.back(); // up to the first floor's level
        oHost.back(); // up to the top level
        // The third back leaves the tag screen.
        oHost.back();
        oHost.top(frmMainMenuActivity.class);
        // This sync is what sends the delete; the adds were already up.
        oHost.menu(R.id.action_sync);
        // at the gateway: the new tags on their locations, the kitchen's tag spare
        JSONObject oDepotTag = mGatewayTag("DEPOT-QR-01");
        assertEquals(kDEPOT, oDepotTag.getString("inno_location"));
        assertEquals(341380002, oDepotTag.getInt("inno_type"));
        // The location points at the tag by the tag's id.
        assertEquals(oDepotTag.getString("inno_tagid"), GatewayRecords.table("inno_location").getJSONObject(kDEPOT).getString("inno_tag"));
        JSONObject oNfcTag = mGatewayTag("0411223344");
        assertEquals(kHEAD_OFFICE, oNfcTag.getString("inno_location"));
        assertEquals(341380003, oNfcTag.getInt("inno_type"));
        // The deleted tag's record stays at the gateway; only its status changes.
        assertEquals(341380000, GatewayRecords.table("inno_tag").getJSONObject(kKITCHEN_TAG).getInt("inno_status"));
        assertEquals(oNfcTag.getString("inno_tagid"), GatewayRecords.table("inno_location").getJSONObject(kHEAD_OFFICE).getString("inno_tag"));
        // Kitchen's tag becomes the empty UUID, not null or a missing field.
        assertEquals(aDatabaseTable.kEMPTY_UUID.toString(), GatewayRecords.table("inno_location").getJSONObject(kKITCHEN).getString("inno_tag"));
    }

    /** The gateway's tag with this code */
    private static JSONObject mGatewayTag(String strCode) throws Exception {
        // Returns the first tag with this scan code; the error message includes the whole table.
        JSONObject oTags = GatewayRecords.table("inno_tag");
        for (java.util.Iterator<String> it = oTags.keys(); it.hasNext(); ) {
            JSONObject oTag = oTags.getJSONObject(it.next());
            if (strCode.equals(oTag.optString("inno_scancode"))) {
                return oTag;
            }
        }
        throw new AssertionError("no tag " + strCode + " at the gateway: " + oTags);
    }
}
