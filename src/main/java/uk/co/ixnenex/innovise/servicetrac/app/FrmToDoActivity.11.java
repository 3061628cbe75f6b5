package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
																cLevelFilterDialogFragment.iLevelFilterListener, cTimesFilterDialogFragment.iTimesFilterListener,
																BubbleDialog.ShowListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener {
	
	private cLocation moScannedLocation;
	private String mstrErrorMessage;
	private String mstrTagIssueValue;
	boolean skipRequestGpsRefresh = false;
	
	
	
	
	
	private ArrayList<cSite> mGetChildSitesForQuery() throws Exception {
		
		if (!mHasSelectedTeam()) {return null;}			
		if (!mHasSelectedSite()) {return null;}
						
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		if (oApplicationData.getLevelFilter()>0)
		{
            cSitesListAdapter oSitesListAdapter = new cSitesListAdapter(null);
            oSitesListAdapter.SpannerVisible = false;
            oSitesListAdapter.LoadTeamStatus = false;
            oSitesListAdapter.CheckForQuestionResults = false;
            oSitesListAdapter.CheckIsAuditable = false;
            oSitesListAdapter.TagLookup = false;
            oSitesListAdapter.Adhoc = false;
            oSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
			return oSitesListAdapter.getChildSites(getApplicationContext(), mGetSelectedTeamId(), mGetSelectedSite(), oApplicationData.getLevelFilter());
		} else {
			return null;
		}
	}
	
    public static ArrayList<cSite> GetRootSitesForQuery(Context oContext, UUID oSelectedTeamId) throws Exception 
    {
    	
    	if (cApplicationData.IsEmptyUUID(oSelectedTeamId)) {return null;}
    	
        cSitesListAdapter oSitesListAdapter = new cSitesListAdapter(null);
        oSitesListAdapter.SpannerVisible = false;
        oSitesListAdapter.LoadTeamStatus = false;
        oSitesListAdapter.CheckForQuestionResults = false;
        oSitesListAdapter.CheckIsAuditable = false;
        oSitesListAdapter.TagLookup = false;
        oSitesListAdapter.Adhoc = false;
        oSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
		return oSitesListAdapter.getLoadRootSites(oContext, oSelectedTeamId, null);
    }
	
	private Cursor mGetAuditCursor_InBackground(Context oContext, UUID oSelectedTeamId) throws Exception {
		
		Cursor oCursor = null;
		
        ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
        ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();			
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		
		boolean blnLoadAllChildDueItems = true;											
		boolean blnOverDueDate = oApplicationData.IsAuditOverDue();
		boolean blnActionDueDate = oApplicationData.IsAuditDue();
		boolean blnNoDueDate = oApplicationData.IsAuditNotDue();
		boolean blnIsAdhoc = false;
		UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
		if (oApplicationData.getCurrentAuditSession(oContext).isSaved()) {
			oAuditSessionId = oApplicationData.getCurrentAuditSession(oContext).getAuditsessionid();	
		}

		String[] selectionArgs = new String[8]; 
		selectionArgs[0] = String.valueOf(blnLoadAllChildDueItems); 
		selectionArgs[1] = oSelectedTeamId.toString();
		selectionArgs[2] = String.valueOf(blnOverDueDate);
		selectionArgs[3] = String.valueOf(blnActionDueDate);
		selectionArgs[4] = String.valueOf(blnNoDueDate);
		selectionArgs[5] = oAuditSessionId.toString(); 
		selectionArgs[6] = oAuditSessionId.toString();
		selectionArgs[7] = String.valueOf(blnIsAdhoc); 
		
		
		
        // Index 7 was just set from blnIsAdhoc and is replaced here. For this root-site query the
        // adhoc slot is always sent as "true".
        selectionArgs[7] = String.valueOf(true);
        
        
        ArrayList<cSite> oAllRootSites = GetRootSitesForQuery(oContext, oSelectedTeamId);
        
        // A null or empty root-site list returns null rather than an empty cursor, so callers must
        // handle null.
        if ((oAllRootSites == null))	{return null;}
		if (oAllRootSites.size()<=0)	{return null;}
														
		
        String[] arrFinalizedSelectionArgs;			
        
        ArrayList<cSite> LstSitesForOneQuery;
        int RemainingSites = 0;
        int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
		
        // split the sites into batches so each query stays within the argument limit
        RemainingSites = oAllRootSites.size();
        while (RemainingSites > 0) {
        	
        	LstSitesForOneQuery = new ArrayList<cSite>();

        	// A batch holds at most 892 sites (1000 - 108). When more remain, the sites from index
        	// 892 onward are split off to be handled in the next pass, and the current list keeps
        	// only the first 892. For example, 2000 sites give batches of 892, 892 and 216.
        	if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) {
                // This simplifies to MAX_SQLITE_EXPRESSION_DEPTH-108, which is 892. The loop only
                // ends once the split-off tail is empty.
                int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
                if (htIndexRemainingSites > 0) {
                	LstSitesForOneQuery = new ArrayList<cSite>(oAllRootSites.subList(htIndexRemainingSites, RemainingSites));
                	oAllRootSites.removeAll(LstSitesForOneQuery);
                }
        	}
        	
        	// The 8 base args plus up to 892 site paths give at most 900 bound values. That
        	// matches the 900 cap in GetAuditCountSelectionArgsForRootSites, so no site is dropped
        	// by the min() there.
        	arrFinalizedSelectionArgs = GetAuditCountSelectionArgsForRootSites(selectionArgs, oAllRootSites);
        	lstSelectionArgs.add(arrFinalizedSelectionArgs);

            RemainingSites = LstSitesForOneQuery.size();
            oAllRootSites = LstSitesForOneQuery;

        }
        
        
        int iQueryCount;						
        
        String strTableName = "query_todo_lv_audit_schedules";
        
        for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
        {
        	selectionArgs = lstSelectionArgs.get(iQueryCount);
        	oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
        	lstAllCursors.add(oCursor);
        }
        
        oCursor = GetMergedCursor(lstAllCursors);
		
		return oCursor;
	}
	
	/**
	 * Copies the base args and then appends one Internalpath per site. The result is capped at 900
	 * values in total, so with 8 base args at most 892 sites are used. Sites beyond the cap are
	 * silently left out, so callers must batch first.
	 */
	private String[] GetAuditCountSelectionArgsForRootSites(String[] arrBaseArgs, ArrayList<cSite> lstSites) {
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) {
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) {
			try {
				// A null site, or one with an empty Internalpath, still fills its slot with the
				// fixed placeholder string. This keeps the argument count equal to the number of
				// sites.
				if ((lstSites.get(ii)==null)) {
					strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
				} else {
					if (TextUtils.isEmpty(lstSites.get(ii).Internalpath)) {
						strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
					} else {
						strItems[Baselength+ii] = lstSites.get(ii).Internalpath;
					}
				}
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAuditCountSelectionArgsForRootSites", getApplicationContext(), e);
			}
		}
		return strItems;
	}
	
	/**
	 * Returns 0 in every case where no count can be read: no team, no site, a team type other than
	 * the two audit types, an empty result, or any exception. The cursor is always closed in
	 * finally.
	 */
	private int mGetAdHocCount_InBackground() throws Exception {
		Cursor oCursor = null;
		int iAdhocCount = 0;
		try 
		{
			if (!mHasSelectedTeam())	{return 0;}			
			if (!mHasSelectedSite())	{return 0;}			
			
			cTeam.eTeamtypeEnumerator eTeamType = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext()).Teamtype;
			// Only the two audit team types run the count query. For any other type oCursor stays
			// null and the method returns 0 below.
			switch (eTeamType)
			{
				case SERVICETRACAUDIT:
				case SERVICETRACAUDIT_HELPDESK:
					String[] selectionArgs = new String[1];
					selectionArgs[0] = mGetSelectedTeamId().toString();
					String strTableName = "AuditSchecules_ADHOC_COUNT";
					oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
					break;
			}	
        	
            if (oCursor == null) {return 0;}
            if (oCursor.getCount() <= 0)	{return 0;}				
            
            oCursor.moveToFirst();
            iAdhocCount = oCursor.getInt(0);
							
            return iAdhocCount;
		} 
		catch (Exception e) 
		{
			return 0;
		} 
		finally 
		{
			if (oCursor != null) {oCursor.close();}
		}
	}	
	
	/**
	 * intAction 500 and 52 load all child due items. With 51 (or 52 with a site selected), the
	 * query is built over the child sites. Otherwise it uses the selected site alone, or all root
	 * sites when no site is selected. A null return means nothing to show, and in the no-team case
	 * mstrErrorMessage is also set.
	 */
	private android.database.Cursor mGetAuditCursor_InBackground(int intAction) throws Exception {
		
		Cursor oCursor = null;
		
		ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
		ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();			
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		
		boolean blnLoadAllChildDueItems = false;											
		if (intAction == 500) {blnLoadAllChildDueItems = true;}	
		if (intAction == 52) {blnLoadAllChildDueItems = true;}
		
		boolean blnOverDueDate = oApplicationData.IsAuditOverDue();
		boolean blnActionDueDate = oApplicationData.IsAuditDue();
		boolean blnNoDueDate = oApplicationData.IsAuditNotDue();
		boolean blnIsAdhoc = false;
		UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
		if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
			oAuditSessionId = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();	
		}
		
		String[] selectionArgs = new String[8]; 
		selectionArgs[0] = String.valueOf(blnLoadAllChildDueItems); 

		// The team id may stay null only when loading all child due items. Otherwise a missing
		// team ends the method with an error message.
		selectionArgs[1] = null;
		if (mHasSelectedTeam()) 
		{
			selectionArgs[1] = mGetSelectedTeamId().toString();
		} 
		else
		{
			if (!blnLoadAllChildDueItems) 
			{
				mstrErrorMessage = getString(R.string.no_team_selected);
				return null;				
			}
		}			
		
		selectionArgs[2] = String.valueOf(blnOverDueDate);
		selectionArgs[3] = String.valueOf(blnActionDueDate);
		selectionArgs[4] = String.valueOf(blnNoDueDate);
		selectionArgs[5] = oAuditSessionId.toString(); 
		selectionArgs[6] = oAuditSessionId.toString();
		selectionArgs[7] = String.valueOf(blnIsAdhoc); 

		// For action 51 the list comes only from mGetChildSitesForQuery, which returns null when
		// the level filter is 0. That makes this path return null.
		if ((intAction == 51) || ((intAction == 52) && (mHasSelectedSite()))) 
		{
			ArrayList<cSite> lstSites = mGetChildSitesForQuery();
			if (intAction == 52) 
			{
				if (lstSites==null) 
				{
					lstSites = new ArrayList<cSite>();
				}
				
				// the selected site itself goes first
				cSite oSite = mGetSelectedSite();
				if (oSite != null) 
				{
					lstSites.add(0, oSite);
				}
			}
			
			if ((lstSites == null)) {return null;}
			if (lstSites.size()<=0) {return null;}
			
			String[] arrFinalizedSelectionArgs;			
			int RemainingSites = 0;
			int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
			
			RemainingSites = lstSites.size();
			
			while (RemainingSites > 0) 
			{
				
				ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
				// This uses the same 892-site batching as the root-site loop, so each query binds
				// at most 8 + 892 = 900 values.
				if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) 
				{
					int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
					if (htIndexRemainingSites > 0) 
					{
						LstSitesForOneQuery = new ArrayList<cSite>(lstSites.subList(htIndexRemainingSites, RemainingSites));
						lstSites.removeAll(LstSitesForOneQuery);
					}
				}
				
				arrFinalizedSelectionArgs = GetAuditCursorSelectionArgsForChildSites(selectionArgs, lstSites);
				lstSelectionArgs.add(arrFinalizedSelectionArgs);

				RemainingSites = LstSitesForOneQuery.size();
				lstSites = LstSitesForOneQuery;

			}
						
		}
		else 
		{
			if (mHasSelectedSite()) 
			{
				// A single selected site is appended as a ninth arg after the 8 base args, in one
				// query only.
				String[] arrFinalizedSelectionArgs = new String[selectionArgs.length + 1];
				for (int iems=0; iems<selectionArgs.length; iems++) 
				{
					arrFinalizedSelectionArgs[iems] = selectionArgs[iems];
				}
				arrFinalizedSelectionArgs[selectionArgs.length] = mGetSelectedSiteId().toString();
				lstSelectionArgs.add(arrFinalizedSelectionArgs);
			} 
			else 
			{
				ArrayList<cSite> lstSites = GetRootSitesForQuery(getApplicationContext(), mGetSelectedTeamId());
				if ((lstSites != null) && (lstSites.size()>0)) {
					// Root-site queries send the adhoc slot as "true", the same as in the
					// team-only overload above.
					selectionArgs[7] = String.valueOf(true);
					
					String[] arrFinalizedSelectionArgs;			
					int RemainingSites = 0;
					int MAX_SQLITE_EXPRESSION_DEPTH = 1000;

					RemainingSites = lstSites.size();
					while (RemainingSites > 0) 
					{
						ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
						if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) 
						{
							int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
							if (htIndexRemainingSites > 0) 
							{
								LstSitesForOneQuery = new ArrayList<cSite>(lstSites.subList(htIndexRemainingSites, RemainingSites));
								lstSites.removeAll(LstSitesForOneQuery);
							}
						}
						
						arrFinalizedSelectionArgs = GetAuditCountSelectionArgsForRootSites(selectionArgs, lstSites);
						lstSelectionArgs.add(arrFinalizedSelectionArgs);						

						RemainingSites = LstSitesForOneQuery.size();
						lstSites = LstSitesForOneQuery;

					}
				} 
				else 
				{
					return null;
				}
			}
		}		
		
		int iQueryCount;						
		
		String strTableName = "query_todo_lv_audit_schedules";
		
		for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
		{
			selectionArgs = lstSelectionArgs.get(iQueryCount);
			oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
			lstAllCursors.add(oCursor);
		}
		
		oCursor = GetMergedCursor(lstAllCursors);
		
		return oCursor;
	}
	
	/**
	 * Combines the per-batch cursors into one, in batch order. The caller owns the result, and
	 * closing the merged cursor closes every batch cursor.
	 */
	private Cursor GetMergedCursor(ArrayList<Cursor> lstMainResultCursor) 
	{
	    
	    Cursor[] cArrResultCursors = lstMainResultCursor.toArray(new Cursor[0]);
	    Cursor mergedCursor = new MergeCursor(cArrResultCursors);
	    
	    return mergedCursor;
	}	
	
	/**
	 * Same layout as the root-site builder, but each slot holds the site's location id instead of
	 * its internal path. It is capped at 900 values in total.
	 */
	private String[] GetAuditCursorSelectionArgsForChildSites(String[] arrBaseArgs, ArrayList<cSite> lstSites) 
	{
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) 
		{
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) 
		{
			try 
			{
				if ((lstSites.get(ii)==null)) 
				{
					strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
				} 
				else 
				{
					if (lstSites.get(ii).getLocationid()==null) 
					{
						strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
					} 
					else 
					{
						strItems[Baselength+ii] = lstSites.get(ii).getLocationid().toString();
					}
				}
			} 
			catch (Exception e) 
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAuditCursorSelectionArgsForChildSites", getApplicationContext(), e);				
			}
		}
		return strItems;
	}
	
	
	/**
	 * Returns null when the job filter hides this job kind: filter 2 hides incidents, and filter 1
	 * hides service appointments. The SLA threshold is only read for incidents and is "0"
	 * otherwise.
	 */
	private Cursor mGetTaskCursor_InBackground(int intAction, ArrayList<cSite> lstSites, boolean blnHasIncidentsJobType) throws Exception {
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		if (blnHasIncidentsJobType) 
		{
			if (oApplicationData.getJobFilter()==2) {return null;}
		} 
		else 
		{
			if (oApplicationData.getJobFilter()==1) {return null;}
		}		
		
		String strTableName = "query_todo_lv_serviceappointment";
		if (blnHasIncidentsJobType) {strTableName = "query_todo_lv_incident";}
		
		String strSLAThreashold = "0";
		if (blnHasIncidentsJobType) {strSLAThreashold = String.valueOf(cSettingsItem.getSlaThreshold(getApplicationContext()));}

		

	    ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
	    ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();					    
	    
	    String[] selectionArgs;
	    
		// For actions 30 and 32 the adhoc query is sent with the due-date and team slots null.
		// Only action 32 sets the first flag to true.
		if ((intAction == 30) || (intAction == 32)) 
		{
			boolean blnIsAdhoc = true;
			selectionArgs = new String[7]; 
			selectionArgs[0] = String.valueOf(intAction == 32);
			selectionArgs[1] = String.valueOf(blnIsAdhoc);
			selectionArgs[2] = null;
			selectionArgs[3] = null;
			selectionArgs[4] = null;
			selectionArgs[5] = null;
			selectionArgs[6] = strSLAThreashold;
			
			lstSelectionArgs.add(selectionArgs);
		} 
		else 
		{
			
			boolean blnLoadAllChildDueTasks = (intAction == 42);
			boolean blnOverDueDate = oApplicationData.IsTaskOverDue();
			boolean blnActionDueDate = oApplicationData.IsTaskDue();
			boolean blnNoDueDate = oApplicationData.IsTaskNotDue();
			String strSelectedTeamId = null;
			if (mHasSelectedTeam()) {strSelectedTeamId = mGetSelectedTeamId().toString();}
			
			// Action 41 always enters this branch. The guards inside then return null unless a
			// team, a site, a positive level filter and a non-empty lstSites are all present.
			if ((intAction == 41) || ((intAction == 42) && (mHasSelectedTeam()) && (mHasSelectedSite()) && (oApplicationData.getLevelFilter()>0) && (lstSites!=null) && (lstSites.size()>0)))
			{
				
				if (!mHasSelectedTeam() || !mHasSelectedSite() || oApplicationData.getLevelFilter()<=0) {return null;}

				if ((lstSites==null)) {return null;}
				if (lstSites.size()<=0) 
				{
					return null;					
				} 
				else 
				{

					
					boolean blnIsAdhoc = false;
					selectionArgs = new String[7]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
					

					// The batching loop removes items from this copy, so the caller's lstSites is
					// left unchanged.
					ArrayList<cSite> lstSelectedSearchSites = new ArrayList<cSite>(lstSites);					
					

					String[] arrFinalizedSelectionArgs;
					int RemainingSites = 0;
					int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
					
					RemainingSites = lstSelectedSearchSites.size();
					while (RemainingSites > 0) 
					{
						ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
						// Task args have 7 base values, so a batch holds 893 sites (1000 - 107).
						// That gives 7 + 893 = 900 args, which matches the cap in
						// GetTaskCursorSelectionArgs.
						if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-107) 
						{
							int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-107));
							if (htIndexRemainingSites > 0) 
							{
								LstSitesForOneQuery = new ArrayList<cSite>(lstSelectedSearchSites.subList(htIndexRemainingSites, RemainingSites));
								lstSelectedSearchSites.removeAll(LstSitesForOneQuery);
							}
						}
						
						arrFinalizedSelectionArgs = GetTaskCursorSelectionArgs(lstSelectedSearchSites, selectionArgs);

                		lstSelectionArgs.add(arrFinalizedSelectionArgs);						

						RemainingSites = LstSitesForOneQuery.size();
						lstSelectedSearchSites = LstSitesForOneQuery;

					}							


				}

			} 
			else 
			{
				
				if (mHasSelectedSite()) 
				{
										
					boolean blnIsAdhoc = false;
					selectionArgs = new String[8]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
					selectionArgs[7] = mGetSelectedSiteId().toString();					
					
					lstSelectionArgs.add(selectionArgs);
					
				} 
				else 
				{
					
					boolean blnIsAdhoc = false;
					selectionArgs = new String[7]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
										
					lstSelectionArgs.add(selectionArgs);
										
				}
				
			}
			
		}
		
		

        Cursor oCursor = null;
        int iQueryCount;
		for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
		{
        	selectionArgs = lstSelectionArgs.get(iQueryCount);

        	oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());

        	lstAllCursors.add(oCursor);										
		}
		
        oCursor = GetMergedCursor(lstAllCursors);

        return oCursor;
        
	}
	
	/**
	 * Unlike the audit builders, there is no placeholder here. A null site or null location id
	 * throws, the error is logged, and the slot is left null.
	 */
	private String[] GetTaskCursorSelectionArgs(ArrayList<cSite> lstSites, String[] arrBaseArgs) 
	{
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) 
		{
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) 
		{
			try 
			{
				strItems[Baselength+ii] = lstSites.get(ii).getLocationid().toString();
				
			} 
			catch (Exception e) 
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetTaskCursorSelectionArgs", getApplicationContext(), e);				
			}
		}
		return strItems;
	}
	
	
	
	
	private Boolean mCheckLocationTag(cTag Tagitem, cScanauditlog oScanAuditLog) throws Exception
	{

		Boolean blnIsScanSuccessful = false;
		
		if (Tagitem == null) {return blnIsScanSuccessful;}
		
		oScanAuditLog.Tagid = Tagitem.getTagid();		
		
		cLocation oLocation = null;
		
		if (cApplicationData.IsEmptyUUID(Tagitem.Location)==false) {
			oLocation = cLocation.Load(Tagitem.Location, getApplicationContext());
			if (mHasSelectedSite()) {
								
				UUID oLocationId = mGetSelectedSiteId();
				// When the tag matches the current site, the method returns before
				// oScanAuditLog.Locationid is set. The tag issue value is also cleared.
				if (oLocationId.equals(oLocation.getLocationid())) {
					
					// Only a geofence setting of 2 sets the flag to skip the GPS refresh.
					if (cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext()) == 2) {
						skipRequestGpsRefresh = true;
					}
		
					moScannedLocation = oLocation;
					mstrTagIssueValue = "";
					return true;
				}
			}
		}
		
		if (oLocation != null) {
			
			oScanAuditLog.Locationid = Tagitem.Location;

			if (oLocation.Statecode == cLocation.eStatecodeEnumerator.ACTIVE) {
				
				if (mHasSelectedTeam()) 
				{
					blnIsScanSuccessful = mCheckLocationTagForTeam(Tagitem, oScanAuditLog, oLocation, mGetSelectedTeamId());
				} 
				else 
				{
					
					if (!mIsOnTV()) 
					{
						for (cTeam SelectedTeam : GetAllTeams_ForToDo(getApplicationContext())) 
						{
							blnIsScanSuccessful = mCheckLocationTagForTeam(Tagitem, oScanAuditLog, oLocation, SelectedTeam.getTeamid());
							if (blnIsScanSuccessful) 
							{
								break;
							}
						}
					} 
					else 
					{
						ScanErrorMessage = getString(R.string.scanloc_page_locationteam);
						ScanErrorMessage = ScanErrorMessage + "\n" + getString(R.string.no_team_selected);
						oScanAuditLog.Info = "ERROR INFO: user has not selected a team before scanning tag with code '" + Tagitem.Scancode + "'";					
					}
					  
				}

			} else {
				ScanErrorMessage = getString(R.string.scanloc_page_inactivelocation,Tagitem.Scancode);
				oScanAuditLog.Info = "ERROR INFO: Location '" + oLocation.Name + "' is inactive";
			}
		} else {

			// This branch covers a tag with an empty location id, where no location is loaded.
			ScanErrorMessage = getString(R.string.scanloc_page_barcodeerror);
			ScanErrorMessage = ScanErrorMessage + "\n" + getString(R.string.scanloc_page_locnotexist);
			oScanAuditLog.Info = "ERROR INFO: There is no location with scan code '" + Tagitem.Scancode + "' on the system";
		}

		return blnIsScanSuccessful;
	}	
	
}
