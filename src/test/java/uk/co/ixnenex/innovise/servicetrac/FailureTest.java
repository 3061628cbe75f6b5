/*
 * Drives the app inside Robolectric through AppHost and AuditSteps and then reads the resulting
 * upload through GatewayRecords. Each step checks which screen is on top before it acts, so the
 * steps must keep their order. A failing answer first sends the user to a failure screen and then,
 * once a failure exists, to a list of failures. The saved audit is then checked at the gateway.
 * The two failure results are matched to their case and their photo through the id of the dirty
 * floor failure.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.ixnenex.innovise.servicetrac.app.FrmFailureActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmFailureListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmNewCaseActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * A failing answer needs a failure. Alice fails the Kitchen's floor, records a spillage, then
 * from the failure list a dirty floor, which raises a case and needs a photo; the saved audit
 * uploads both failures, the case and the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class FailureTest {

    @Test
    public void recordsFailuresWithTheirCase() throws Exception {
        // Used only to format the expected toast messages from string resources.
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // The camera is prepared before the audit starts, so that the photo step near the end has
        // something to take the picture with.
        AuditSteps.installCamera();
        AuditSteps.toDo(oHost);
        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        oHost.click("Is the floor clean?");
        oHost.click("Fail");

        // the failing answer opens the failure screen; left without a failure, the audit won't save
        oHost.top(FrmFailureActivity.class);
        // Leaving the failure screen empty-handed raises a toast of its own. It is read away here
        // so that the toast compared after the save is the one the save produced.
        oHost.back();
        oHost.toast();
        AuditSteps.menu(oHost, R.id.action_save);
        // The refusal message has the failing question's text formatted into it.
        assertEquals(oApp.getString(R.string.qstsetreslt_page_failurerequired, "Is the floor clean?"), oHost.toast());

        AuditSteps.menu(oHost, R.id.action_fail);
        FrmFailureActivity oFailure = oHost.top(FrmFailureActivity.class);
        AuditSteps.pick(oHost, (Spinner) oFailure.findViewById(R.id.failure_spReason), "Spillage");
        AuditSteps.menu(oHost, R.id.action_save);
        // Saving the failure goes straight back to the question set.
        oHost.top(FrmQuestionSetRecyclerActivity.class);

        // With a failure already recorded, the same fail action now opens the failure list instead
        // of a fresh failure screen.
        AuditSteps.menu(oHost, R.id.action_fail);
        oHost.top(FrmFailureListActivity.class);
        assertTrue(oHost.screen().contains("Spillage"));
        AuditSteps.menu(oHost, R.id.action_new);
        oFailure = oHost.top(FrmFailureActivity.class);
        // The new failure comes up already showing "Dirty floor", so no reason is picked here,
        // unlike the spillage above.
        assertTrue(oHost.screen().contains("Dirty floor"));
        AuditSteps.menu(oHost, R.id.action_save);
        // This failure cannot be saved without a photo, so the first save is refused.
        assertEquals(oApp.getString(R.string.failure_page_photoisrequired), oHost.toast());
        // The case is raised from the failure screen, and finishing it returns there before the
        // photo is taken.
        AuditSteps.menu(oHost, R.id.action_helpdesk_2);
        oHost.top(FrmNewCaseActivity.class);
        AuditSteps.menu(oHost, R.id.action_done);
        oHost.top(FrmFailureActivity.class);
        AuditSteps.menu(oHost, R.id.action_camera);
        AuditSteps.camera(oHost, true);
        oHost.click(R.string.accept_appbar_text);
        oHost.top(FrmFailureActivity.class);
        AuditSteps.menu(oHost, R.id.action_save);
        FrmFailureListActivity oList = oHost.top(FrmFailureListActivity.class);
        // Two rows are expected: the spillage saved earlier and the dirty floor just saved.
        assertEquals(2, ((ListView) oList.findViewById(R.id.failurelist_listview)).getAdapter().getCount());
        oHost.back();

        // The remaining question needs a passing answer before the audit will save. The save then
        // asks for confirmation, and yes ends on the to-do screen.
        oHost.click("Is there a leak?");
        oHost.click("No");
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        // Results are keyed by failure name. Two records with the same name would collapse into
        // one entry, so a size of 2 also proves the two names differ.
        Map<String, JSONObject> mapFailures = new HashMap<>();
        JSONObject oFailures = GatewayRecords.table("inno_failureresult");
        for (Iterator<String> it = oFailures.keys(); it.hasNext(); ) {
            JSONObject oRecord = oFailures.getJSONObject(it.next());
            mapFailures.put(oRecord.getString("inno_failure"), oRecord);
        }
        // On failure, the message lists the names that were found.
        assertEquals(mapFailures.keySet().toString(), 2, mapFailures.size());
        String strDirtyFloor = mapFailures.get("Dirty floor").getString("inno_failureresultid");
        JSONObject oCases = GatewayRecords.table("incident");
        JSONObject oCase = null;
        // Keeps the last incident that points at the dirty floor result. If none does, oCase stays
        // null and the assertion below throws instead of failing cleanly.
        for (Iterator<String> it = oCases.keys(); it.hasNext(); ) {
            JSONObject oRecord = oCases.getJSONObject(it.next());
            oCase = strDirtyFloor.equals(oRecord.optString("inno_incident_failureresultid")) ? oRecord : oCase;
        }
        assertEquals("c7000000-0000-4000-8000-000000000001", oCase.getString("inno_incident_casetemplateid"));
        JSONObject oPhoto = GatewayRecords.table("attachments");
        // Exactly one attachment is expected: the dirty floor's photo. It must point at that
        // failure result and its uploaded file must not be empty.
        assertEquals(1, oPhoto.length());
        oPhoto = oPhoto.getJSONObject(oPhoto.keys().next());
        assertEquals(strDirtyFloor, oPhoto.getString("RelatedEntityID"));
        assertTrue(AppHost.gatewayFile("attachments/" + oPhoto.getString("FileName")).length() > 0);
    }
}
