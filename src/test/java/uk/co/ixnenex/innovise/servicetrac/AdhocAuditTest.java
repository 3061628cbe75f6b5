/*
 * Sets up the gateway before the app reaches the to-do screen, then walks three audits with
 * AuditSteps and AppHost and reads back the question set results the gateway received. Three
 * device profile elements switch on access-denied audits, name the question set that serves them
 * and allow several results per audit. That question set and its one question are put as gateway
 * records here. mNotOffered turns the AssertionError that AuditSteps.menu raises for an item not
 * offered into a boolean.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetResultsListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * Ad hoc audits, access denied, results list: with access-denied audits and several results per
 * audit switched on in the device's profile, Alice does the ad hoc spot check at the Depot;
 * can't get into the Kitchen, so its audit becomes the access-denied question set; and spot
 * checks the Depot again, where the results list offers the saved one or a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocAuditTest {

    /**
     * SPOT_CHECK and DEPOT are not written here; they must equal the gateway's ids for the spot
     * check and the Depot, since the final assertion compares against them.
     */
    private static final String ACCESS_DENIED = "95000000-0000-4000-8000-000000000003";
    private static final String SPOT_CHECK = "95000000-0000-4000-8000-000000000002";
    private static final String DEPOT = "10000000-0000-4000-8000-000000000004";

    @Test
    public void auditsAdHocAndAccessDenied() throws Exception {
        AppHost oHost = AppHost.start();
        AppHost.setDeviceProfile("ENABLE_ACCESS_DENIED", "1");
        AppHost.setDeviceProfile("ACCESS_DENIED_QS", ACCESS_DENIED);
        AppHost.setDeviceProfile("MULTI_QSR", "1");
        // With inno_adhoc 0 this set is not itself an ad hoc audit; it is reached only through
        // ACCESS_DENIED_QS.
        GatewayRecords.put("inno_questionset", ACCESS_DENIED, new JSONObject().put("inno_questionsetid", ACCESS_DENIED)
                .put("inno_name", "Access denied").put("inno_adhoc", 0).put("ownerid", AuditSteps.CLEANING).put("statecode", 0));
        // The question points back to its set through inno_question_questionsetid and is owned by
        // the same team as the set.
        GatewayRecords.put("inno_question", "9a000000-0000-4000-8000-000000000007", new JSONObject()
                .put("inno_questionid", "9a000000-0000-4000-8000-000000000007").put("inno_question_questionsetid", ACCESS_DENIED)
                .put("inno_name", "Why no access?").put("inno_longname", "Why no access?").put("inno_answertype", 341380001)
                .put("inno_order", 1).put("inno_group", "General").put("inno_mandatory", true).put("inno_attachphoto", 341380002)
                .put("inno_attachnote", 341380002).put("inno_imagesource", 341380000).put("inno_weight", "1")
                .put("inno_question_teamid", AuditSteps.CLEANING).put("ownerid", AuditSteps.CLEANING).put("statecode", 0));
        AuditSteps.toDo(oHost);

        AuditSteps.selectSite(oHost, "Depot");
        oHost.click("Audit");
        // The subtitle names the site the audit is for.
        assertEquals("Depot", oHost.top(FrmQuestionSetRecyclerActivity.class).getSupportActionBar().getSubtitle().toString());
        oHost.click("Overall condition");
        oHost.click("Pass");
        AuditSteps.menu(oHost, R.id.action_save);
        // top fails unless the to-do screen is in front, which shows the save closed the audit.
        oHost.top(FrmToDoActivity.class);

        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        // After access denied, the screen shows the ACCESS_DENIED set, still for the Kitchen.
        AuditSteps.menu(oHost, R.id.action_access_denied);
        // the access-denied question set itself can't be access denied
        assertEquals("Kitchen", oHost.top(FrmQuestionSetRecyclerActivity.class).getSupportActionBar().getSubtitle().toString());
        assertTrue(mNotOffered(oHost, R.id.action_access_denied));
        oHost.click("Why no access?");
        oHost.type(R.id.custom_edittext_popup_edittext, "Locked, no key");
        // OK takes the typed reason as the answer and closes the popup.
        oHost.click(R.string.customalert_Ok);
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.top(FrmToDoActivity.class);

        AuditSteps.selectSite(oHost, "Depot");
        oHost.click("Audit");
        // A second audit at the Depot opens the results list, not the question set, because
        // MULTI_QSR is on and a result is saved.
        FrmQuestionSetResultsListActivity oList = oHost.top(FrmQuestionSetResultsListActivity.class);
        assertEquals(1, ((ListView) oList.findViewById(R.id.qsrlist_listview)).getCount());
        // The row is found by its text starting "1. ", and clicked by its full text.
        oHost.click(AuditSteps.text(oList.findViewById(R.id.qsrlist_listview), "1. ").getText().toString());
        assertTrue(oHost.screen().contains("Pass"));
        oHost.back();
        // Leaving the saved result asks a question; yes returns to the results list.
        oHost.click(R.string.yes_label);
        oHost.top(FrmQuestionSetResultsListActivity.class);
        // A new result is started beside the saved one.
        AuditSteps.menu(oHost, R.id.action_new);
        oHost.click("Overall condition");
        oHost.click("Pass");
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.top(FrmToDoActivity.class);

        List<String> lstResults = new ArrayList<>();
        // Each result is reduced to questionset@location.
        JSONObject oResults = GatewayRecords.table("inno_questionsetresult");
        for (Iterator<String> it = oResults.keys(); it.hasNext(); ) {
            JSONObject oResult = oResults.getJSONObject(it.next());
            lstResults.add(oResult.getString("inno_questionsetresult_questionsetid") + "@" + oResult.getString("inno_questionsetresult_locationid"));
        }
        // Sorting removes any dependence on the order of the gateway's keys; both Depot entries
        // come first because their set id ends ...02, below ...03.
        Collections.sort(lstResults);
        // Two Depot entries show the second audit was saved as a new result instead of replacing
        // the first.
        assertEquals("[" + SPOT_CHECK + "@" + DEPOT + ", " + SPOT_CHECK + "@" + DEPOT + ", " + ACCESS_DENIED + "@" + AuditSteps.KITCHEN + "]", lstResults.toString());
    }

    private static boolean mNotOffered(AppHost oHost, int intItemId) {
        try {
            AuditSteps.menu(oHost, intItemId);
        } catch (AssertionError e) {
            // Only the not-offered failure counts; any other AssertionError, or the item being
            // offered and picked, gives false.
            return e.getMessage().startsWith("menu item");
        }
        return false;
    }
}
