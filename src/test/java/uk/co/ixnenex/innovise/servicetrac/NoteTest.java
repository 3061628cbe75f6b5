/*
 * Drives one Kitchen audit through AppHost and AuditSteps, editing notes on two answers, then
 * saves it and reads the gateway's inno_questionresult and attachments tables to check what was
 * uploaded. The attachments are linked back to questions in two steps: from an attachment's
 * RelatedEntityID to an answer id, then from that answer to its inno_name. The on-screen steps
 * must run in order, because each menu action works on the question that was selected last.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.ixnenex.innovise.servicetrac.app.FrmNoteActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * Notes on questions. Alice adds a note to two of the Kitchen's answers (Done on an empty
 * note does nothing; a saved note erased and Done is removed; a note typed and then left is
 * dropped), and the saved audit uploads each as a NOTE attachment of its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void addsNotesToAnswers() throws Exception {
        AppHost oHost = AppHost.start();
        AuditSteps.toDo(oHost);
        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        oHost.click("Is the floor clean?");
        oHost.click("Pass");
        AuditSteps.menu(oHost, R.id.action_note);
        // Note is opened with nothing typed; pressing Done leaves the note screen on top.
        oHost.top(FrmNoteActivity.class);
        AuditSteps.menu(oHost, R.id.action_done);
        oHost.top(FrmNoteActivity.class);
        oHost.type(R.id.note_txtNotes, "Mopped at 9");
        AuditSteps.menu(oHost, R.id.action_done);
        // With text typed, Done closes the note screen and returns to the question list.
        oHost.top(FrmQuestionSetRecyclerActivity.class);
        // the saved note erased and Done: the note is removed, then typed again
        AuditSteps.menu(oHost, R.id.action_note);
        // Typing an empty string clears the saved text before Done.
        oHost.type(R.id.note_txtNotes, "");
        AuditSteps.menu(oHost, R.id.action_done);
        oHost.top(FrmQuestionSetRecyclerActivity.class);
        AuditSteps.menu(oHost, R.id.action_note);
        // Reopening shows an empty field, so the erased note was not kept.
        assertEquals("", oHost.top(FrmNoteActivity.class).<android.widget.TextView>findViewById(R.id.note_txtNotes).getText().toString());
        oHost.type(R.id.note_txtNotes, "Mopped at 9");
        AuditSteps.menu(oHost, R.id.action_done);
        oHost.top(FrmQuestionSetRecyclerActivity.class);

        oHost.click("Is there a leak?");
        oHost.click("No");
        AuditSteps.menu(oHost, R.id.action_note);
        oHost.type(R.id.note_txtNotes, "Not this");
        oHost.back();
        oHost.click(R.string.yes_label);
        oHost.top(FrmQuestionSetRecyclerActivity.class);
        AuditSteps.menu(oHost, R.id.action_note);
        assertEquals("", oHost.top(FrmNoteActivity.class).<android.widget.TextView>findViewById(R.id.note_txtNotes).getText().toString());
        oHost.type(R.id.note_txtNotes, "Pipes checked");
        AuditSteps.menu(oHost, R.id.action_done);

        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        // Maps each answer's id to its inno_name, which the asserts below compare with the
        // question text.
        Map<String, String> mapQuestions = new HashMap<>();
        JSONObject oAnswers = GatewayRecords.table("inno_questionresult");
        for (Iterator<String> it = oAnswers.keys(); it.hasNext(); ) {
            JSONObject oAnswer = oAnswers.getJSONObject(it.next());
            mapQuestions.put(oAnswer.getString("inno_questionresultid"), oAnswer.getString("inno_name"));
        }
        Map<String, String> mapNotes = new HashMap<>();
        JSONObject oNotes = GatewayRecords.table("attachments");
        for (Iterator<String> it = oNotes.keys(); it.hasNext(); ) {
            JSONObject oNote = oNotes.getJSONObject(it.next());
            assertEquals("text/plain", oNote.getString("MimeType"));
            mapNotes.put(mapQuestions.get(oNote.getString("RelatedEntityID")), oNote.getString("DocBody"));
        }
        assertEquals(2, mapNotes.size());
        assertEquals("Mopped at 9", mapNotes.get("Is the floor clean?"));
        assertEquals("Pipes checked", mapNotes.get("Is there a leak?"));
    }
}
