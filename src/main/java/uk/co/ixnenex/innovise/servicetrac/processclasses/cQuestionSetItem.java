/*
 * Lists the active ad hoc question sets a team may use, matching owners across the team's branch
 * as returned by cTeamItem.getTeamBranch. It returns null early when the team id is empty or the
 * application data forbids ad hoc audits. It also returns null when no rows match, so callers see
 * null rather than an empty list.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;

public class cQuestionSetItem extends cQuestionset {
	private static final String TAG = "cQuestionItem";

	public static ArrayList<cQuestionSetItem> getAdhocQuestionsetsForTeam(Context oContext, UUID oSelectedTeamId, cTeam.eTeamtypeEnumerator[] arrTeamTypes, ArrayList<cTeam> lstTeamBranch) throws Exception {
		if (cApplicationData.IsEmptyUUID(oSelectedTeamId))
			return null;
		
    	cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

		if (!oApplicationData.getIsAdhocAllowed())
			return null;

		// A caller that already holds the branch can pass it in to skip this lookup.
		if (lstTeamBranch == null) {
			lstTeamBranch = cTeamItem.getTeamBranch(oContext, oSelectedTeamId, arrTeamTypes, null);
		}

		Cursor oCursor = null;
		
	    try {   	
    		StringBuilder oSelectionFilter = new StringBuilder();
    		// One argument slot per team id, plus one for the state code.
    		String[] arrSelectionArgs = new String[lstTeamBranch.size() + 1];
    		
    		int i = -1;
    		
    		oSelectionFilter.append("ownerid");    		
    		oSelectionFilter.append(" IN (");
    		
    		// Adds one placeholder per team: three teams give "ownerid IN (?, ?, ?)", with their
    		// local ids in slots 0 to 2.
    		for (i = 0; i < lstTeamBranch.size(); i++) {
    			if (i == 0)
    				oSelectionFilter.append("?");
    			else
    				oSelectionFilter.append(", ?");
    			
    			arrSelectionArgs[i] = lstTeamBranch.get(i).getLocalId().toString();
    		}
    		oSelectionFilter.append(")");

    		oSelectionFilter.append(" AND ");
   		
    		// After the loop i equals the team count, so for three teams the ACTIVE state code
    		// lands in slot 3, the last one.
    		oSelectionFilter.append("statecode");
		    oSelectionFilter.append("=?");
    		// The state code argument follows the team ids
    		arrSelectionArgs[i] = cQuestionset.eStatecodeEnumerator.ACTIVE.getEnumIdAsString();

    		oSelectionFilter.append(" AND ");

    		oSelectionFilter.append("inno_adhoc");
    		// The ad hoc flag is written into the SQL text rather than bound, so it needs no
    		// argument slot.
    		oSelectionFilter.append("=" + cQuestionset.eAdhocEnumerator.YES.getEnumIdAsString());
	    	
    		// Results come back sorted by inno_name.
    		oCursor = cDatabaseManager.getInstance().query( "inno_questionset", 
                    null, 
                    oSelectionFilter.toString(), 
                    arrSelectionArgs, 
                    "inno_name", 
                    oContext);
    		
    		if (oCursor != null && oCursor.getCount() != 0) {
        		ArrayList<cQuestionSetItem> lstTaskQuestionSet = new ArrayList<cQuestionSetItem>();

        		oCursor.moveToFirst();
        		while (!oCursor.isAfterLast()) {
        			cQuestionSetItem oTaskQuestionSet = new cQuestionSetItem();
        			oTaskQuestionSet.LoadFromCursor(oCursor);  
        			lstTaskQuestionSet.add(oTaskQuestionSet); 
        			
                    oCursor.moveToNext();
        		}
        		
        		oCursor.close();
        		
        		return lstTaskQuestionSet;
        	}
	    }
	    finally {
	    	if (oCursor != null)
	    		oCursor.close();
	    }
	    
		return null;	
	}
}
