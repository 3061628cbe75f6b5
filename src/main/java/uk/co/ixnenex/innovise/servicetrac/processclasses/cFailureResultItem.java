package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailure;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;

/**
 * A failure result of a question, with its failure reason and the helpdesk case raised for it.
 */
public class cFailureResultItem extends cFailureresult {

	/** The case raised for this failure, or null when there is none. */
	public cIncident Case = null;
	/** The reason picked from the list; null for a typed reason. */
	public cFailure FailureReason = null;
	/** True when the reason was typed in, which stores the empty UUID as the failure id. */
	public boolean IsNewReason = false;
	public cTeam Team = null;

	public cFailureResultItem() {
		super();
	}

	public cFailureResultItem(Cursor oCursor) throws ParseException {
		super(oCursor);
	}

	/**
	 * Loads the failure reason, and the case made for this result from the reason's case template.
	 */
	public void Load_CaseAndReason(Context oContext) throws Exception {
		IsNewReason = aDatabaseTable.kEMPTY_UUID.equals(Failureresult_failureid);
		FailureReason = null;
		if (!cApplicationData.IsEmptyUUID(Failureresult_failureid)) {
			FailureReason = cFailure.Load(Failureresult_failureid, oContext);
		}
		Case = null;
		if (FailureReason != null && !cApplicationData.IsEmptyUUID(FailureReason.Failure_casetemplateid)) {
			Case = mLoadCase(cIncident.kNAME_OF_COL_Incident_failureresultid + "=? AND " + cIncident.kNAME_OF_COL_Incident_casetemplateid + "=?",
					new String[] { getLocalId().toString(), FailureReason.Failure_casetemplateid.toString() }, oContext);
		}
	}

	/**
	 * Loads a case raised by hand for this result, i.e. any case that points at it.
	 */
	public void Load_ManualCase(Context oContext) throws Exception {
		Case = mLoadCase(cIncident.kNAME_OF_COL_Incident_failureresultid + "=?", new String[] { getLocalId().toString() }, oContext);
	}

	/**
	 * Returns the first matching incident, or null.
	 */
	private cIncident mLoadCase(String strSelection, String[] astrArgs, Context oContext) throws Exception {
		cIncident oCase = null;
		Cursor oCursor = cDatabaseManager.getInstance().query(cIncident.kNAME_OF_TABLE, null, strSelection, astrArgs, null, oContext);
		try {
			if (oCursor != null && oCursor.moveToFirst()) {
				oCase = new cIncident(oCursor);
			}
		} finally {
			if (oCursor != null) oCursor.close();
		}
		return oCase;
	}
}
