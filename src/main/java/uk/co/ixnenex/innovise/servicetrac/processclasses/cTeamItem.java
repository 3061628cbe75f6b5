/*
 * Extends the team record with per-team counters and offers two static helpers for team lookups.
 * getAllTeamsOfType reads the TEAM_LIST query into a cTeam array for a set of team types.
 * getTeamBranch uses such an array to climb from a selected team up through its parent links, so a
 * caller that already holds the array can pass it in and skip the query. CountOfTasks is worked
 * out from two of the counters rather than stored.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;

public class cTeamItem extends cTeam {
    public static final String kNAME_OF_COL_TEAM_ID = "TEAM_ID";
    public static final String kNAME_OF_COL_COUNT_OF_TASKS = "COUNT_OF_TASKS";

    public boolean IsAllTeams = false;

    public int CountOfAudits = 0;
    public int CountOfSampleAudits = 0;
    public int CountOfSampleTotalAlsAvailable = 0;
    public int CountOfIncidents = 0;
    public int CountOfServiceAppointments = 0;
    /**
     * Not stored: for example 3 incidents and 2 service appointments give 5 tasks, and
     * CountOfAudits and the sample counts play no part.
     */
    public int CountOfTasks(){
        return this.CountOfIncidents + this.CountOfServiceAppointments;
    }

    public cTeamItem(){
        super();
    }

    public cTeamItem(Cursor oCursor) throws ParseException {
        super(oCursor);
    }

    /**
     * Returns the selected team followed by its parent, grandparent and so on, nearest first, or
     * null when the selected id is empty. Parents are found only in arrAllTeamsIn, or in a fresh
     * getAllTeamsOfType result when that is null, so an ancestor missing from that array ends the
     * branch there.
     */
    public static ArrayList<cTeam> getTeamBranch(Context oContext, UUID oSelectedTeamId, cTeam.eTeamtypeEnumerator[] arrTeamTypes, cTeam[] arrAllTeamsIn) throws Exception {
        if (cApplicationData.IsEmptyUUID(oSelectedTeamId)) return null;

        cTeam[] arrAllTeams = arrAllTeamsIn;
        if(arrAllTeams == null) {
            arrAllTeams = getAllTeamsOfType(oContext, arrTeamTypes);
        }

        // Only the starting team is loaded from the database by id; every later step searches the
        // array instead.
        cTeam oTeamInTree = cTeam.Load(oSelectedTeamId, oContext);
        ArrayList<cTeam> arrTree = new ArrayList<>();
        arrTree.add(oTeamInTree);

        // Stops at a team whose Parent is null or the empty UUID, or when the previous lookup
        // found no match.
        while(oTeamInTree != null && oTeamInTree.Parent != null && !oTeamInTree.Parent.equals(aDatabaseTable.kEMPTY_UUID)){

            cTeam oTeamInTreeNew = null;
            // Linear search; the first team whose id equals the parent id wins.
            for (cTeam a_Team : arrAllTeams) {
                if (a_Team.getTeamid().equals(oTeamInTree.Parent)) {
                    oTeamInTreeNew = a_Team;
                    break;
                }
            }

            oTeamInTree = oTeamInTreeNew;
            // A null here means the parent was not in the array; it is not added, and the loop
            // condition then ends the walk.
            if(oTeamInTree != null)
                arrTree.add(oTeamInTree);
        }
        return arrTree;
    }

    /**
     * Returns one cTeam per row of the TEAM_LIST query, in cursor order; never null, giving an
     * empty array when there is no cursor or no rows.
     */
    public static cTeam[] getAllTeamsOfType(Context oContext, cTeam.eTeamtypeEnumerator[] arrTeamTypes) throws Exception {
        Cursor oCursor = null;
        cTeam[] arrTeamTypesAsString = null;
        try {
            if(arrTeamTypes == null) {
                // A null type list falls back to these three team types.
                arrTeamTypes = new eTeamtypeEnumerator[]{
                        eTeamtypeEnumerator.SERVICETRACAUDIT,
                        eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK,
                        eTeamtypeEnumerator.SERVICETRAC
                };
            }
            // Each type goes into the selection arguments as its id string; how TEAM_LIST applies
            // them is left to the database manager.
            String[] strTypes = new String[arrTeamTypes.length];
            for(int i = 0; i < arrTeamTypes.length; i++){
                strTypes[i] = arrTeamTypes[i].getEnumIdAsString();
            }
            oCursor = cDatabaseManager.getInstance().query("TEAM_LIST", null, null, strTypes, null, oContext);

            if (oCursor != null && oCursor.getCount() != 0){
                 arrTeamTypesAsString =  new cTeam[oCursor.getCount()];
                oCursor.moveToFirst();
                while (!oCursor.isAfterLast()) {
                    // The cursor position doubles as the array index, so rows fill slots 0 to
                    // count-1 in order.
                    arrTeamTypesAsString[oCursor.getPosition()] = new cTeam(oCursor);
                    oCursor.moveToNext();
                }//while not after last
            }

            if(arrTeamTypesAsString == null)
                arrTeamTypesAsString =  new cTeam[0];
        } finally {
            // The cursor is closed even when a row fails to parse and the exception propagates to
            // the caller.
            if (oCursor != null) {
                oCursor.close();
            }
        }//try finally
        return arrTeamTypesAsString;
    }
}
