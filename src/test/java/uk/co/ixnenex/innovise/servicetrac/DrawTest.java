/*
 * Walks one audit of the Kitchen from the to-do screen through FrmDrawActivity and
 * FrmImageListActivity, then checks the gateway's attachments table. AuditSteps supplies the taps,
 * pen strokes, timed menu picks and the camera result. The camera feature and the two extra
 * questions are set up before the app starts.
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

import uk.co.ixnenex.innovise.servicetrac.app.FrmDrawActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmImageListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * Image and signature answers. With a signature and an image question added to the
 * Kitchen's question set at the gateway, Alice signs twice (the second through the image list)
 * and draws on a photo; saving with nothing drawn, or an image without its photo, is refused. The
 * saved audit uploads the three images.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {

    @Test
    public void drawsAndSigns() throws Exception {
        AppHost oHost = AppHost.start();
        AuditSteps.installCamera();
        mQuestion("9a000000-0000-4000-8000-000000000005", "Cleaner's signature", 341380010, 5);
        mQuestion("9a000000-0000-4000-8000-000000000006", "Bin area", 341380007, 6);
        AuditSteps.toDo(oHost);
        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        // The set's two existing questions are answered first, before the signature question.
        oHost.click("Is the floor clean?");
        oHost.click("Pass");
        oHost.click("Is there a leak?");
        oHost.click("No");

        oHost.click(R.string.icon_signature);
        FrmDrawActivity oDraw = oHost.top(FrmDrawActivity.class);
        oHost.toast();
        AuditSteps.menu(oHost, R.id.action_draw_save);
        assertEquals("Cannot save without an Image", oHost.toast());
        AuditSteps.draw(oHost, oDraw.findViewById(R.id.draw_view));
        AuditSteps.menu(oHost, R.id.action_draw_save);
        // The save menu item opens a confirmation; clicking "Save" confirms it and returns to the
        // question set.
        oHost.click("Save");
        oHost.top(FrmQuestionSetRecyclerActivity.class);

        // With one signature already saved, the signature icon now opens the image list rather
        // than a blank drawing.
        oHost.click(R.string.icon_signature);
        FrmImageListActivity oList = oHost.top(FrmImageListActivity.class);
        assertEquals(1, ((ListView) oList.findViewById(R.id.imagelist_listview)).getAdapter().getCount());
        AuditSteps.menu(oHost, R.id.action_new);
        oDraw = oHost.top(FrmDrawActivity.class);
        AuditSteps.draw(oHost, oDraw.findViewById(R.id.draw_view));
        AuditSteps.menu(oHost, R.id.action_draw_save);
        oHost.click("Save");
        oHost.top(FrmImageListActivity.class);
        // oList is the same list screen instance, now showing the second signature.
        assertEquals(2, ((ListView) oList.findViewById(R.id.imagelist_listview)).getAdapter().getCount());
        // Back returns from the image list to the question set.
        oHost.back();

        // an image is drawn on a photo
        oHost.click(R.string.icon_photo);
        oDraw = oHost.top(FrmDrawActivity.class);
        AuditSteps.draw(oHost, oDraw.findViewById(R.id.draw_view));
        AuditSteps.menu(oHost, R.id.action_draw_save);
        // A stroke alone is refused on the photo question with the same message until a photo is
        // taken.
        assertEquals("Cannot save without an Image", oHost.toast());
        AuditSteps.menu(oHost, R.id.action_view_camera_option);
        // The camera app writes a grey JPEG to image.jpg and answers OK; the 2000 ms wait then
        // lets the screen's delayed work run.
        AuditSteps.camera(oHost, true);
        AuditSteps.waitMs(oHost, 2000);
        AuditSteps.draw(oHost, oDraw.findViewById(R.id.draw_view));
        AuditSteps.menu(oHost, R.id.action_draw_save);
        oHost.click("Save");
        oHost.top(FrmQuestionSetRecyclerActivity.class);

        // Saving the audit needs the yes confirmation, and then the to-do screen returns.
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        List<String> lstImages = new ArrayList<>();
        JSONObject oImages = GatewayRecords.table("attachments");
        for (Iterator<String> it = oImages.keys(); it.hasNext(); ) {
            JSONObject oImage = oImages.getJSONObject(it.next());
            // Each attachment record must have a non-empty file uploaded under attachments/.
            assertTrue(AppHost.gatewayFile("attachments/" + oImage.getString("FileName")).length() > 0);
            lstImages.add(oImage.getString("Subject"));
        }
        // Sorting the subjects removes any dependence on the table's key order, leaving two
        // signatures and one image.
        Collections.sort(lstImages);
        assertEquals("[Image Attachment, Signature Attachment, Signature Attachment]", lstImages.toString());
    }

    /** A question of the Kitchen's question set, added at the gateway */
    private static void mQuestion(String strId, String strName, int intType, int intOrder) throws Exception {
        GatewayRecords.put("inno_question", strId, new JSONObject().put("inno_questionid", strId)
                .put("inno_question_questionsetid", "95000000-0000-4000-8000-000000000001").put("inno_name", strName)
                .put("inno_longname", strName).put("inno_answertype", intType).put("inno_order", intOrder).put("inno_group", "General")
                .put("inno_mandatory", false).put("inno_attachphoto", 341380002).put("inno_attachnote", 341380002)
                .put("inno_imagesource", 341380000).put("inno_weight", "1").put("inno_question_teamid", AuditSteps.CLEANING)
                .put("ownerid", AuditSteps.CLEANING).put("statecode", 0));
    }
}
