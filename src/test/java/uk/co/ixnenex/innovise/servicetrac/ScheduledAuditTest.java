package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAuditReportsActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmLongTextAnswerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmAuditPartnerSignature;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * A scheduled audit, with long text: Alice audits the Kitchen's schedule from the to-do screen's
 * Audit action. A conditional answer brings in its go-to question, a long text answer is typed on
 * its own screen, a mandatory question left empty stops the save, the draft is saved and reopened,
 * the audit is saved, then reported and signed off by the team's audit partner; the result
 * reaches the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledAuditTest {

    @Test
    public void auditsTheKitchen() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // Seeds the Cleaning team's audit partner before the to-do screen opens, so the sign-off
        // step has a partner to ask for. Its name comes back at the end as the Subject of the
        // signature attachment.
        GatewayRecords.put("inno_auditpartner", "ab000000-0000-4000-8000-000000000001", new JSONObject()
                .put("inno_auditpartnerid", "ab000000-0000-4000-8000-000000000001").put("inno_name", "Site Manager")
                .put("inno_auditpartner_teamid", AuditSteps.CLEANING).put("inno_required", 341380000).put("statecode", 0));
        AuditSteps.toDo(oHost);
        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");

        FrmQuestionSetRecyclerActivity oAudit = oHost.top(FrmQuestionSetRecyclerActivity.class);
        assertEquals("Kitchen", oAudit.getSupportActionBar().getSubtitle().toString());
        // The go-to question is hidden until a conditional answer brings it in, so its text must
        // not be on screen yet.
        assertFalse(oHost.screen().contains("Comments"));
        oHost.click("Is the floor clean?");
        oHost.click("Pass");
        // Reads and discards the toast raised by answering, so the next toast read is the save's
        // own message.
        oHost.toast();
        AuditSteps.menu(oHost, R.id.action_save);
        assertEquals(oApp.getString(R.string.qststresult_page_mandatory_answer), oHost.toast());
        oHost.top(FrmQuestionSetRecyclerActivity.class);

        // "No" goes to the comments
        oHost.click("Is there a leak?");
        oHost.click("No");
        oHost.click("Comments");
        // Tapping the long text question opens its own editing screen. Done brings the typed text
        // back into the audit list, which the next assertion checks.
        oHost.top(FrmLongTextAnswerActivity.class);
        oHost.type(R.id.LongTextAns_txtAnswer, "Tidy and dry");
        AuditSteps.menu(oHost, R.id.action_done);
        assertTrue(oHost.screen().contains("Tidy and dry"));

        AuditSteps.menu(oHost, R.id.action_save_draft);
        assertEquals("Draft Question Set Saved", oHost.toast());
        oHost.back();
        // Leaving the audit asks whether to keep it, and Yes returns to the to-do screen.
        // Reopening with Audit must then restore all three answers from the draft.
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);
        oHost.click("Audit");
        String strReopened = oHost.screen();
        assertTrue(strReopened, strReopened.contains("Pass") && strReopened.contains("No") && strReopened.contains("Tidy and dry"));

        // the leak's description is not asked for
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        // A second save, made from the to-do screen, opens the report for the saved audit. Both
        // answered questions passed, so the percentage shows 100.
        AuditSteps.menu(oHost, R.id.action_save);
        FrmAuditReportsActivity oReport = oHost.top(FrmAuditReportsActivity.class);
        assertEquals(oApp.getString(R.string.frmauditreports_percentage, 100), ((android.widget.TextView) oReport.findViewById(R.id.auditreports_lblPercentage)).getText().toString());
        AuditSteps.menu(oHost, R.id.action_done);
        frmAuditPartnerSignature oSignature = oHost.top(frmAuditPartnerSignature.class);
        AuditSteps.menu(oHost, R.id.action_done);
        // Done on an empty signature pad is refused with an error toast. Only after a drawn stroke
        // does Done finish and return to the main menu.
        assertEquals(oApp.getString(R.string.frmauditpartnersignature_error_signature), oHost.toast());
        AuditSteps.draw(oHost, oSignature.findViewById(R.id.auditpartnersignature_drawview));
        AuditSteps.menu(oHost, R.id.action_done);
        oHost.top(frmMainMenuActivity.class);

        JSONObject oResult = mOnly(GatewayRecords.table("inno_questionsetresult"));
        assertEquals(AuditSteps.KITCHEN, oResult.getString("inno_questionsetresult_locationid"));
        assertEquals("a7000000-0000-4000-8000-000000000001", oResult.getString("inno_auditlocationschedule"));
        assertEquals(100, oResult.getDouble("inno_percentage"), 0.001);
        JSONObject oAnswers = GatewayRecords.table("inno_questionresult");
        assertEquals("Pass", mAnswer(oAnswers, "9a000000-0000-4000-8000-000000000001"));
        assertEquals("No", mAnswer(oAnswers, "9a000000-0000-4000-8000-000000000002"));
        // Question 4 is the long text answer. The leak's description question was never shown, so
        // it is not checked.
        assertEquals("Tidy and dry", mAnswer(oAnswers, "9a000000-0000-4000-8000-000000000004"));
        JSONObject oSession = mOnly(GatewayRecords.table("inno_auditsession"));
        assertEquals(oResult.getString("inno_questionsetresult_auditsessionid"), oSession.getString("inno_auditsessionid"));
        JSONObject oSigned = mOnly(GatewayRecords.table("attachments"));
        assertEquals("Site Manager", oSigned.getString("Subject"));
        // The signature image must exist as a non-empty file in the gateway's attachments folder,
        // under the name the attachment record gives.
        assertTrue(AppHost.gatewayFile("attachments/" + oSigned.getString("FileName")).length() > 0);
    }

    /**
     * Fails unless the table holds exactly one record, and prints the whole table when it fails.
     * Otherwise it returns that record, whatever key it is stored under.
     */
    private static JSONObject mOnly(JSONObject oTable) throws Exception {
        assertEquals(oTable.toString(), 1, oTable.length());
        return oTable.getJSONObject(oTable.keys().next());
    }

    /** The active answer to the question */
    private static String mAnswer(JSONObject oAnswers, String strQuestionId) throws Exception {
        // Returns the first record for the question whose statecode is 0. It returns null if there
        // is none, which makes the caller's assertEquals fail.
        for (Iterator<String> it = oAnswers.keys(); it.hasNext(); ) {
            JSONObject oAnswer = oAnswers.getJSONObject(it.next());
            if (strQuestionId.equals(oAnswer.optString("inno_question")) && oAnswer.optInt("statecode") == 0) {
                return oAnswer.getString("inno_textanswer");
            }
        }
        return null;
    }
}
