package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cCustomLinkMovementMethod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener,
        MultiSelectionSpinner.iKeyRingsSelectedistener {
    private Dialog moOperatorInfoAlert;
    private cProofOfPresenceDialogFragment moPopAlert;
    private cStatus_SpinnerWrapper moSelectedStatus;
    private cTaskItem moSelectedTaskItem;
    private UUID mstrConfLocId;

    /**
     * Shows a three-tab dialog with operator, location and confidential information for the
     * selected task. Expects moSelectedTaskItem and moSelectedStatus to be set.
     */
    private void mShowOperatorInfoAlert(final String strOperatorInfoMessage){
        moOperatorInfoAlert = new Dialog(FrmUpdateTaskActivity.this);
        moOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        moOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
        moOperatorInfoAlert.setCancelable(true);
        moOperatorInfoAlert.setCanceledOnTouchOutside(true);
        final TextView lblMessage = moOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
        final Button btnOpInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
        final Button btnLocInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
        final Button btnConfidentialInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_confidentialinfo_title);
        final boolean bConfInfoAvailable, bSiteOperatorInfoAvailable;
        String strConfidentialInfo = null;
        String strVisiblityInfoMessage = "No Confidential Information Available";
        String strSiteOperatorInfo = strOperatorInfoMessage;
        final String finalLocInfo;

        btnLocInfoTitle.setVisibility(View.VISIBLE);
        // The confidential tab exists only on web service 19.1 or above; on older servers the
        // confidential lookups and access logging are skipped.
        bConfInfoAvailable = cSyncAgentSettings.isWebserviceVersion_19_1_orAbove(getApplicationContext());
        if(bConfInfoAvailable){
            btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
        } else{
            btnConfidentialInfoTitle.setVisibility(View.GONE);
        }

        // Built up front so the location tab can show it without querying again on each click.
        finalLocInfo = mGetLocationNote();
        bSiteOperatorInfoAvailable = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

        cCustomLinkMovementMethod moLinkMovementMethod;

        moLinkMovementMethod = new cCustomLinkMovementMethod();

        if(!TextUtils.isEmpty(strSiteOperatorInfo)){
            // Text up to the closing STCRM_INFO tag is dropped; only the part after it is shown.
            // Without the tag the text is kept whole.
            String[] strInfoArray = strSiteOperatorInfo.split("</STCRM_INFO>");
            if(strInfoArray != null && strInfoArray.length > 1){
                strSiteOperatorInfo = strInfoArray[1];
            }
        }

        if(bConfInfoAvailable){
            strVisiblityInfoMessage = "No Confidential Information Available";
            boolean bIsCollectedByAssignedOfficer = false;
            boolean bIsCollectedAtState = false;
            UUID UUIDCurrentLocId = null;
            try {
                cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
                cServiceappointment oServiceAppointment;
                cIncident oIncident;
                if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    //SERVICE APPOINTMENT
                    oServiceAppointment = moSelectedTaskItem.getServiceAppointment();
                    UUIDCurrentLocId = oServiceAppointment.Location;

                    if (moSelectedTaskItem.Assignedto != null) {
                        bIsCollectedByAssignedOfficer = moSelectedTaskItem.Assignedto.equals(oAppData.getUserId());
                    }

                    cStatus oStatus = cStatus.Load(oServiceAppointment.Statusid, getApplicationContext());
                    // Counts as "at state" if the selected status matches the task's stored status
                    // and is ARRIVED or STARTED, or if the record's saved status is already
                    // ARRIVED or STARTED.
                    if (moSelectedTaskItem.StatusId != null && ((moSelectedTaskItem.StatusId.equals(moSelectedStatus.getStatusid())
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED))
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)) {
                        bIsCollectedAtState = true;
                    }
                } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                    //INCIDENT
                    oIncident = moSelectedTaskItem.getIncident();
                    UUIDCurrentLocId = oIncident.Location;

                    if (moSelectedTaskItem.Assignedto != null) {
                        bIsCollectedByAssignedOfficer = moSelectedTaskItem.Assignedto.equals(oAppData.getUserId());
                    }

                    cStatus oStatus = cStatus.Load(oIncident.Statusid, getApplicationContext());
                    if (moSelectedTaskItem.StatusId != null && ((moSelectedTaskItem.StatusId.equals(moSelectedStatus.getStatusid())
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED))
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)) {
                        bIsCollectedAtState = true;
                    }
                }
            } catch (Exception ex) {
            }

            // The first call asks for site operator instructions, which are appended below the
            // operator info only on web service 19.2 or above.
            strConfidentialInfo = mGetConfidentialNote(UUIDCurrentLocId, true, false);
            if(strSiteOperatorInfo == null) strSiteOperatorInfo = "";
            if(bSiteOperatorInfoAvailable){
                if(!TextUtils.isEmpty(strConfidentialInfo)){
                    strSiteOperatorInfo += "\n\n" + strConfidentialInfo;
                }
            }
            // The decrypted confidential note is shown only when the current user is the assignee
            // and the job is, or is being set to, ARRIVED or STARTED; otherwise
            // strConfidentialInfo is nulled and a reason message is shown instead.
            if(bIsCollectedByAssignedOfficer && bIsCollectedAtState){
                String strConInfo = null;
                // This second lookup fetches the confidential column itself and sets
                // mstrConfLocId, which the confidential tab uses to log access.
                strConfidentialInfo = mGetConfidentialNote(UUIDCurrentLocId, false, false);
                if(!TextUtils.isEmpty(strConfidentialInfo)){
                    XCrypto oCrypto = new XCrypto();
                    try {
                        strConInfo = oCrypto.decrypt(strConfidentialInfo, true);
                    } catch(Exception ex){
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "[xCrypto.decrypt]", this, ex);
                    }
                }
                strVisiblityInfoMessage = "No Confidential Information Available";
                strConfidentialInfo = strConInfo;
            } else {
                if(!bIsCollectedByAssignedOfficer){
                    strConfidentialInfo = null;
                    strVisiblityInfoMessage = "Only visible to assigned User";
                } else if(!bIsCollectedAtState){
                    strConfidentialInfo = null;
                    strVisiblityInfoMessage = "Only visible when Arrived or Started";
                }
            }
        }

        // The operator tab is selected on open, so its text is filled in here before any click;
        // line 238 underlines that tab to match.
        if(!TextUtils.isEmpty(strSiteOperatorInfo)){
            lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strSiteOperatorInfo));
            lblMessage.setMovementMethod(moLinkMovementMethod);
        }

        // Final copies are needed because the anonymous click listeners below capture these
        // values.
        final String finalConfidentialInfo = strConfidentialInfo;
        final String finalVisiblityInfoMessage = strVisiblityInfoMessage;
        final String finalOpInfo = strSiteOperatorInfo;

        btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(finalOpInfo != null){
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else{
                        lblMessage.setText("No Operator Information Available");
                    }
                    // Each tab click underlines and bolds its own title and clears those flags
                    // from the other two, so only one tab looks selected.
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(finalLocInfo != null){
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else{
                        lblMessage.setText("No Location Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Opening the confidential tab with visible text writes a "View" history
                    // record each time it is clicked.
                    if(finalConfidentialInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                        if(mstrConfLocId != null) {
                            //Save Confidential access
                            cConfidentialHistory oConfidentialHistory = new cConfidentialHistory();
                            oConfidentialHistory.UserId = cApplicationData.sharedApplicationData(getApplicationContext()).getUserId();
                            cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                            // The device id is set only when a mobile device record exists; the
                            // history is saved either way.
                            if(oMobileDevice != null) oConfidentialHistory.MobileDeviceId = oMobileDevice.getMobiledeviceid();
                            oConfidentialHistory.LocationId = mstrConfLocId;
                            oConfidentialHistory.Details = "Viewed through Servicetrac mobile app: Update Job Page";
                            oConfidentialHistory.Name = "View";
                            // Server time is used for the record's creation time so the history
                            // lines up with the server's clock rather than the device's.
                            oConfidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                            oConfidentialHistory.Save(getApplicationContext());
                        }
                    } else{
                        lblMessage.setText(finalVisiblityInfoMessage);
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

        moOperatorInfoAlert.show();
    }

	/**
	 * mGetLocationNote - Get Location Note
	 * @return String - the location note, with contact information appended when enabled
	 */ 
	private String mGetLocationNote(){
        Cursor oLocationCursor = null;
        String strLabelText = "", strQueryMethod = "query_location_note";
        UUID UUIDCurrentLocId = null;

        if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE){
            //SERVICE APPOINTMENT
            UUIDCurrentLocId = moSelectedTaskItem.getServiceAppointment().Location;
        } else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE){
            //INCIDENT
            UUIDCurrentLocId = moSelectedTaskItem.getIncident().Location;
        }

        try{
            // A null location id is passed as an empty string so the query still runs and simply
            // returns no row.
            String strlocid = (UUIDCurrentLocId != null ? UUIDCurrentLocId.toString() : "");
            String[] selectionArgs = new String[]{strlocid};

            oLocationCursor = cDatabaseManager.getInstance().query(strQueryMethod, null, null, selectionArgs, null, getApplicationContext());

            if(oLocationCursor != null && oLocationCursor.getCount() > 0){
                oLocationCursor.moveToFirst();

                strLabelText = oLocationCursor.getString(oLocationCursor.getColumnIndex("inno_note"));

                if(strLabelText == null){
                    strLabelText = "";
                }

                if(cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext())){
                    String strLabelTemp = oLocationCursor.getString(oLocationCursor.getColumnIndex("inno_contactinformation"));
                    // When the location's own contact information is empty, contact information
                    // from the nearest ancestor location is used instead.
                    if(TextUtils.isEmpty(strLabelTemp)) {
                        strLabelTemp = mGetConfidentialNote(UUIDCurrentLocId, false, true);
                    }
                    if(!TextUtils.isEmpty(strLabelTemp)){
                        strLabelText += "\n\nContact Information:\n" + strLabelTemp;
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            // The cursor is closed on every path, including after an exception.
            if(oLocationCursor != null) oLocationCursor.close();
        }

        return strLabelText;
	}

    /**
     * Looks up one note column for a location or its ancestors. getSiteOperatorInfo takes
     * precedence over getContactInfo; with both false the confidential note is read. Returns an
     * empty string when nothing is found or the query fails.
     */
    private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean getSiteOperatorInfo, boolean getContactInfo){
        Cursor oLocationCursor = null;
        String strPropertyName = "inno_confidential", strQueryMethod = "query_location_conf_note", strLabelText = "";
        UUID UUIDLocId = null;

        if(getSiteOperatorInfo){
            strQueryMethod = "query_location_site_op_info";
            strPropertyName = "inno_siteoperatorinstructions";
        } else if(getContactInfo){
            strQueryMethod = "query_location_contact_info";
            strPropertyName = "inno_contactinformation";
        }

        try{
            ArrayList<String> arryLocationsToQuery = new ArrayList<String>();
            // The task's own location goes first, followed by its ancestors' internal paths from
            // root down, so the query can match a note at any level above the site.
            if(UUIDCurrentLocId != null) {
                arryLocationsToQuery.add(UUIDCurrentLocId.toString());
                ArrayList<String> arryParentInternalPaths = mGetSiteParentInternalPaths(getApplicationContext(), UUIDCurrentLocId);
                if (arryParentInternalPaths != null && arryParentInternalPaths.size() > 0) {
                    arryLocationsToQuery.addAll(arryParentInternalPaths);
                }
            }
            // With a null location id the argument array is empty, so the query runs with no
            // selection values.
            String[] selectionArgs = arryLocationsToQuery.toArray(new String[arryLocationsToQuery.size()]);

            oLocationCursor = cDatabaseManager.getInstance().query(strQueryMethod, null, null, selectionArgs, null, getApplicationContext());

            if(oLocationCursor != null && oLocationCursor.getCount() > 0){
                oLocationCursor.moveToFirst();

                int iConfNoteIndex = oLocationCursor.getColumnIndex(strPropertyName);
                int iConfLocIdIndex = oLocationCursor.getColumnIndex("inno_locationid");

                strLabelText = oLocationCursor.getString(iConfNoteIndex);
                // The location id comes from the returned row, not the argument, because the note
                // may belong to a parent location in the hierarchy rather than the task's own
                // location.
                UUIDLocId = UUID.fromString(oLocationCursor.getString(iConfLocIdIndex));
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            if(oLocationCursor != null) oLocationCursor.close();
        }

        // Only the confidential-note lookup records mstrConfLocId; site operator and contact
        // lookups leave it untouched, so the access history written from the dialog always points
        // at the location whose confidential note was found.
        if(!getSiteOperatorInfo && !getContactInfo && !TextUtils.isEmpty(strLabelText) && UUIDLocId != null){
            mstrConfLocId = UUIDLocId;
        }

        return strLabelText;
    }

    /**
     * Returns ancestor internal paths ordered root-first, excluding the location itself; empty
     * when the id is null or the location does not load.
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception {
        ArrayList<String> lstInternalPaths = new ArrayList<String>();
        if(oLocationId == null) return lstInternalPaths;
        cLocation oCurrentLocation = cLocation.Load(oLocationId, oContext);
        if(oCurrentLocation == null) return lstInternalPaths;
        cLocation oParentLocation = null;
        // The walk stops at a null or empty parent or at a parent that fails to load; a parent
        // that fails to load ends the loop because oCurrentLocation becomes null.
        while(oCurrentLocation != null && oCurrentLocation.Parent != null && !oCurrentLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID)) {
            oParentLocation = cLocation.Load(oCurrentLocation.Parent, oContext);
            if(oParentLocation != null) {
                // Inserting at index 0 orders the list root-first; for a site under B under A the
                // result is [A.path, B.path].
                lstInternalPaths.add(0, oParentLocation.Internalpath);
            }
            oCurrentLocation = oParentLocation;
            oParentLocation = null;
        }
        return lstInternalPaths;
    }

    private void mShowTagIssueDialog() {
        cTagIssueDialogFragment popup = cTagIssueDialogFragment.newInstance();
        popup.show(getSupportFragmentManager(), "TagIssueDialog");
    }

    private void mShowProofOfPresenceDialog() {
        // Kept in a field so the activity can reach the dialog after it is shown.
        moPopAlert = cProofOfPresenceDialogFragment.newInstance(false);
        moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }
}
