package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;

/**
 * Tags on the to-do screen's tree: a user who proves presence logs an issue with a location's tag
 * (cTagIssueDialogFragment); a user who may edit tags deletes a location's tag. Both reach the
 * gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class TagIssueTest {

    /**
     * The kitchen location and its tag in the site's synced data.
     */
    private static final String kKITCHEN = "10000000-0000-4000-8000-000000000003";
    private static final String kKITCHEN_TAG = "7a000000-0000-4000-8000-000000000001";

    @Test
    public void logsATagIssueAndDeletesATag() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        // the site lets Bob Baker (who proves presence) edit tags too
        GatewayRecords.put("systemuserroles", "a1000000-0000-4000-8000-0000000000b3", new JSONObject()
                .put("systemuserroleid", "a1000000-0000-4000-8000-0000000000b3").put("systemuserid", "5e000000-0000-4000-8000-000000000002")
                .put("roleid", "a0000000-0000-4000-8000-000000000003"));
        FrmLoginActivity oLogin = oHost.launchRegistered();
        ((Spinner) oLogin.findViewById(R.id.login_spUsername)).setSelection(1);
        // Lets the selection take effect before the logon reads it.
        oHost.settle();
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        oHost.click("Overdue Audits");
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        ListView lstSites = oToDo.findViewById(R.id.todo_lstSites);
        // Down the tree to the kitchen, the location whose tag the two menu actions work on.
        ScanHost.tapRow(oHost, lstSites, "Head Office", 2);
        ScanHost.tapRow(oHost, lstSites, "First Floor", 2);
        ScanHost.tapRow(oHost, lstSites, "Kitchen", 1);

        // the issue dialog closed with the back key logs nothing
        oHost.menu(R.id.action_tag_issue);
        ((DialogFragment) oToDo.getSupportFragmentManager().findFragmentByTag("TagIssueDialog")).getDialog().onBackPressed();
        oHost.settle();
        oHost.menu(R.id.action_tag_issue);
        oHost.click(R.string.tag_issue_reason2_value);
        // A single log at the gateway: the one from the picked reason. The dialog closed with the
        // back key added none.
        assertEquals(1, GatewayRecords.table("inno_scanauditlog").length());
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_info", "Tag damaged"));
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_locationid", kKITCHEN));
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_tagid", kKITCHEN_TAG));

        // the issue logged, the screen went to the list; back to the tree, where the tag is deleted
        oHost.back();
        oHost.menu(R.id.action_delete_tag);
        oHost.click(R.string.yes_label);
        assertEquals(oApp.getString(R.string.tagreg_page_tagdeleted, "Kitchen"), oHost.toast());
        // The deletion reaches the gateway only with this sync.
        oHost.menu(R.id.action_sync);
        JSONObject oTag = GatewayRecords.table("inno_tag").getJSONObject(kKITCHEN_TAG);
        // The tag's status is checked as stored at the gateway.
        assertEquals(341380000, oTag.getInt("inno_status"));
        // The link is cleared on both sides: the tag's location and the location's tag both become
        // the empty UUID.
        assertEquals(aDatabaseTable.kEMPTY_UUID.toString(), oTag.getString("inno_location"));
        assertEquals(aDatabaseTable.kEMPTY_UUID.toString(), GatewayRecords.table("inno_location").getJSONObject(kKITCHEN).getString("inno_tag"));
    }
}
