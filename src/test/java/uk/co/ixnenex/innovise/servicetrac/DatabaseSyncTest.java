package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam.eTeamtypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;

/**
 * cDatabaseManager under the sync: on a registered device a record saved through its
 * table class waits in the operation queue; the next sync builds the upload zip from the queue
 * (the stand-in keeps it) and applies what changed at the gateway, an insert, an update and a
 * delete, which the TEAM_LIST query answers to cTeamItem (team types as an IN list, the columns
 * cTeam reads).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {

    @Test
    public void savesGoUpAndChangesComeDown() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        eTeamtypeEnumerator[] arrTypes = {eTeamtypeEnumerator.SERVICETRACHELPDESK, eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK};
        // The order matters: assertArrayEquals checks names position by position.
        assertArrayEquals(new String[]{"Cleaning", "Maintenance"}, mTeamNames(arrTypes));
        // With a single type, the IN list holds one value and only Maintenance matches.
        assertArrayEquals(new String[]{"Maintenance"}, mTeamNames(new eTeamtypeEnumerator[]{eTeamtypeEnumerator.SERVICETRACHELPDESK}));

        cGeocoordlog oLog = new cGeocoordlog();
        oLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.LOGON;
        oLog.Lat = new BigDecimal("51.5");
        oLog.Long = new BigDecimal("-0.125");
        oLog.Save(oApp);
        // On a registered device, Save only queues the record; the upload waits for the next sync.
        assertTrue(cDatabaseManager.getInstance().CheckForUploads(oApp, false));

        // at the gateway a team is renamed, one removed, one added
        Path oTeams = AppHost.gatewayFile("records/team.json").toPath();
        JSONObject oTable = new JSONObject(new String(Files.readAllBytes(oTeams), StandardCharsets.UTF_8));
        oTable.getJSONObject("7e000000-0000-4000-8000-000000000001").put("name", "Cleaning Crew");
        oTable.remove("7e000000-0000-4000-8000-000000000002");
        oTable.put("7e000000-0000-4000-8000-000000000003", new JSONObject().put("teamid", "7e000000-0000-4000-8000-000000000003")
                .put("name", "Security").put("inno_parent", JSONObject.NULL).put("inno_teamtype", 341380002));
        // The gateway's team file is changed before the sync, so the download brings all three
        // changes.
        Files.write(oTeams, oTable.toString(2).getBytes(StandardCharsets.UTF_8));
        cSyncAdaptor.StartSyncImmediately(oApp, false, false, true);
        oHost.settle();

        assertFalse(cDatabaseManager.getInstance().CheckForUploads(oApp, false));
        // This assumes one zip for the device; listFiles gives no order and returns null if the
        // folder is missing.
        File[] arrUploads = AppHost.gatewayFile("uploads/" + AppHost.DEVICE_ID).listFiles();
        try (ZipFile oZip = new ZipFile(arrUploads[0])) {
            String strOperations = new String(oZip.getInputStream(oZip.getEntry("operations.json")).readAllBytes(), StandardCharsets.UTF_8);
            // The operations text is the failure message, so a miss shows what was queued.
            assertTrue(strOperations, strOperations.contains(oLog.getLocalId().toString()) && strOperations.contains(cGeocoordlog.kNAME_OF_TABLE));
        }
        // Maintenance is removed, Cleaning is renamed and Security is added, in the order the
        // query returns them.
        assertArrayEquals(new String[]{"Cleaning Crew", "Security"}, mTeamNames(arrTypes));
    }

    private static String[] mTeamNames(eTeamtypeEnumerator[] arrTypes) throws Exception {
        // Names come back in the order getAllTeamsOfType gives the teams.
        return Arrays.stream(cTeamItem.getAllTeamsOfType(RuntimeEnvironment.getApplication(), arrTypes)).map(oTeam -> oTeam.Name).toArray(String[]::new);
    }
}
