/*
 * Reads cSyncAgentSettings' getters after the sync that launchRegistered performs. It then changes
 * the gateway's device profile in two ways: one value through AppHost.setDeviceProfile, and one
 * element deleted straight from the records JSON file. StartSyncImmediately followed by settle
 * reloads the settings, and the same getters are checked again.
 */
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * The device profile configuration: the first sync loads it from the site's device
 * profile elements (an element the profile lacks reads as 0, false or ""), and a later sync
 * loads it again after the site's administrator changed a value and removed an element.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfileConfigTest {

    @Test
    public void syncLoadsTheDeviceProfile() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        assertEquals(60, cSyncAgentSettings.getServerTimeCheckMaxWaitMins(oApp));
        assertEquals(15, cSyncAgentSettings.getSyncIntervals(oApp)[0].Duration);
        assertTrue(cSyncAgentSettings.getShowAddCaseButton(oApp));
        assertFalse(cSyncAgentSettings.getAllowNewFailureReason(oApp));
        // The second sync interval reads 0, as an element the profile lacks.
        assertEquals(0, cSyncAgentSettings.getSyncIntervals(oApp)[1].Duration);
        assertFalse(cSyncAgentSettings.getCaptureGpsData(oApp));
        assertEquals("", cSyncAgentSettings.getListCheckboxSetup(oApp));

        AppHost.setDeviceProfile("SERVER_TIME_CHECK_MAX_WAIT_MINS", "30");
        Path oElements = AppHost.gatewayFile("records/inno_deviceprofileelement.json").toPath();
        JSONObject oProfile = new JSONObject(new String(Files.readAllBytes(oElements), StandardCharsets.UTF_8));
        // Elements are matched by their inno_name, because the file is keyed by record ID rather
        // than by element name.
        oProfile.keySet().removeIf(strId -> "SHOW_ADD_CASE".equals(oProfile.optJSONObject(strId).optString("inno_name")));
        // The edited table is written back to the same file that the next sync reads.
        Files.write(oElements, oProfile.toString(2).getBytes(StandardCharsets.UTF_8));
        cSyncAdaptor.StartSyncImmediately(oApp, false, false, true);
        oHost.settle();
        assertEquals(30, cSyncAgentSettings.getServerTimeCheckMaxWaitMins(oApp));
        // True before, false now: the removed element is read as missing rather than keeping its
        // earlier value.
        assertFalse(cSyncAgentSettings.getShowAddCaseButton(oApp));
    }
}
