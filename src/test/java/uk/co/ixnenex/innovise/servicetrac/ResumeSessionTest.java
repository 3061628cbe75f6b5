package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Alice saves an ad hoc audit and the app's process ends with the audit still open; at the
 * next start the login screen says so, keeps the user to Alice, and her login goes back to the
 * audit (through the main menu, to the to-do screen on its audits, the audit's session current).
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeSessionTest {

    @Test
    public void resumesTheAuditLeftOpen() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // The nested class runs as an earlier process, so only what it stored carries over to this
        // start.
        oHost.runEarlierProcess(LeavesAnAuditOpen.class);

        FrmLoginActivity oLogin = oHost.launch();
        assertEquals(oApp.getString(R.string.frmlogin_resume_session), ((TextView) oLogin.findViewById(R.id.login_lblError)).getText().toString());
        // The user list is locked to the user who left the audit open.
        assertFalse(oLogin.findViewById(R.id.login_spUsername).isEnabled());
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);

        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        // legacy mode: the main menu reopens the session on the to-do screen's audits
        assertEquals(cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID(), oToDo.getIntent().getIntExtra("open_tv", -1));
        assertTrue(cApplicationData.sharedApplicationData(oApp).getCurrentAuditSession(oApp).isSaved());
    }

    /** The earlier process: Alice logs in (legacy mode), starts the ad hoc audit at Head Office, answers and saves it */
    @RunWith(RobolectricTestRunner.class)
    public static class LeavesAnAuditOpen {
        @Test
        public void run() throws Exception {
            AppHost oHost = AppHost.start();
            oHost.launchRegistered();
            oHost.type(R.id.login_txtPassword, "1234");
            oHost.click(R.string.login_button_logon);
            oHost.click("Overdue Audits");
            oHost.click("Cleaning");
            oHost.click("Audit");
            oHost.click("Overall condition");
            oHost.click("Pass");
            oHost.menu(R.id.action_save);
            oHost.top(FrmToDoActivity.class);
            // Before the process ends, the saved audit must be marked as needing a resume.
            assertTrue(cApplicationData.sharedApplicationData(RuntimeEnvironment.getApplication()).needsSessionResume());
            oHost.endProcess();
        }
    }
}
