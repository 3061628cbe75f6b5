package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.addRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.changeRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.front;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.items;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.menu;

import android.media.MediaPlayer;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * Two high priority jobs for Cleaning arrive by a sync the user starts on the to-do screen:
 * the alert sounds and the high priority icon shows; it opens the high priority view, which lists
 * both. Once they are closed at the gateway, the next sync empties that view and it closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show whole
public class HighPriorityTest {

    private static final String CLEANING = "7e000000-0000-4000-8000-000000000001";
    private static final String FLOODED = "1c000000-0000-4000-8000-000000000101";
    private static final String WINDOW = "1c000000-0000-4000-8000-000000000102";

    @Test
    public void alertsAndListsHighPriorityJobs() throws Exception {
        AppHost oHost = AppHost.start();
        // the device's part: the sound plays (Robolectric's MediaPlayer knows no media of its own)
        List<MediaPlayer> lstPlayers = new ArrayList<>();
        // Every source reports an hour's length and no preparation delay, so the alert is still
        // playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(oSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((oPlayer, oShadow) -> lstPlayers.add(oPlayer));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_overdueaudits_layout).performClick();
        FrmToDoActivity oToDo = front(oHost, FrmToDoActivity.class);
        oHost.click("Cleaning");
        ToDoHost.frames(oHost, oToDo);
        // No high priority job yet, so no icon.
        assertFalse(oToDo.ShowHPicon);

        addRecord("incident", "1c000000-0000-4000-8000-000000000001", FLOODED, "incidentid", FLOODED,
                "title", "Flooded toilet", "ticketnumber", "CAS-01101", "prioritycode", 1,
                "inno_incident_assignedteamid", CLEANING, "owningteam", CLEANING, "ownerid", CLEANING);
        addRecord("incident", FLOODED, WINDOW, "incidentid", WINDOW, "title", "Broken window", "ticketnumber", "CAS-01102");
        menu(oHost, oToDo, R.id.action_sync);
        // Two high priority jobs in one sync sound a single alert.
        assertEquals(1, lstPlayers.size());
        ShadowMediaPlayer oAlert = Shadow.extract(lstPlayers.get(0));
        // The alert is the notification sound, and it has been started.
        assertEquals(R.raw.notification, oAlert.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, oAlert.getState());
        assertTrue(oToDo.ShowHPicon);

        menu(oHost, oToDo, R.id.action_hptask);
        FrmToDoActivity oHighPriority = front(oHost, FrmToDoActivity.class);
        // The high priority view is a second to-do screen above the first.
        assertNotSame(oToDo, oHighPriority);
        ToDoHost.frames(oHost, oHighPriority);
        TabLayout oTabs = oHighPriority.findViewById(R.id.tablayout);
        // Only one tab, with the job count in its title.
        assertEquals(1, oTabs.getTabCount());
        assertEquals("High priority (2)", String.valueOf(oTabs.getTabAt(0).getText()));
        // Listed in the order they were added.
        assertEquals(Arrays.asList("Flooded toilet", "Broken window"), items(oHighPriority));

        // both closed at the gateway: nothing left, the view closes and the icon goes
        changeRecord("incident", FLOODED, "statecode", 1);
        changeRecord("incident", WINDOW, "statecode", 1);
        menu(oHost, oHighPriority, R.id.action_sync);
        // An empty high priority view finishes itself, leaving the first to-do screen in front
        // with no icon.
        assertTrue(oHighPriority.isFinishing());
        assertEquals(oToDo, front(oHost, FrmToDoActivity.class));
        assertFalse(oToDo.ShowHPicon);
    }
}
