/*
 * Fragment for one tab of an audit schedule editor, either the audit tab or the warning tab,
 * chosen by the TAB_TYPE argument. It loads repeat patterns with a CursorLoader into a spinner and
 * keeps the chosen pattern and start date for the host to read back through
 * getSelectedRepeatpattern and getDate. The host pushes schedule data in through
 * NotifyDataSetUpdated, which picks the pattern and date either from the location schedule or from
 * the question set's default. Because the pattern list may arrive after that push, the wanted
 * pattern ID is remembered and applied again when the loader delivers its cursor.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cRepeatPatternSpinnerCursorAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cRepeatpattern;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class cAuditTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key holding AUDIT or WARNING; a missing key reads as 0, which is AUDIT.
     */
    public static final String TAB_TYPE = "tabtype";
    public static final int AUDIT = 0;
    public static final int WARNING = 1;
    private static final String kDEBUG_TAG = "AuditTabFragment";
    /**
     * Shared by all instances and used only to pick a loader ID for each created view.
     */
    private static final Random oRandomGenerator = new Random();
    private ImageView imgDate;
    private ImageView imgTime;
    private LinearLayout lytStartDateTime;
    /**
     * Backs the spinner; its cursor is swapped on load and cleared on loader reset.
     */
    SimpleCursorAdapter moRepeatPatternSetAdapter = null;
    private Date moDate;
    /**
     * Last pattern ID asked for, reapplied in onLoadFinished after the cursor changes.
     */
    private UUID moSelectedRepeatPatternID;
    private int mintTabType;
    private int mintCursorLoaderID;
    private Spinner spRepeatPattern;
    /**
     * Set by each NotifyDataSetUpdated call; when true the spinner is disabled and an empty
     * selection triggers a toast.
     */
    private boolean mblnUseDefaultSchedule;
    private TextView lblDate;
    private TextView lblTime;
    private cRepeatpattern moSelectedRepeatPattern;
    /**
     * Rebuilds the selected pattern from the spinner's current cursor row on every selection,
     * including selections made in code by setSelection.
     */
    AdapterView.OnItemSelectedListener RepeatPatternListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View oView, int i, long l) {
            try {
                Cursor moSelectedCursor = (Cursor) spRepeatPattern.getSelectedItem();
                if (moSelectedCursor != null && moSelectedCursor.getCount() > 0) {
                    moSelectedRepeatPattern = new cRepeatpattern(moSelectedCursor);
                } else {
                    // Reached when the selected row is missing or the cursor is empty; the toast
                    // appears only while the default schedule is in use.
                    if (mblnUseDefaultSchedule)
                        cApplicationData.ShowToast(getActivity(), R.string.frmeditauditschedule_nodefaultschedule);
                }
            } catch (Exception Ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "setOnItemSelectedListener", getActivity(), Ex);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public Date getDate() {
        return moDate;
    }

    public cRepeatpattern getSelectedRepeatpattern() {
        // An empty pattern name means no pattern, as with the blank first row the warning tab
        // adds, so callers get null.
        if (TextUtils.isEmpty(moSelectedRepeatPattern.Repeatpatternname)) {
            return null;
        }
        return moSelectedRepeatPattern;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.tab_editauditschedule_audit,
                    container, false);
            spRepeatPattern = view.findViewById(R.id.editaudittab_spRepeatPattern_audit);
            lblDate = view
                    .findViewById(R.id.editaudittab_lblstartdate_audit);
            lblTime = view
                    .findViewById(R.id.editaudittab_lblstarttime_audit);
            imgDate = view
                    .findViewById(R.id.editaudittab_imgDate_audit);
            imgTime = view
                    .findViewById(R.id.editaudittab_imgTime_audit);
            lytStartDateTime = view
                    .findViewById(R.id.editaudittab_lytStartDateTime);
            Bundle arguments = getArguments();
            mintTabType = arguments.getInt(TAB_TYPE);
            // The warning tab hides the start date and time layout entirely.
            if (mintTabType == WARNING) {
                lytStartDateTime.setVisibility(View.GONE);
            }
            mSetupCapitalTitle(view);
            String[] virtual = {"inno_repeatpatternname"};
            int[] voControlsVirtual = {android.R.id.text1};
            moRepeatPatternSetAdapter = new cRepeatPatternSpinnerCursorAdapter(
                    getActivity(),
                    R.layout.simple_spinner_item, null, virtual, voControlsVirtual,
                    0);
            moRepeatPatternSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spRepeatPattern.setAdapter(moRepeatPatternSetAdapter);
            spRepeatPattern.setOnItemSelectedListener(RepeatPatternListener);
            // A new loader ID is drawn each time the view is created; an existing loader with that
            // ID is restarted, otherwise a new one is started.
            mintCursorLoaderID = oRandomGenerator.nextInt();
            Loader<Cursor> oLoader = getActivity().getSupportLoaderManager().getLoader(mintCursorLoaderID);
            if (oLoader == null) {
                getActivity().getSupportLoaderManager().initLoader(mintCursorLoaderID, null, this);
            } else {
                getActivity().getSupportLoaderManager().restartLoader(mintCursorLoaderID, null, this);
            }
            return view;
        } catch (Exception Ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "setOnItemSelectedListener", getActivity(), Ex);
            return null;
        }
    }

    /**
     * Formats with the device's own date and time formats, then stores the date that getDate
     * returns.
     */
    public void UpdateDate(Date dateToUpdate) {
        String laDateText = DateFormat.getDateFormat(getActivity()).format(dateToUpdate);
        String laTimeText = DateFormat.getTimeFormat(getActivity()).format(dateToUpdate);
        lblDate.setText(laDateText);
        lblTime.setText(laTimeText);
        moDate = dateToUpdate;
    }

    /**
     * Any exception from the selection or date steps, including a malformed ID string in a cursor
     * row, is logged here rather than thrown.
     */
    public void NotifyDataSetUpdated(cAuditlocationscheduleItem oAuditLocationSchedule, cQuestionset oQuestionSet, boolean blnUseDefault) {
        try {
            switch (mintTabType) {
                case cAuditTabFragment.AUDIT:
                    mAuditTabType(oAuditLocationSchedule, oQuestionSet, blnUseDefault);
                    break;
                case cAuditTabFragment.WARNING:
                    mWarningTabType(oAuditLocationSchedule, oQuestionSet, blnUseDefault);
                    break;
            }
        } catch (Exception Ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "NotifyDataSetUpdated", getActivity(), Ex);
        }
    }

    /**
     * Remembers the ID, keeps the current spinner selection if it already has that ID, otherwise
     * scans the adapter rows for it. A null or empty ID, an empty adapter or no match falls back
     * to position 0, which on the warning tab is the blank row.
     */
    private void mSetSelectedRepeatPattern(UUID oRepeatPatternID) {
        moSelectedRepeatPatternID = oRepeatPatternID;
        boolean lblnNotSet = true;
        boolean lblnAlreadySet = false;
        if (oRepeatPatternID != null && !cApplicationData.IsEmptyUUID(oRepeatPatternID)) {
            //work out if there is one set already and if it is the one we want...
            if (spRepeatPattern.getSelectedItem() != null) {
                Cursor moSelectedCursor = (Cursor) spRepeatPattern.getSelectedItem();
                UUID loSelectedItemID = UUID.fromString(moSelectedCursor.getString(moSelectedCursor.getColumnIndex("inno_repeatpatternid")));
                if (!cApplicationData.IsEmptyUUID(loSelectedItemID) && oRepeatPatternID.equals(loSelectedItemID)) {
                    //it is set already
                    lblnAlreadySet = true;
                    lblnNotSet = false;
                }
            }
            if (!lblnAlreadySet) {
                if (moRepeatPatternSetAdapter.getCount() > 0) {
                    //try and find the correct item.
                    for (int f = 0; f < moRepeatPatternSetAdapter.getCount(); f++) {
                        //Get Cursor on position
                        Cursor oPositionCursor = (Cursor) moRepeatPatternSetAdapter.getItem(f);
                        //Get ID from position record
                        UUID loMySetUUID = UUID.fromString(oPositionCursor.getString(oPositionCursor.getColumnIndex("inno_repeatpatternid")));
                        if (!cApplicationData.IsEmptyUUID(loMySetUUID)) {
                            if (oRepeatPatternID.equals(loMySetUUID)) {
                                spRepeatPattern.setSelection(f);
                                lblnNotSet = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (lblnNotSet) {
            //make sure something is set anyway
            spRepeatPattern.setSelection(0);
        }
    }

    private void mWarningTabType(cAuditlocationscheduleItem oAuditLocationSchedule, cQuestionset oQuestionSet, boolean blnUseDefault) {
        mblnUseDefaultSchedule = blnUseDefault;
        //enable disable
        spRepeatPattern.setEnabled(!mblnUseDefaultSchedule);
        // The question set's default is used only when the default flag is set and a question set
        // is given; otherwise the location schedule's values apply, falling back to server time
        // when the schedule or its start date is missing.
        if (!mblnUseDefaultSchedule || oQuestionSet == null) {
            //check for valid audit schedule
            if (oAuditLocationSchedule != null && oAuditLocationSchedule.getLocalId() != null) {
                // Uses the warning fields of the schedule, not the audit ones used by the audit
                // tab.
                mSetSelectedRepeatPattern(oAuditLocationSchedule.Warningrepeatpatternid);
                if (oAuditLocationSchedule.Warningstartdate != null) {
                    UpdateDate(oAuditLocationSchedule.Warningstartdate);
                } else {
                    UpdateDate(cServerTime.Now(getActivity()));
                }
            } else {
                mSetSelectedRepeatPattern(null);
                UpdateDate(cServerTime.Now(getActivity()));
            }
        } else {
            mSetSelectedRepeatPattern(oQuestionSet.Warningrepeatpatternid);
            // Unlike the audit tab, the question set's warning start date is used as it is, with
            // no check on its year.
            UpdateDate(oQuestionSet.Warningstartdate);
        }
    }

    private void mAuditTabType(cAuditlocationscheduleItem oAuditLocationSchedule, cQuestionset oQuestionSet, boolean blnUseDefault) {
        mblnUseDefaultSchedule = blnUseDefault;
        //enable disable
        spRepeatPattern.setEnabled(!mblnUseDefaultSchedule);
        //is there a default schedule
        if (!mblnUseDefaultSchedule || oQuestionSet == null) {
            //check for valid audit schedule
            if (oAuditLocationSchedule != null && oAuditLocationSchedule.getLocalId() != null) {
                mSetSelectedRepeatPattern(oAuditLocationSchedule.Repeatpatternid);
                if (oAuditLocationSchedule.Startdate != null) {
                    UpdateDate(oAuditLocationSchedule.Startdate);
                } else {
                    UpdateDate(cServerTime.Now(getActivity()));
                }
            } else {
                mSetSelectedRepeatPattern(null);
                UpdateDate(cServerTime.Now(getActivity()));
            }
        } else {
            mSetSelectedRepeatPattern(oQuestionSet.Repeatpatternid);
            Calendar llFrom = Calendar.getInstance();
            llFrom.setTime(oQuestionSet.Startdate);
            int lintYear = llFrom.get(Calendar.YEAR);
            // A year of 1970 or earlier is treated as unset; a start date at epoch zero gives
            // 1970, or 1969 west of UTC, and both fall back to server time.
            if (lintYear <= 1970) {
                UpdateDate(cServerTime.Now(getActivity()));
            } else {
                UpdateDate(oQuestionSet.Startdate);
            }
        }
    }

    private void mSetupCapitalTitle(View oView) {
        TextView lblMessage = oView
                .findViewById(R.id.editaudittab_lblRepeatPatternTitle_audit);
        // Titles are upper-cased with the device's default locale.
        lblMessage.setText(getString(R.string.Repeat_Pattern_Title).toUpperCase(Locale.getDefault()));
        lblMessage = oView
                .findViewById(R.id.editaudittab_lblStartDateTimeTitle_audit);
        lblMessage.setText(getString(R.string.Repeat_Pattern_datetime).toUpperCase(Locale.getDefault()));
    }

    @Override
    public CursorLoader onCreateLoader(int intLoaderID, Bundle oBundle) {
        try {
            // Returns null for any other loader ID or when building the loader throws.
            if (intLoaderID == mintCursorLoaderID) {
                //which type
                if (mintTabType == cAuditTabFragment.WARNING) {
                    // The warning tab lists only the six interval styles, sorted by pattern name.
                    return new CursorLoader(
                            getActivity(),
                            cRepeatpattern.DataUri(getActivity()),
                            null,
                            "inno_repeatpatternstyle IN (?, ?, ?, ?, ?, ?)",
                            new String[]{cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_DAYS.getEnumIdAsString(),
                                    cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_HOURS.getEnumIdAsString(),
                                    cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_MINUTES.getEnumIdAsString(),
                                    cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_MONTHS.getEnumIdAsString(),
                                    cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_WEEKS.getEnumIdAsString(),
                                    cRepeatpattern.eRepeatpatternstyleEnumerator.INTERVAL_YEARS.getEnumIdAsString()
                            },
                            "inno_repeatpatternname"
                    );
                } else {
                    // The audit tab lists every style except NONE, sorted by pattern name.
                    return new CursorLoader(
                            getActivity(),
                            cRepeatpattern.DataUri(getActivity()),
                            null,
                            "inno_repeatpatternstyle NOT IN (?)",
                            new String[]{cRepeatpattern.eRepeatpatternstyleEnumerator.NONE.getEnumIdAsString()
                            },
                            "inno_repeatpatternname"
                    );
                }
            }
        } catch (Exception Ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onCreateLoader", getActivity(), Ex);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {
        try {
            if (oLoader.getId() == mintCursorLoaderID) {
                //special add.
                if (mintTabType == cAuditTabFragment.WARNING) {
                    // The warning list gets a blank first row with an empty name, so position 0
                    // can stand for no warning pattern.
                    MatrixCursor oMatrixCursor = new MatrixCursor(new String[]{"_id", "inno_repeatpatternname", "inno_repeatpatternid"});
                    oMatrixCursor.addRow(new String[]{"-1", "", "00000000-0000-0000-0000-000000000000"});
                    MergeCursor oMerge = new MergeCursor(new Cursor[]{oMatrixCursor, oCursor});
                    moRepeatPatternSetAdapter.swapCursor(oMerge);
                } else {
                    moRepeatPatternSetAdapter.swapCursor(oCursor);
                }
                // Reapplies the remembered ID now that rows exist, since NotifyDataSetUpdated may
                // have run before the load finished.
                mSetSelectedRepeatPattern(moSelectedRepeatPatternID);
            }
        } catch (Exception Ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onLoadFinished", getActivity(), Ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> oLoader) {
        try {
            if (oLoader.getId() == mintCursorLoaderID) {
                //release cursor
                moRepeatPatternSetAdapter.swapCursor(null);
            }
        } catch (Exception Ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onLoaderReset", getActivity(), Ex);
        }
    }

}
