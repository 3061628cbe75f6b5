/*
 * Adds, renames and re-tags locations from the to-do screen's tree, then checks the results in
 * three places: rows loaded on the device through cLocation and cTag, the tree's labels, and the
 * gateway's records after a sync. ScanHost.install runs first so that ScanHost.scanned can hand a
 * scanned code back to the add-location screen. frames(...) runs after each return to the to-do
 * screen, before the tree is read or tapped again. The ids taken from the first save, oReception
 * and oTag, are reused to check the rename, the sync and the re-tag.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static uk.co.ixnenex.innovise.servicetrac.SiteSteps.locate;
import static uk.co.ixnenex.innovise.servicetrac.SiteSteps.location;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.frames;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;

import android.app.Application;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAddNewLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;

/**
 * In the to-do screen's tree, Alice adds a location under the Head Office (refused while
 * it has no name), with the coordinates the device's GPS has and a scanned tag; then renames
 * it, and adds a second one. The tree shows them, the device holds them, and a sync takes
 * them, with the tag, to the gateway. Given a new tag in place of its deleted one, the location
 * frees the old tag, which is spare again.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The Head Office's id in the seeded data; the new location's Parent must equal it.
     */
    private static final String HEAD_OFFICE = "10000000-0000-4000-8000-000000000001";

    @Test
    public void addsAndEditsLocations() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        AuditSteps.toDo(oHost);
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        // Selecting the Head Office before the add menu is what makes it the new location's
        // parent.
        tap(oHost, oToDo, site(oToDo, "Head Office"), false);

        oHost.menu(R.id.action_add_location);
        FrmAddNewLocationActivity oAdd = oHost.top(FrmAddNewLocationActivity.class);
        // Saving before any name is typed must be refused with the name error toast and keep the
        // screen open.
        mSave(oHost, oAdd);
        assertEquals(oApp.getString(R.string.frmaddnewlocation_error_name), oHost.toast());
        oHost.type(R.id.newloc_txtName, "Reception");
        oHost.type(R.id.newloc_txtNotes, "Front desk");
        oHost.click(R.string.newloc_button_gps);
        // The fix of 51.5014, -0.1419 is parsed back from the latitude box's text and compared to
        // within 1e-9.
        locate(oHost, 51.5014, -0.1419);
        assertEquals(51.5014, Double.parseDouble(((TextView) oAdd.findViewById(R.id.newloc_txtLatitude)).getText().toString()), 1e-9);
        // the fix shows in boxes that take no typing
        assertFalse(oAdd.findViewById(R.id.newloc_txtLatitude).requestFocus() || oAdd.findViewById(R.id.newloc_txtLongitude).requestFocus());
        oAdd.findViewById(R.id.newloc_imgbtnScan).performClick();
        oHost.settle();
        // The code arrives as QR_CODE, which the saved tag must record as the QR type.
        ScanHost.scanned(oHost, "RECEPTION-001", "QR_CODE");
        assertEquals("RECEPTION-001", ((TextView) oAdd.findViewById(R.id.newloc_txtTag)).getText().toString());
        mSave(oHost, oAdd);
        assertEquals(oApp.getString(R.string.frmaddnewlocation_save_success), oHost.toast());
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);

        cLocation oReception = location(oApp, "Reception");
        assertEquals(UUID.fromString(HEAD_OFFICE), oReception.Parent);
        // The path joins the ancestors' names with " > ", so it is Head Office then Reception.
        assertEquals("Head Office > Reception", oReception.Path);
        assertEquals("Front desk", oReception.Devicenote);
        assertEquals(51.5014, oReception.Lat.doubleValue(), 1e-9);
        assertEquals(-0.1419, oReception.Long.doubleValue(), 1e-9);
        cTag oTag = cTag.Load(oReception.Tag, oApp);
        assertEquals("RECEPTION-001", oTag.Scancode);
        assertEquals(cTag.eTypeEnumerator.QR, oTag.Type);
        // The tag points back to the location, so both sides of the link are checked.
        assertEquals(oReception.getLocationid(), oTag.Location);

        // under the Head Office in the tree; edited, it takes its new name
        tap(oHost, oToDo, site(oToDo, "Head Office"), true);
        tap(oHost, oToDo, site(oToDo, "Reception"), false);
        oHost.menu(R.id.action_edit_location);
        FrmAddNewLocationActivity oEdit = oHost.top(FrmAddNewLocationActivity.class);
        assertEquals("Reception", ((TextView) oEdit.findViewById(R.id.newloc_txtName)).getText().toString());
        oHost.type(R.id.newloc_txtName, "Main Reception");
        mSave(oHost, oEdit);
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        // Reloading by the same id proves the edit updated the existing row rather than adding
        // one, and that its path was rebuilt with the new name.
        cLocation oRenamed = cLocation.Load(oReception.getLocationid(), oApp);
        assertEquals("Main Reception", oRenamed.Name);
        assertEquals("Head Office > Main Reception", oRenamed.Path);

        // a second location, in it
        tap(oHost, oToDo, site(oToDo, "Main Reception"), false);
        oHost.menu(R.id.action_add_location);
        oHost.type(R.id.newloc_txtName, "Store Room");
        mSave(oHost, oHost.top(FrmAddNewLocationActivity.class));
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);

        oHost.menu(R.id.action_sync);
        frames(oHost, oToDo);
        // Gateway records are re-keyed by name so each location can be looked up by what the test
        // typed.
        JSONObject oAtGateway = mByName(GatewayRecords.table("inno_location"));
        assertEquals("Head Office > Main Reception", oAtGateway.getJSONObject("Main Reception").getString("inno_path"));
        assertEquals(51.5014, oAtGateway.getJSONObject("Main Reception").getDouble("inno_lat"), 1e-9);
        assertEquals("Head Office > Main Reception > Store Room", oAtGateway.getJSONObject("Store Room").getString("inno_path"));
        // The gateway's tag table is keyed by the tag's id, and its inno_location must hold
        // Reception's id.
        assertEquals(oReception.getLocationid().toString(), GatewayRecords.table("inno_tag").getJSONObject(oTag.getTagid().toString()).getString("inno_location"));

        // its tag deleted and a new one scanned, the old tag is spare again
        tap(oHost, oToDo, site(oToDo, "Main Reception"), false);
        oHost.menu(R.id.action_edit_location);
        oEdit = oHost.top(FrmAddNewLocationActivity.class);
        oEdit.findViewById(R.id.newloc_imgbtnDeleteTag).performClick();
        oHost.settle();
        oEdit.findViewById(R.id.newloc_imgbtnScan).performClick();
        oHost.settle();
        ScanHost.scanned(oHost, "RECEPTION-002", "QR_CODE");
        mSave(oHost, oEdit);
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        assertEquals("RECEPTION-002", cTag.Load(cLocation.Load(oReception.getLocationid(), oApp).Tag, oApp).Scancode);
        // The old tag is reloaded by its own id: it must be spare again and point at the empty id
        // rather than at a location.
        cTag oOldTag = cTag.Load(oTag.getTagid(), oApp);
        assertEquals(cTag.eStatusEnumerator.SPARE, oOldTag.Status);
        assertEquals(aDatabaseTable.kEMPTY_UUID, oOldTag.Location);
    }

    /** Save, at the foot of the location's screen */
    private static void mSave(AppHost oHost, FrmAddNewLocationActivity oScreen) {
        // The save button sits at the foot of the form, so it is found in the decor view by its
        // text and scrolled into view before the click.
        TaskSteps.scrollTo(oHost, TaskSteps.find(oScreen.getWindow().getDecorView(), oScreen.getString(R.string.save)));
        oHost.click(R.string.save);
    }

    /**
     * Builds a new object keyed by each record's inno_name; a record without one goes under an
     * empty key, and a repeated name keeps only the last record read.
     */
    private static JSONObject mByName(JSONObject oRecords) throws Exception {
        JSONObject oByName = new JSONObject();
        for (Iterator<String> it = oRecords.keys(); it.hasNext(); ) {
            JSONObject oRecord = oRecords.getJSONObject(it.next());
            oByName.put(oRecord.optString("inno_name"), oRecord);
        }
        return oByName;
    }
}
