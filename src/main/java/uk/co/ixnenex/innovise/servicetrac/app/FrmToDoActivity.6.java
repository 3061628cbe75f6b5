package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
		cLevelFilterDialogFragment.iLevelFilterListener, cTimesFilterDialogFragment.iTimesFilterListener,
		BubbleDialog.ShowListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
		cTagIssueDialogFragment.iTagIssueListener
{	
	cSitesListAdapter moSitesListAdapter = null;
	private Location moLocation = null;

	private boolean mblnIsUsingDatabase = false;
	private boolean mblnStopLookup = false;
	private boolean mblnIsAuditButtonEnabled = false;
	private boolean mFindDraftItem = false;
	cAuditSessionWrapper.eAuditBeginResult menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
	
	private cSite moPopLocation = null;
	
	cALSDisplayItem moSelectedALS = null;
	cAdhocItem moSelectedAdhoc = null;
	
	private String mstrTagIssueValue;
	private String mstrErrorMessage;
	
	private cLocation moScannedLocation;
	int mintHighPriorityTaskCount = 0;
	
	private cLVPagerAdapter mLVAdapter;
	
	ArrayList<Object> marrLV_Adhoc;
	ArrayList<Object> marrLV_Audit;
	ArrayList<Object> marrLV_Tasks;
	ArrayList<Object> marrLV_HP;
	
	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
	{
		try
		{
			mblnIsUsingDatabase = true;
			mblnStopLookup = false;

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			
			switch (intAction)
			{
			// log a tag issue
			case 20:
			{
				// the scan is only attached to the current session when that session already holds non-draft results
				boolean blnHasQsr = oApplicationData.getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext());
				// True when the current session has no non-draft results. In that case the scan
				// log is kept apart from the saved session id and is held on the session in memory
				// instead.
				boolean blnHardcodeExistingSessionToNull = (blnHasQsr == false);
				
				cScanauditlog oScanauditlog = new cScanauditlog();
				oScanauditlog.Scandatetime = cServerTime.Now(getApplicationContext());
				
				// The session id is only written when the session is saved and already holds
				// non-draft results. Otherwise Auditsessionid stays as cScanauditlog sets it.
				if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && (blnHardcodeExistingSessionToNull == false))
				{
					oScanauditlog.Auditsessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
				}
				oScanauditlog.Createdby = oApplicationData.getUserId();
				if (moPopLocation != null)
				{
					oScanauditlog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(moPopLocation.Tag.Type.getName());
					
					oScanauditlog.Tagid = moPopLocation.Tag.getTagid();
					oScanauditlog.Locationid =  moPopLocation.getLocationid();
					// moPopLocation is used for one scan only. Clearing it makes the next issue
					// fall back to the selected site.
					moPopLocation = null;
				} else
				{
					if (mHasSelectedSite() == false)
					{
						// Without a proof-of-presence location or a selected site there is nothing
						// to tie the scan to. The outer catch logs this and returns false.
						throw new Exception("No location selected for kACTION_LOG_TAG_ISSUE");
					}
					oScanauditlog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(mGetSelectedSite().Tag.Type.getName());
					
					oScanauditlog.Tagid = mGetSelectedSite().Tag.getTagid();
					oScanauditlog.Locationid = mGetSelectedSiteId();
				}
				oScanauditlog.Info = mstrTagIssueValue;
				// The log is saved before it is attached to the session and before sync starts, so
				// the upload has the row to send.
				oScanauditlog.Save(getApplicationContext());				
				
				// a scan that is not tied to a saved session is kept on the current session
				if ((oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() == false) || blnHardcodeExistingSessionToNull)
				{
					oApplicationData.getCurrentAuditSession(getApplicationContext()).addTagScan(oScanauditlog);
				}
				
				cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).setLocationScanAuditLog(oScanauditlog);
				
				super.logTagScanGeolocation(oScanauditlog);
				
				// Auto upload only starts when no sync is running and the setting is non-zero.
				// With no connection, a notification is shown instead of a sync.
				if ((cSyncAdaptor.getIsSyncRunning() == false) && (cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0))
				{
					if (cHTTPHelper.checkConnectivity(getApplicationContext()) == true)
					{
						cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
					} else
					{
						cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
					}
				}
				
				// The scanned location is reloaded from the id just stored, which is either the
				// proof-of-presence location or the selected site.
				moScannedLocation = cLocation.Load(oScanauditlog.Locationid, getApplicationContext());
				break;
			}
				
			// task lists: 30 is the high priority list, 40 and 41 the task list (41 also covers the child locations)
			case 30:
			case 40:
			case 41:
			{
				ArrayList<Object> arrTasks = new ArrayList<Object>();
				ArrayList<cSite> arrSites = null;
				// Only action 41 passes child sites. For 30 and 40 the sites are null, and
				// mGetTaskCursor_InBackground decides the scope.
				if (intAction == 41)
				{
					arrSites = mGetChildSitesForQuery();
				}
				
				// service appointments
				Cursor oCursor = null;
				try
				{
					oCursor = mGetTaskCursor_InBackground(intAction, arrSites, false);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						int intScheduledEndColumn = oCursor.getColumnIndex("scheduledend");
						int intSubjectColumn = oCursor.getColumnIndex("subject");
						int intPriorityColumn = oCursor.getColumnIndex("prioritycode");
						int intActivityIdColumn = oCursor.getColumnIndex("activityid");
						int intPathColumn = oCursor.getColumnIndex("inno_path");
						int intStatusNameColumn = oCursor.getColumnIndex("inno_statusname");
						oCursor.getColumnIndex("inno_statusallowedonmobile");
						int intScheduledStartColumn = oCursor.getColumnIndex("scheduledstart");
						int intTeamNameColumn = oCursor.getColumnIndex("name");
						// Without an activity id column no service rows are read, and the list
						// holds incidents only.
						if (intActivityIdColumn != -1)
						{
							while (oCursor.isAfterLast() == false)
							{
								// Cancellation is checked per row so that a stopped lookup never
								// publishes a partial list. Returning false leaves the earlier
								// list in place.
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								UUID oID = null;
								if ((intActivityIdColumn != -1) && (oCursor.isNull(intActivityIdColumn) == false))
								{
									// A malformed id string throws here, and the outer catch ends
									// the whole task with false.
									oID = UUID.fromString(oCursor.getString(intActivityIdColumn));
								}
								cTaskItem oItem = new cTaskItem();
								oItem.Id = oID;
								oItem.TaskType = cTaskItem.eTaskTypeEnumerator.SERVICE;
								if ((intScheduledStartColumn != -1) && (oCursor.isNull(intScheduledStartColumn) == false))
								{
									oItem.StartAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledStartColumn));
								} else
								{
									oItem.StartAuditTime = null;
								}
								if ((intScheduledEndColumn != -1) && (oCursor.isNull(intScheduledEndColumn) == false))
								{
									oItem.NextAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledEndColumn));
								} else
								{
									oItem.NextAuditTime = null;
								}
								if ((intSubjectColumn != -1) && (oCursor.isNull(intSubjectColumn) == false))
								{
									oItem.Name = oCursor.getString(intSubjectColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intPriorityColumn != -1) && (oCursor.isNull(intPriorityColumn) == false))
								{
									oItem.setPriority(cServiceappointment.ePrioritycodeEnumerator.getByEnumID(oCursor.getInt(intPriorityColumn)));
								} else
								{
									oItem.Priority = null;
								}
								if ((intPathColumn != -1) && (oCursor.isNull(intPathColumn) == false))
								{
									oItem.Location = oCursor.getString(intPathColumn);
								} else
								{
									oItem.Location = null;
								}
								if ((intStatusNameColumn != -1) && (oCursor.isNull(intStatusNameColumn) == false))
								{
									oItem.Status = oCursor.getString(intStatusNameColumn);
								} else
								{
									oItem.Status = null;
								}
								// Service appointments use the scheduled start as both the start
								// time and the warning time.
								if ((intScheduledStartColumn != -1) && (oCursor.isNull(intScheduledStartColumn) == false))
								{
									oItem.NextWarningTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledStartColumn));
								} else
								{
									oItem.NextWarningTime = null;
								}
								if ((intTeamNameColumn != -1) && (oCursor.isNull(intTeamNameColumn) == false))
								{
									oItem.TeamName = oCursor.getString(intTeamNameColumn);
								} else
								{
									// A missing team name becomes an empty string rather than
									// null, unlike the other text fields.
									oItem.TeamName = "";
								}
								arrTasks.add(oItem);
								oCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				// The check runs between the two queries so a stop skips the incident query.
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				// incidents
				Cursor oIncidentCursor = null;
				try
				{
					oIncidentCursor = mGetTaskCursor_InBackground(intAction, arrSites, true);
					if ((oIncidentCursor != null) && (oIncidentCursor.getCount() > 0))
					{
						oIncidentCursor.moveToFirst();
						int intCreatedOnColumn = oIncidentCursor.getColumnIndex("createdon");
						int intFollowUpByColumn = oIncidentCursor.getColumnIndex("followupby");
						int intTitleColumn = oIncidentCursor.getColumnIndex("title");
						int intPriorityColumn = oIncidentCursor.getColumnIndex("prioritycode");
						int intIncidentIdColumn = oIncidentCursor.getColumnIndex("incidentid");
						int intPathColumn = oIncidentCursor.getColumnIndex("inno_path");
						int intStatusNameColumn = oIncidentCursor.getColumnIndex("inno_statusname");
						oIncidentCursor.getColumnIndex("inno_statusallowedonmobile");
						int intNextWarningTimeColumn = oIncidentCursor.getColumnIndex("NextWarningTime");
						int intTeamNameColumn = oIncidentCursor.getColumnIndex("name");
						if (intIncidentIdColumn != -1)
						{
							while (oIncidentCursor.isAfterLast() == false)
							{
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								UUID oID = null;
								if ((intIncidentIdColumn != -1) && (oIncidentCursor.isNull(intIncidentIdColumn) == false))
								{
									oID = UUID.fromString(oIncidentCursor.getString(intIncidentIdColumn));
								}
								cTaskItem oItem = new cTaskItem();
								oItem.Id = oID;
								oItem.TaskType = cTaskItem.eTaskTypeEnumerator.CASE;
								if ((intCreatedOnColumn != -1) && (oIncidentCursor.isNull(intCreatedOnColumn) == false))
								{
									oItem.StartAuditTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intCreatedOnColumn));
								} else
								{
									oItem.StartAuditTime = null;
								}
								if ((intFollowUpByColumn != -1) && (oIncidentCursor.isNull(intFollowUpByColumn) == false))
								{
									oItem.NextAuditTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intFollowUpByColumn));
								} else
								{
									oItem.NextAuditTime = null;
								}
								if ((intTitleColumn != -1) && (oIncidentCursor.isNull(intTitleColumn) == false))
								{
									oItem.Name = oIncidentCursor.getString(intTitleColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intPriorityColumn != -1) && (oIncidentCursor.isNull(intPriorityColumn) == false))
								{
									oItem.setPriority(cIncident.ePrioritycodeEnumerator.getByEnumID(oIncidentCursor.getInt(intPriorityColumn)));
								} else
								{
									oItem.Priority = null;
								}
								if ((intPathColumn != -1) && (oIncidentCursor.isNull(intPathColumn) == false))
								{
									oItem.Location = oIncidentCursor.getString(intPathColumn);
								} else
								{
									oItem.Location = null;
								}
								if ((intStatusNameColumn != -1) && (oIncidentCursor.isNull(intStatusNameColumn) == false))
								{
									oItem.Status = oIncidentCursor.getString(intStatusNameColumn);
								} else
								{
									oItem.Status = null;
								}
								if ((intNextWarningTimeColumn != -1) && (oIncidentCursor.isNull(intNextWarningTimeColumn) == false))
								{
									oItem.NextWarningTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intNextWarningTimeColumn));
								} else
								{
									oItem.NextWarningTime = null;
								}
								if ((intTeamNameColumn != -1) && (oIncidentCursor.isNull(intTeamNameColumn) == false))
								{
									oItem.TeamName = oIncidentCursor.getString(intTeamNameColumn);
								} else
								{
									oItem.TeamName = "";
								}
								arrTasks.add(oItem);
								oIncidentCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oIncidentCursor != null)
					{
						oIncidentCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				// The list is only assigned after both queries finish, so readers never see a
				// half-built list. Action 30 also refreshes the high priority count.
				if (intAction == 30)
				{
					mintHighPriorityTaskCount = arrTasks.size();
					marrLV_HP = arrTasks;
				} else
				{
					marrLV_Tasks = arrTasks;
				}
				break;
			}
				
			// task counts: 32 for the high priority tab, 42 for the task tab
			case 32:
			case 42:
			{
				// For the counts, the selected site goes first, ahead of its children. When there
				// are no child sites, the site is not added and null is passed.
				ArrayList<cSite> arrSites = mGetChildSitesForQuery();
				if (arrSites != null)
				{
					cSite oSite = mGetSelectedSite();
					if (oSite != null)
					{
						arrSites.add(0, oSite);
					}
				}
				
				int intCount = 0;
				Cursor oCursor = null;
				try
				{
					oCursor = mGetTaskCursor_InBackground(intAction, arrSites, false);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						while (oCursor.isAfterLast() == false)
						{
							// Each row's first column is a count, and rows are summed. Example:
							// rows of 3 and 2 give 5, and the incident rows are then added on.
							intCount += oCursor.getInt(0);
							oCursor.moveToNext();
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				Cursor oIncidentCursor = null;
				try
				{
					oIncidentCursor = mGetTaskCursor_InBackground(intAction, arrSites, true);
					if ((oIncidentCursor != null) && (oIncidentCursor.getCount() > 0))
					{
						oIncidentCursor.moveToFirst();
						while (oIncidentCursor.isAfterLast() == false)
						{
							intCount += oIncidentCursor.getInt(0);
							oIncidentCursor.moveToNext();
						}
					}
				} finally
				{
					if (oIncidentCursor != null)
					{
						oIncidentCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				if (intAction == 32)
				{
					mintHighPriorityTaskCount = intCount;
					mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY, intCount);
				} else
				{
					mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kTASKS, intCount);
				}
				break;
			}
				
			// audit schedule list
			case 50:
			case 51:
			{
				ArrayList<Object> arrAudits = new ArrayList<Object>();
				Cursor oCursor = null;
				try
				{
					oCursor = mGetAuditCursor_InBackground(intAction);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						int intALSIdColumn = oCursor.getColumnIndex("inno_auditlocationscheduleid");
						int intNameColumn = oCursor.getColumnIndex("inno_name");
						int intQSNameColumn = oCursor.getColumnIndex("inno_questionset_inno_name");
						int intPathColumn = oCursor.getColumnIndex("inno_path");
						int intNextAuditDateColumn = oCursor.getColumnIndex("inno_nextauditdate");
						int intLastAuditDateColumn = oCursor.getColumnIndex("inno_lastauditdate");
						int intAuditFrequencyColumn = oCursor.getColumnIndex("inno_auditfrequency");
						int intQsrCountColumn = oCursor.getColumnIndex("Count_Of_Questionsetresults");
						int intDueColumn = oCursor.getColumnIndex("Due");
						int intNonTiedQsrIdColumn = oCursor.getColumnIndex("NonTiedQsrId");
						int intTargetALSColumn = oCursor.getColumnIndex("inno_targetauditlocationscheduleid");
						int intMaxScoreColumn = oCursor.getColumnIndex("NonTiedQsrMaxScore");
						int intPercentageColumn = oCursor.getColumnIndex("NonTiedQsrPercentage");
						int intServiceLevelColumn = oCursor.getColumnIndex("inno_servicelevel");
						int intParentColumn = oCursor.getColumnIndex("inno_parent");
						int intSampleAuditPeriodColumn = oCursor.getColumnIndex("inno_sampleauditperiodid");
						int intHasTempColumn = oCursor.getColumnIndex("hasTemp");
						int intTeamIdColumn = oCursor.getColumnIndex("teamId");
						int intLocationIdColumn = oCursor.getColumnIndex("locationId");
						if (intALSIdColumn != -1)
						{
							while (oCursor.isAfterLast() == false)
							{
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								cALSDisplayItem oItem = new cALSDisplayItem();
								if ((intALSIdColumn != -1) && (oCursor.isNull(intALSIdColumn) == false))
								{
									oItem.Auditlocationscheduleid = UUID.fromString(oCursor.getString(intALSIdColumn));
								} else
								{
									oItem.Auditlocationscheduleid = null;
								}
								if ((intNameColumn != -1) && (oCursor.isNull(intNameColumn) == false))
								{
									oItem.Name = oCursor.getString(intNameColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intQSNameColumn != -1) && (oCursor.isNull(intQSNameColumn) == false))
								{
									oItem.QuestionsetName = oCursor.getString(intQSNameColumn);
								} else
								{
									oItem.QuestionsetName = null;
								}
								if ((intPathColumn != -1) && (oCursor.isNull(intPathColumn) == false))
								{
									oItem.Path = oCursor.getString(intPathColumn);
								} else
								{
									oItem.Path = null;
								}
								if ((intNextAuditDateColumn != -1) && (oCursor.isNull(intNextAuditDateColumn) == false))
								{
									oItem.Nextauditdate = cServerTime.stringToDate_SQL(oCursor.getString(intNextAuditDateColumn));
								} else
								{
									oItem.Nextauditdate = null;
								}
								if ((intLastAuditDateColumn != -1) && (oCursor.isNull(intLastAuditDateColumn) == false))
								{
									oItem.Lastauditdate = cServerTime.stringToDate_SQL(oCursor.getString(intLastAuditDateColumn));
								} else
								{
									oItem.Lastauditdate = null;
								}
								if ((intAuditFrequencyColumn != -1) && (oCursor.isNull(intAuditFrequencyColumn) == false))
								{
									oItem.Auditfrequency = oCursor.getInt(intAuditFrequencyColumn);
								} else
								{
									oItem.Auditfrequency = null;
								}
								if ((intQsrCountColumn != -1) && (oCursor.isNull(intQsrCountColumn) == false))
								{
									oItem.Count_Of_Questionsetresults = oCursor.getInt(intQsrCountColumn);
								} else
								{
									oItem.Count_Of_Questionsetresults = 0;
								}
								if ((intDueColumn != -1) && (oCursor.isNull(intDueColumn) == false))
								{
									oItem.Due = cALSDisplayItem.eDueEnumerator.getByEnumID(oCursor.getInt(intDueColumn));
								} else
								{
									oItem.Due = cALSDisplayItem.eDueEnumerator.UNKNOWN;
								}
								// the previous result only counts when it does not belong to a sample audit period
								if ((intNonTiedQsrIdColumn != -1) && (oCursor.isNull(intNonTiedQsrIdColumn) == false)
										&& ((intSampleAuditPeriodColumn < 0)
										|| oCursor.isNull(intSampleAuditPeriodColumn)
										|| cApplicationData.IsEmptyUUID(UUID.fromString(oCursor.getString(intSampleAuditPeriodColumn)))))
								{
									oItem.PreviousQsrId = oCursor.getString(intNonTiedQsrIdColumn);
								} else
								{
									oItem.PreviousQsrId = null;
								}
								// The flag is set when any target schedule id is present, whatever
								// its value.
								oItem.AccessDeniedQsDone = (intTargetALSColumn != -1) && (oCursor.isNull(intTargetALSColumn) == false);
								
								String strMaxScore = null;
								if ((intMaxScoreColumn != -1) && (oCursor.isNull(intMaxScoreColumn) == false))
								{
									strMaxScore = oCursor.getString(intMaxScoreColumn);
								}
								String strPercentage = null;
								if ((intPercentageColumn != -1) && (oCursor.isNull(intPercentageColumn) == false))
								{
									strPercentage = oCursor.getString(intPercentageColumn);
								}
								String strServiceLevel = null;
								if ((intServiceLevelColumn != -1) && (oCursor.isNull(intServiceLevelColumn) == false))
								{
									strServiceLevel = oCursor.getString(intServiceLevelColumn);
								}
								UUID oParentId = null;
								if ((intParentColumn != -1) && (oCursor.isNull(intParentColumn) == false))
								{
									oParentId = UUID.fromString(oCursor.getString(intParentColumn));
								}
								float fMaxScore = 0.0F;
								// An empty or missing max score is taken as 0, which skips the
								// pass or fail check.
								if (!TextUtils.isEmpty(strMaxScore))
								{
									fMaxScore = Float.parseFloat(strMaxScore);
								}
								if ((intHasTempColumn != -1) && (oCursor.isNull(intHasTempColumn) == false))
								{
									oItem.hasDraftQSr = oCursor.getInt(intHasTempColumn) == 1;
								} else
								{
									oItem.hasDraftQSr = false;
								}
								
								int intShowRedoButton = cSyncAgentSettings.getShowRedoButton(getApplicationContext());
								boolean blnShowItem = true;
								// Pass or fail is only worked out when the server webservice is
								// 18.2 or above and the redo button setting is positive. Otherwise
								// PreviousQsrFailed keeps the value cALSDisplayItem gives it.
								if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) && (intShowRedoButton > 0))
								{
									// A max score of 0 means the previous result has no score to
									// judge, so it is never marked failed.
									if (fMaxScore != 0.0F)
									{
										float fPercentage = !TextUtils.isEmpty(strPercentage) ? Float.parseFloat(strPercentage) : 0.0F;
										float fServiceLevel = 0.0F;
										if (!TextUtils.isEmpty(strServiceLevel))
										{
											fServiceLevel = Float.parseFloat(strServiceLevel);
										}
										// without a service level of its own, take the first one found up the location parents
										cLocation oParentLocation;
										// Walks up the parent chain until a positive service level
										// is found, a parent fails to load, or the parent id is
										// the empty UUID reference. The comparison is by
										// reference, so it stops only on that exact instance.
										// Example: own level empty, parent empty, grandparent "80"
										// gives 80.
										for (; (fServiceLevel <= 0.0F) && (oParentId != aDatabaseTable.kEMPTY_UUID); oParentId = oParentLocation.Parent)
										{
											oParentLocation = cLocation.Load(oParentId, getApplicationContext());
											if (oParentLocation == null)
											{
												break;
											}
											if (!TextUtils.isEmpty(oParentLocation.ServiceLevel))
											{
												fServiceLevel = Float.parseFloat(oParentLocation.ServiceLevel);
											}
										}
										// With no service level anywhere up the chain,
										// fServiceLevel stays 0, so any percentage of 0 or more
										// counts as passed. Example: 65 against 80 fails, 80
										// against 80 passes.
										if (fPercentage >= fServiceLevel)
										{
											oItem.PreviousQsrFailed = false;
										} else
										{
											oItem.PreviousQsrFailed = true;
										}
										// this filter with redo mode 2 only lists schedules whose previous result failed
										if ((oApplicationData.getAlsFilter() == 1) && (intShowRedoButton == 2) && !oItem.PreviousQsrFailed)
										{
											blnShowItem = false;
										}
									} else
									{
										oItem.PreviousQsrFailed = false;
									}
								}
								if ((intLocationIdColumn != -1) && (oCursor.isNull(intLocationIdColumn) == false))
								{
									oItem.LocationId = UUID.fromString(oCursor.getString(intLocationIdColumn));
								} else
								{
									oItem.LocationId = null;
								}
								if ((intTeamIdColumn != -1) && (oCursor.isNull(intTeamIdColumn) == false))
								{
									oItem.TeamId = UUID.fromString(oCursor.getString(intTeamIdColumn));
								} else
								{
									oItem.TeamId = null;
								}
								// Items are built in full, but hidden ones are dropped. Fields
								// such as LocationId are still read for them.
								if (blnShowItem)
								{
									arrAudits.add(oItem);
								}
								oCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				marrLV_Audit = arrAudits;
				break;
			}
				
			// audit count
			case 52:
			{
				int intAuditCount;
				// The all-teams entry is skipped so its audits are not counted twice. Negative
				// per-team counts are ignored.
				if (!mHasSelectedTeam())
				{
					// no team selected: add up the audits of every team
					ArrayList<cTeamItem> arrTeams = GetAllTeams_ForToDo(getApplicationContext());
					intAuditCount = 0;
					for (int intTeamIndex = 0; intTeamIndex < arrTeams.size(); intTeamIndex++)
					{
						if (oAsyncTask.isCancelled() || mblnStopLookup)
						{
							return false;
						}
						cTeamItem oTeam = arrTeams.get(intTeamIndex);
						if (!oTeam.IsAllTeams)
						{
							// This cursor is closed without a finally block, so an exception from
							// getInt leaves it open until collected.
							Cursor oCursor = mGetAuditCursor_InBackground(getApplicationContext(), oTeam.getTeamid());
							if ((oCursor != null) && (oCursor.getCount() > 0))
							{
								oCursor.moveToFirst();
								int intTeamCount = oCursor.getInt(0);
								if (intTeamCount > 0)
								{
									intAuditCount += intTeamCount;
								}
							}
							if (oCursor != null)
							{
								oCursor.close();
							}
						}
					}
				} else
				{
					Cursor oCursor = null;
					try
					{
						oCursor = mGetAuditCursor_InBackground(intAction);
						intAuditCount = 0;
						if ((oCursor != null) && (oCursor.getCount() > 0))
						{
							oCursor.moveToFirst();
							while (oCursor.isAfterLast() == false)
							{
								intAuditCount += oCursor.getInt(0);
								oCursor.moveToNext();
							}
						}
					} finally
					{
						if (oCursor != null)
						{
							oCursor.close();
						}
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kAUDITS, intAuditCount);
				break;
			}
				
			// ad hoc questionset list
			case 60:
			{
				ArrayList<Object> arrAdhoc = new ArrayList<Object>();
				Cursor oCursor = null;
				try
				{
					// Without a saved session the empty UUID is passed, so the query is not tied
					// to any session.
					UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
					if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved())
					{
						oAuditSessionId = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
					}
					if (!mHasSelectedTeam())
					{
						mstrErrorMessage = getString(R.string.no_team_selected);
						return false;
					}
					if (!mHasSelectedSite())
					{
						mstrErrorMessage = getString(R.string.no_location_selected);
						return false;
					}
					// Ad hoc questionsets are only queried for audit-type teams. Other team types
					// give an empty list, not an error.
					switch (getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext()).Teamtype)
					{
					case SERVICETRACAUDIT:
					case SERVICETRACAUDIT_HELPDESK:
						oCursor = cDatabaseManager.getInstance().query("AuditSchecules_ADHOC", null, null,
								new String[]{mGetSelectedTeamId().toString(), mGetSelectedSiteId().toString(), oAuditSessionId.toString()},
								null, getApplicationContext());
						break;
					default:
						oCursor = null;
						break;
					}
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						int intHasTempColumn = oCursor.getColumnIndex("hasTemp");
						oCursor.moveToFirst();
						while (oCursor.isAfterLast() == false)
						{
							if (oAsyncTask.isCancelled() || mblnStopLookup)
							{
								return false;
							}
							cAdhocItem oItem = new cAdhocItem(oCursor);
							// Every ad hoc item shares the currently selected site.
							oItem.Site = mGetSelectedSite();
							if ((intHasTempColumn != -1) && (oCursor.isNull(intHasTempColumn) == false))
							{
								oItem.hasDraftQSr = oCursor.getInt(intHasTempColumn) == 1;
							} else
							{
								oItem.hasDraftQSr = false;
							}
							arrAdhoc.add(oItem);
							oCursor.moveToNext();
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				marrLV_Adhoc = arrAdhoc;
				break;
			}
				
			// ad hoc count
			case 62:
			{
				int intAdhocCount = mGetAdHocCount_InBackground();
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kADHOC, intAdhocCount);
				break;
			}
				
			// detach the tag from the selected location
			case 310:
			{
				// Nothing happens when no site is selected or the site has no tag.
				if (mHasSelectedSite() && (mGetSelectedSite().Tag != null))
				{
					cTag oTag = mGetSelectedSite().Tag;
					oTag.Location = aDatabaseTable.kEMPTY_UUID;
					oTag.Status = cTag.eStatusEnumerator.SPARE;
					cLocation oSelectedLocation = cLocation.Load(mGetSelectedSiteId(), getApplicationContext());
					oSelectedLocation.Tag = aDatabaseTable.kEMPTY_UUID;
					// The tag and the location are saved in one transaction so neither keeps a
					// link the other has dropped. The in-memory tag is cleared only after the
					// commit.
					cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
					try
					{
						oTag.Save(getApplicationContext());
						oSelectedLocation.Save(getApplicationContext());
						cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
					} finally
					{
						cDatabaseManager.getInstance().endTransaction(getApplicationContext());
					}
					mGetSelectedSite().Tag = null;
				}
				break;
			}
				
			case 410:
				// The flag is cleared before applying updates, presumably because applyUpdates
				// needs the database itself.
				mblnIsUsingDatabase = false;
				cSyncAdaptor.applyUpdates(getApplicationContext());
				break;
				
			// begin audit
			case 500:
			{
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				try
				{
					if (!mHasSelectedTeam())
					{
						menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
						mstrErrorMessage = getString(R.string.no_team_selected);
						return false;
					}
					if (!mHasSelectedSite())
					{
						menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
						mstrErrorMessage = getString(R.string.no_location_selected);
						return false;
					}
					
					int intAdhocCount = 0;
					if ((oApplicationData.getIsAdhocAllowed() == true) && (moSitesListAdapter != null)) 
					{
						intAdhocCount = moSitesListAdapter.getAdhocCount();
					}
					
					int intAuditCount = 0;
					int intDraftAuditCount = 0;
					if (oApplicationData.getIsAuditAllowed()) 
					{
						Cursor oCursor = null;
						try
						{
							oCursor = mGetAuditCursor_InBackground(intAction);
							if ((oCursor != null) && (oCursor.getCount() > 0))
							{
								oCursor.moveToFirst();
								while (oCursor.isAfterLast() == false)
								{
									intAuditCount += oCursor.getInt(0);
									intDraftAuditCount += oCursor.getInt(1);
									oCursor.moveToNext();
								}
							}
						} finally
						{
							if (oCursor != null)
							{
								oCursor.close();
							}
						}
					}
					
					// The total is taken before the draft filter below, so a hidden non-draft
					// audit still counts toward the total.
					int intTotalCount = intAdhocCount + intAuditCount;
					
					// when looking for a draft, the audits only count if there is a draft among them
					if (mFindDraftItem)
					{
						// mFindDraftItem is cleared here, so it only affects one begin attempt.
						if (intDraftAuditCount <= 0)
						{
							intAuditCount = 0;
						}
						mFindDraftItem = false;
					}
					
					// The single-schedule check comes before the ad hoc check, so one audit wins
					// even when ad hoc questionsets also exist.
					if (intAuditCount == 1)
					{
						// a single schedule is begun straight away
						UUID oALSId = null;
						Cursor oALSCursor = null;
						try
						{
							oALSCursor = mGetAuditCursor_InBackground(50);
							if ((oALSCursor != null) && (oALSCursor.getCount() > 0))
							{
								// intAuditCount is replaced by the row count of the list query, so
								// the branches below see the real number of schedules. If that
								// list is empty, the count of 1 from the count query stands.
								intAuditCount = oALSCursor.getCount();
								oALSCursor.moveToFirst();
								int intALSIdColumn = oALSCursor.getColumnIndex("inno_auditlocationscheduleid");
								if (intALSIdColumn != -1)
								{
									if (oAsyncTask.isCancelled() || mblnStopLookup)
									{
										return false;
									}
									if (oALSCursor.isNull(intALSIdColumn) == false)
									{
										oALSId = UUID.fromString(oALSCursor.getString(intALSIdColumn));
									}
								}
							}
						} finally
						{
							if (oALSCursor != null)
							{
								oALSCursor.close();
							}
						}
						
						// The schedule is only begun when an id was read. A null or empty id falls
						// through to the pick result below.
						if (!cApplicationData.IsEmptyUUID(oALSId))
						{
							eAppLoginModeEnumerator oLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
							if ((oLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY) || (oLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY))
							{
								getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
							}
							return mBeginAuditALS_InBackground(cAuditlocationscheduleItem.Load(oALSId, getApplicationContext()), false);
						}
					} else if (intAdhocCount == 1)
					{
						// a single ad hoc questionset is begun straight away
						if (moSitesListAdapter != null)
						{
							return mBeginAuditAdhoc_InBackground((cQuestionset) moSitesListAdapter.getAdhocQuestionSets().get(0), null);
						}
					}
					
					// menumAuditBeginResult is UNKNOWN here unless another call changed it, so in
					// most cases these photos are not prepared on this path.
					if ((menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW) || (menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING))
					{
						oApplicationData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
					}
					
					if (menumAuditBeginResult != cAuditSessionWrapper.eAuditBeginResult.ERROR)
					{
						eAppLoginModeEnumerator oLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
						if ((oLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY) || (oLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY))
						{
							getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
						}
						// otherwise the user picks from the list
						if ((intTotalCount == 0) && !mblnIsAuditButtonEnabled)
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
						} else if (intAuditCount > 0)
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PICK_ALS;
						} else
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PICK_ADHOC;
						}
						return true;
					}
					return false;
				} catch (Exception oError)
				{
					// Exceptions inside the begin-audit step are logged under their own label and
					// end the task with false; the outer handler never sees them.
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BackgroundTaskDoWork:kACTION_BEGIN_AUDIT", getApplicationContext(), oError);
					return false;
				}
			}
				
			// begin the selected schedule
			case 501:
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				// Assumes moSelectedALS was set before this action is queued. A null value throws
				// and is logged by the outer catch.
				return mBeginAuditALS_InBackground(cAuditlocationscheduleItem.Load(moSelectedALS.Auditlocationscheduleid, getApplicationContext()), moSelectedALS.DoPreviousQsr);
				
			// begin the selected ad hoc questionset
			case 502:
			{
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				cQuestionset oQuestionset = cQuestionset.Load(moSelectedAdhoc.getQuestionsetid(), getApplicationContext());
				// An ad hoc audit begun from a schedule keeps that schedule as its target. The
				// selection is then cleared so it is not reused.
				UUID oTargetAlsId = (moSelectedALS != null) ? moSelectedALS.Auditlocationscheduleid : null;
				moSelectedALS = null;
				return mBeginAuditAdhoc_InBackground(oQuestionset, oTargetAlsId);
			}
				
			// logout
			case 1001:
				mblnIsUsingDatabase = false;
				clearSelectedSite();
				cApplicationData.sharedApplicationData(this.getApplicationContext()).logout(this.getApplicationContext(), moLocation, false);
				cSyncAdaptor.showCloudNotificationFromApp(this);
				break;
				
			default:
				// Actions not handled here go to the base activity. The finally block still clears
				// the flag afterwards.
				return super.BackgroundTaskDoWork(intAction, oAsyncTask);
			}
			
			return true;
		} catch (Exception oError)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BackgroundTaskDoWork", getApplicationContext(), oError);
			return false;
		} finally
		{
			// The flag is always cleared, on success, on an early false and on an exception.
			mblnIsUsingDatabase = false;
		}
	}
}
