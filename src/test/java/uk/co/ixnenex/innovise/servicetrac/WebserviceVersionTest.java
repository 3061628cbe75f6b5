package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cGatewayWebclient;

/**
 * The web service version gates: none holds before the gateway has been asked; checking
 * the site code (cGatewayWebclient, through cVersion) keeps the gateway's version (the stand-in
 * answers 23.1), and each gate compares the major number first, then the minor.
 */
@RunWith(RobolectricTestRunner.class)
public class WebserviceVersionTest {

    @Test
    public void gatesFollowTheGatewaysVersion() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost.start();
        // Before any authentication no version is stored, so even this old gate is false.
        assertFalse(cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(oApp));

        // Authenticating stores the gateway's version, 23.1.
        assertTrue(new cGatewayWebclient().Authenticate(AppHost.SITE, oApp));
        assertTrue(cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(oApp));
        // 23.1 passes as an equal version; 23.2 fails on the minor number; 24.0 fails on the major
        // number alone, although its minor 0 is below 1.
        assertTrue(cSyncAgentSettings.isMinimumWebserviceVersion(oApp, 23, 1));
        assertFalse(cSyncAgentSettings.isMinimumWebserviceVersion(oApp, 23, 2));
        assertFalse(cSyncAgentSettings.isMinimumWebserviceVersion(oApp, 24, 0));
    }
}
