package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.addRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.front;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.menu;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmUpdateTaskActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * High priority rules: a job of normal priority arriving by sync raises no alert and no icon; with a
 * single high priority job, the high priority view opens it straight away, in a high priority
 * session.
 */
@RunWith(RobolectricTestRunner.class)
public class HighPriorityRulesTest {

    /**
     * This team id is set as the first new job's assigned team, owning team and owner.
     */
    private static final String CLEANING = "7e000000-0000-4000-8000-000000000001";
    private static final String FLOODED = "1c000000-0000-4000-8000-000000000101";

    @Test
    public void alertsOnlyForHighPriorityAndOpensASingleOne() throws Exception {
        AppHost oHost = AppHost.start();
        List<MediaPlayer> lstPlayers = new ArrayList<>();
        // Gives any source a 3600000 ms length with no preparation delay, so the alert can start.
        // Each created player is collected, and the list's size counts the alerts.
        ShadowMediaPlayer.setMediaInfoProvider(oSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((oPlayer, oShadow) -> lstPlayers.add(oPlayer));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_overdueaudits_layout).performClick();
        FrmToDoActivity oToDo = front(oHost, FrmToDoActivity.class);
        oHost.click("Cleaning");
        ToDoHost.frames(oHost, oToDo);

        addRecord("incident", "1c000000-0000-4000-8000-000000000001", "1c000000-0000-4000-8000-000000000100",
                "incidentid", "1c000000-0000-4000-8000-000000000100", "title", "Dripping tap", "ticketnumber", "CAS-01100",
                "inno_incident_assignedteamid", CLEANING, "owningteam", CLEANING, "ownerid", CLEANING);
        menu(oHost, oToDo, R.id.action_sync);
        // A job without a priority code raises no alert: no player is created and the icon stays
        // hidden.
        assertTrue(lstPlayers.isEmpty());
        assertFalse(oToDo.ShowHPicon);

        // Names the Dripping tap record where the first call named the seeded job. It sets no team
        // fields of its own, only its id, title, number and a prioritycode of 1.
        addRecord("incident", "1c000000-0000-4000-8000-000000000100", FLOODED, "incidentid", FLOODED,
                "title", "Flooded toilet", "ticketnumber", "CAS-01101", "prioritycode", 1);
        menu(oHost, oToDo, R.id.action_sync);
        // This sync creates exactly one player, and the high priority icon now shows.
        assertEquals(1, lstPlayers.size());
        assertTrue(oToDo.ShowHPicon);
        // With only one high priority job, the high priority action opens that job's task screen
        // directly instead of a list.
        menu(oHost, oToDo, R.id.action_hptask);
        FrmUpdateTaskActivity oTask = front(oHost, FrmUpdateTaskActivity.class);
        assertTrue(oHost.screen().contains("Flooded toilet"));
        // The current session points at the flooded job and is marked as high priority.
        assertEquals(UUID.fromString(FLOODED), cApplicationData.sharedApplicationData(oTask).getCurrentAuditSession(oTask).CurrentTaskId);
        assertTrue(cApplicationData.sharedApplicationData(oTask).getCurrentAuditSession(oTask).IsHighPriority);
    }
}
