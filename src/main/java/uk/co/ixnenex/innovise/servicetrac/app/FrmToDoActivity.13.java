package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.customview.PagerEnabledSlidingPaneLayout;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity
		extends aFrmNfcActivity
		implements cTeamSelectionDialogFragment.iTeamSelectionListener
				   , cLevelFilterDialogFragment.iLevelFilterListener
				   , cTimesFilterDialogFragment.iTimesFilterListener
				   , BubbleDialog.ShowListener
				   ,cProofOfPresenceDialogFragment.iProofOfPresenceListener
				   ,cTagIssueDialogFragment.iTagIssueListener {


	private ListView lstSitesUI;
	private PagerEnabledSlidingPaneLayout mSlidingPanel;
	private ArrayList<cSite> marrBreadcrumb;
	private boolean mblnShowingSnackBar;
	private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;
	private cSite moCurrentSite;

	cSitesListAdapter moSitesListAdapter = null;

	private boolean mblnTagIssueEnabled = false;
	private boolean mblnIsActivityActive = false;
	private boolean mblnIsAuditButtonEnabled = false;
	private boolean mblnHighPriorityMode = false;

	boolean refreshBreadCrumb = false;
	boolean skipRequestGpsRefresh = false;

	UUID moCurrentParentSite = null;




	private void mShowLogOffConfirmationAlert() {
		// High-priority mode and the legacy login mode skip the confirmation: the selected site is
		// cleared and the activity finishes straight away, without calling mLogout.
		if (mblnHighPriorityMode || (eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext())) != null && eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext())) == eAppLoginModeEnumerator.LEGACY_BEHAVIOR)) {
			clearSelectedSite();

			finish();
			return;
		}
		Dialog oCustomAlert = new Dialog(this);
		oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oCustomAlert.setContentView(R.layout.custom_alert);

		oCustomAlert.setCancelable(true);
		oCustomAlert.setCanceledOnTouchOutside(true);

		TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
		txtMessage.setText("Are you sure you want to log off?");

		Button btnYes = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
		btnYes.setText(getString(R.string.yes_label));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
					mLogout();
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowLogOffConfirmationAlert - Yes clicked", FrmToDoActivity.this, e);
				}
			}
		});

		Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
		btnNo.setText(getString(R.string.no_label));
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowLogOffConfirmationAlert - No clicked", FrmToDoActivity.this, e);
				}
			}
		});

		oCustomAlert.show();

	}


	private void clearSelectedSite(){
		if (!cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())) {
			aFrmLocationActivity.getLastLocation();
		}
		// The selected site and the session's location are cleared only when a last location is
		// known; otherwise both are left as they are.
		if (aFrmLocationActivity.getLastLocation() != null) {

			moCurrentSite = null;


			try {
				if (getApplicationData().getCurrentAuditSession(getApplicationContext()) != null) {
					getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
				}
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "clearSelectedSite", this, e);
			}
		}
	}

	private void mShowAuditSessionAlert(final String strMessage) {
		try {
			final Dialog oCustomAlert = new Dialog(this);
			oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			oCustomAlert.setContentView(R.layout.custom_alert);

			oCustomAlert.setCancelable(true);
			oCustomAlert.setCanceledOnTouchOutside(true);

			TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
			txtMessage.setText(strMessage);

			Button btnOK = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
			final cAuditSessionWrapper auditSession = getApplicationData().getCurrentAuditSession(this.getApplicationContext());
			final boolean finalCanSave;
			// The button reads Save and opens the audit result page only when the session holds
			// non-draft results; otherwise it reads OK and just dismisses.
			if (auditSession != null && auditSession.hasNonDraftQsr(this.getApplicationContext())) {
				btnOK.setText(getString(R.string.save));
				finalCanSave = true;
			} else {
				btnOK.setText("OK");
				finalCanSave = false;
			}
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						oCustomAlert.dismiss();
						if (finalCanSave) {
							mGoToAuditResultPage(false);
						}
					} catch (Exception e1) {
						cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowAuditSessionAlert - Yes clicked", FrmToDoActivity.this, e1);
					}
				}
			});
			Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNo.setVisibility(View.GONE);

			oCustomAlert.show();

		} catch (Exception ex) {
			// errors while showing the alert are ignored
		}
	}


	private void moCreateSitesListAdapter() throws Exception {
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
		// Settings made here are applied once, when the adapter is first created, and are kept
		// across later calls.
		if (moSitesListAdapter == null) {
			moSitesListAdapter = new cSitesListAdapter(lstSitesUI);
			moSitesListAdapter.SpannerVisible = false;
			moSitesListAdapter.TagLookup = oApplicationData.getIsUserProofOfPresence() || oApplicationData.getIsEditingTagsAllowed();
			moSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
		}

		// These flags are reset on every call, so switching to a team type outside the cases below
		// turns them back off.
		moSitesListAdapter.LoadTeamStatus = false;
		moSitesListAdapter.CheckIsAuditable = false;
		moSitesListAdapter.Adhoc = false;
		moSitesListAdapter.CheckForQuestionResults = false;

		cTeam selectedTeam = getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedTeam(this.getApplicationContext());

		if (selectedTeam != null) {
			// Audit flags apply only to audit team types; the combined audit and help desk type
			// also gets the help desk spanner in the next switch.
			switch (selectedTeam.Teamtype) {
				case SERVICETRACAUDIT:
				case SERVICETRACAUDIT_HELPDESK:
					moSitesListAdapter.LoadTeamStatus = getApplicationData().getIsAuditAllowed();
					moSitesListAdapter.CheckIsAuditable = getApplicationData().getIsAuditAllowed();
					moSitesListAdapter.Adhoc = oApplicationData.getIsAdhocAllowed();
					moSitesListAdapter.CheckForQuestionResults = getApplicationData().getIsAuditAllowed() || oApplicationData.getIsAdhocAllowed();
					break;
				default:
					break;
			}
			switch (selectedTeam.Teamtype) {
				case SERVICETRACHELPDESK:
				case SERVICETRACAUDIT_HELPDESK:
					moSitesListAdapter.SpannerVisible = oApplicationData.getIsHelpDeskAllowed();
					break;
				default:
					break;
			}

		}

	}

	/*
	** Finds the nearest site of the selected team or its parent teams. Unless the team changed,
	** only sites closer than 1000 m and within three times the GPS accuracy are considered.
	 */
	private UUID mGetNearestSite(Location moLastLocation, boolean isListTeamIdsOnly) {
		Cursor oLatLongCursor = null;
		UUID oClosestSite = null;
		if (moLastLocation != null) {
			try {
				android.location.Location moDestinationLocation = new android.location.Location("dummyprovider");
				double dblMinumumSiteDistance = cSyncAgentSettings.getGpsLocationAccuracyMetres(this.getApplicationContext()) * 3;
				// A value of -1 means no site has been accepted yet, so the first candidate always
				// wins.
				double minDistance = -1.0D;
				double dblDistanceTo = -1.0D;

				ArrayList<String> arrTeamIds = new ArrayList<>();
				cTeam moTeam = cTeam.Load(getApplicationData().getSelectedTeamId(), getApplicationContext());
				if(moTeam!=null) {
					arrTeamIds.add(moTeam.getLocalId().toString());
					// Collects the selected team and every ancestor id. The walk stops at a null
					// or empty parent, or at a parent that cannot be loaded.
					while(moTeam.Parent!=null && cApplicationData.IsEmptyUUID(moTeam.Parent)==false){
						arrTeamIds.add(moTeam.Parent.toString());
						moTeam = cTeam.Load(moTeam.Parent, getApplicationContext());
						if(moTeam==null){
							break;
						}
					}
				}

				if (arrTeamIds.size() > 0) {
					oLatLongCursor = cDatabaseManager.getInstance().query("sites_long_lats", null, null, arrTeamIds.toArray(new String[arrTeamIds.size()]), null, getApplicationContext());
				}

				if (oLatLongCursor != null && oLatLongCursor.getCount() > 0) {
					do {
						// The loop never calls moveToFirst, so the first pass runs at position -1
						// and is skipped. moveToNext then steps through rows 0 onward.
						if (oLatLongCursor.getPosition() >= 0) {

							// Column 0 holds the site id, and columns 1 and 2 hold latitude and
							// longitude as text. A value that fails to parse ends the scan through
							// the catch below.
							moDestinationLocation.setLatitude(Double.parseDouble(oLatLongCursor.getString(1)));
							moDestinationLocation.setLongitude(Double.parseDouble(oLatLongCursor.getString(2)));
							dblDistanceTo = moDestinationLocation.distanceTo(moLastLocation);
							if(isListTeamIdsOnly){
								//if team id changed want closest site regardless of distance
								if(minDistance == -1 || dblDistanceTo < minDistance){
									oClosestSite = UUID.fromString(oLatLongCursor.getString(0));
									minDistance = dblDistanceTo;
								}
							}else{
								// Both limits must hold. With 50 m GPS accuracy the limit is 150
								// m, so a site 200 m away is ignored even though it is under 1000
								// m.
								if (dblDistanceTo < 1000 && dblMinumumSiteDistance > dblDistanceTo && (minDistance == -1 || dblDistanceTo < minDistance)) {
									oClosestSite = UUID.fromString(oLatLongCursor.getString(0));
									minDistance = dblDistanceTo;
								}
							}
						}
					} while (oLatLongCursor.moveToNext());
				}

				return oClosestSite;

			} catch (Exception ex) {
				return oClosestSite;
			} finally {
				if (oLatLongCursor != null) {
					oLatLongCursor.close();
				}
			}
		} else {
			return oClosestSite;
		}
	}



	private void mPopulateSitesList() throws Exception {
		// Nothing is loaded while the activity is inactive.
		if (mblnIsActivityActive == false) {

			return;
		}

		moCreateSitesListAdapter();

		// True when the adapter's team differs from the selected team: one is empty and the other
		// is not, or both are set but their ids differ.
		boolean blnIsSelectedTeamFinal = (cApplicationData.IsEmptyUUID(moSitesListAdapter.getSelectedTeamId()) && mHasSelectedTeam() == false) || (cApplicationData.IsEmptyUUID(moSitesListAdapter.getSelectedTeamId()) == false && mHasSelectedTeam() && moSitesListAdapter.getSelectedTeamId().equals(mGetSelectedTeamId()))
				? false : true;

		// Same test for the site: true when the adapter's site and the selected site differ.
		boolean blnIsSelectedSiteFinal = (moSitesListAdapter.getSelectedSite() == null && mHasSelectedSite() == false) || (moSitesListAdapter.getSelectedSite() != null && mHasSelectedSite() && moSitesListAdapter.getSelectedSite().getLocationid().equals(mGetSelectedSiteId()))
				? false : true;

		// A full reload happens only on a team or site change. Otherwise the current selection is
		// just refreshed.
		if (blnIsSelectedTeamFinal || blnIsSelectedSiteFinal) {

			UUID oNearestSiteID = null;


			boolean isSuccess = true;
			if (refreshBreadCrumb && aFrmLocationActivity.getLastLocation() != null) {

				// When the team changed and a site is selected, the nearest site is taken
				// regardless of distance.
				oNearestSiteID = mGetNearestSite(aFrmLocationActivity.getLastLocation(), blnIsSelectedTeamFinal && mHasSelectedSite());
				if (oNearestSiteID != null) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), oNearestSiteID, false, false, FrmToDoActivity.this, moRunnableRefreshTV);
				}
			}
			// Fallback order: the selected site, then the remembered parent site, then the whole
			// team list.
			if (oNearestSiteID == null) {
				if (mHasSelectedSite()) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), mGetSelectedSiteId(), false, false, FrmToDoActivity.this, moRunnableRefreshTV);
				} else if (!cApplicationData.IsEmptyUUID(moCurrentParentSite)) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), moCurrentParentSite, true, false, FrmToDoActivity.this, moRunnableRefreshTV);
				} else {
					isSuccess = moSitesListAdapter.setSelectedTeam(mGetSelectedTeamId(), FrmToDoActivity.this, moRunnableRefreshTV);
				}
			}
			// The breadcrumb is cleared and the view refreshed only when the load succeeded.
			if (isSuccess) {
				marrBreadcrumb.clear();
				moBreadcrumbAdapter.notifyDataSetChanged();
				mRefreshTV();
			}
		} else {
			moSitesListAdapter.refreshCurrentSelection(this, moRunnableRefreshTV);
		}

	}

	private void mRefreshTV() throws Exception {

		if (mblnIsActivityActive == false) {

			return;
		}

		// Refreshing the view re-arms GPS refresh requests.
		skipRequestGpsRefresh = false;
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);

		if (moSitesListAdapter != null) {
			moCurrentSite = moSitesListAdapter.getSelectedSite();
			if (moSitesListAdapter.getParentSite() == null) {
				moCurrentParentSite = null;
			} else {
				moCurrentParentSite = moSitesListAdapter.getParentSite().getLocationid();
			}
		} else {
			moCurrentSite = null;
			moCurrentParentSite = null;
		}
		// The session's location always mirrors the adapter's selection, including null.
		getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(moCurrentSite);


		if (moSitesListAdapter != null && mHasSelectedSite()) {

			Runnable oRun = new Runnable() {

				@Override
				public void run() {
					try {

						if (lstSitesUI != null && moSitesListAdapter != null) {

							int intSelectedPosition = moSitesListAdapter.getSelectedSitePosition();
							lstSitesUI.setSelection(intSelectedPosition);

							// When getChildAt returns null, a view is built from the adapter for
							// item 0 so that something can take focus.
							View v = lstSitesUI.getChildAt(intSelectedPosition);
							if (v == null && lstSitesUI.getAdapter() != null)
								v = lstSitesUI.getAdapter().getView(0, null, lstSitesUI);
							if (v != null) {
								v.requestFocus();
							}
						}
					} catch (Exception ex) {
						cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "oHandler - lstSites.smoothScrollToPosition", FrmToDoActivity.this, ex);
					}
				}
			};

			// Selection and focus are applied 300 ms later rather than during this call.
			lstSitesUI.postDelayed(oRun, 300L);
		}

		mUpdateBreadcrumbList();


		// The tag flag is reset here, and the audit flag just below. Both are recomputed only when
		// a site is selected.
		mblnTagIssueEnabled = false;
		if (mHasSelectedSite()) {
			mblnIsAuditButtonEnabled = false;
			setAuditButtonAllowed(oApplicationData);
			setisTagIssueEnabled(oApplicationData);
			makeSnackbar(mblnIsAuditButtonEnabled);
		}

		mUpdateFloatingActionButton();
		supportInvalidateOptionsMenu();
		// Without a snackbar, the bottom padding returns to 2 dp. It is never raised here.
		if (mblnShowingSnackBar == false && this.mSlidingPanel.getPaddingBottom() > mGetdpInPixels(2)) {
			this.mSlidingPanel.setPadding(this.mSlidingPanel.getPaddingLeft(), this.mSlidingPanel.getPaddingTop(), this.mSlidingPanel.getPaddingRight(), mGetdpInPixels(2));
		}

	}


	private void setAuditButtonAllowed(cApplicationData oApplicationData) throws Exception {
		if (oApplicationData.getIsAuditAllowed()) {
			// With audit allowed, the button depends only on the site itself being auditable.
			if (mGetSelectedSite().IsAuditable) {
				mblnIsAuditButtonEnabled = true;
			}
		}

		// With ad hoc audits allowed, any ad hoc item in the list enables the button.
		if (!mblnIsAuditButtonEnabled && oApplicationData.getIsAdhocAllowed() && moSitesListAdapter != null && moSitesListAdapter.getAdhocCount() > 0) {
			mblnIsAuditButtonEnabled = true;
		}
		// A level filter above zero falls back to checking child sites down to that level. An
		// adapter without a list view is created if none exists.
		if (!mblnIsAuditButtonEnabled && oApplicationData.getLevelFilter() > 0) {
			if(moSitesListAdapter==null){
				moSitesListAdapter = new cSitesListAdapter(null);
			}

			mblnIsAuditButtonEnabled = moSitesListAdapter.mFindIsChildAuditable(mGetSelectedSite(), oApplicationData.getLevelFilter());
		}
	}





}
