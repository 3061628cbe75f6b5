package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * A question that requires a photo. Alice leaves the first, optional question unanswered and
 * reports a leak at the Kitchen; describing it opens the camera, which she closes without a
 * picture, so the audit won't save and that question is selected; she takes the photo, retakes
 * it and accepts it, and the saved audit uploads it as the answer's attachment.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void takesTheAnswersPhoto() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        AuditSteps.installCamera();
        GatewayRecords.put("inno_question", "9a000000-0000-4000-8000-000000000001", new JSONObject().put("inno_mandatory", false));
        AuditSteps.toDo(oHost);
        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        oHost.click("Is there a leak?");
        oHost.click("Yes");

        // "Yes" goes to the description, which needs a photo
        oHost.click("Describe the leak");
        oHost.type(R.id.custom_edittext_popup_edittext, "Drip under the sink");
        oHost.toast();
        oHost.click(R.string.customalert_Ok);
        assertEquals("Question: Describe the leak, requires a mandatory photo", oHost.toast());
        AuditSteps.camera(oHost, false);
        oHost.top(FrmQuestionSetRecyclerActivity.class);
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        assertEquals("Cannot proceed due to a question missing a photo. Question: Describe the leak", oHost.toast());
        // the question without its photo is selected, past the one still unanswered above it
        assertEquals("Describe the leak", cApplicationData.sharedApplicationData(oApp).getCurrentAuditSession(oApp).getSelectedQuestion().getQuestion().Name);

        oHost.click("Describe the leak");
        oHost.click(R.string.customalert_Ok);
        AuditSteps.camera(oHost, true);
        oHost.click(R.string.retake_appbar_text);
        AuditSteps.camera(oHost, true);
        // a moment after the retake (the screen drops a second tap within 500 ms)
        AuditSteps.waitMs(oHost, 600);
        oHost.click(R.string.accept_appbar_text);
        oHost.top(FrmQuestionSetRecyclerActivity.class);
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        String strDescription = null;
        JSONObject oAnswers = GatewayRecords.table("inno_questionresult");
        for (Iterator<String> it = oAnswers.keys(); it.hasNext(); ) {
            JSONObject oAnswer = oAnswers.getJSONObject(it.next());
            if ("9a000000-0000-4000-8000-000000000003".equals(oAnswer.getString("inno_question"))) {
                assertEquals("Drip under the sink", oAnswer.getString("inno_textanswer"));
                strDescription = oAnswer.getString("inno_questionresultid");
            }
        }
        JSONObject oPhotos = GatewayRecords.table("attachments");
        assertEquals(1, oPhotos.length());
        JSONObject oPhoto = oPhotos.getJSONObject(oPhotos.keys().next());
        assertEquals(strDescription, oPhoto.getString("RelatedEntityID"));
        assertTrue(oPhoto.getString("FileName").startsWith("photo_"));
        assertTrue(AppHost.gatewayFile("attachments/" + oPhoto.getString("FileName")).length() > 0);
    }
}
