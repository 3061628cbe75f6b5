/*
 * Dialog fragment that shows a date picker seeded from SelectedDate, or from the current date when
 * that is null. When the user picks a date, it replaces only the year, month and day, keeping the
 * time of day of the previous SelectedDate. It then passes the result to the hosting activity,
 * which must implement iDatePickedListener.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class cDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Set by the caller before showing the dialog to choose the starting date; it is updated on
     * each pick.
     */
    public Date SelectedDate = null;
    private iDatePickedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected date, or else the current date, as the default date in the picker
        final Calendar moCalendar = Calendar.getInstance();
        if (SelectedDate != null) {
            moCalendar.setTime(SelectedDate);
        }
        int year = moCalendar.get(Calendar.YEAR);
        int month = moCalendar.get(Calendar.MONTH);
        int day = moCalendar.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message if the activity cannot receive the picked
            // date.
            mListener = (iDatePickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + iDatePickedListener.class.getName());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        final Calendar moCalendar = Calendar.getInstance();
        // Starting from SelectedDate keeps its hours, minutes and seconds; with no SelectedDate,
        // the current time of day is kept instead.
        if (SelectedDate != null) {
            moCalendar.setTime(SelectedDate);
        }
        moCalendar.set(Calendar.YEAR, year);
        // The month is zero-based, as the picker passes it, so 0 is January.
        moCalendar.set(Calendar.MONTH, month);
        moCalendar.set(Calendar.DAY_OF_MONTH, day);
        SelectedDate =  moCalendar.getTime();
        mListener.onDateSet(SelectedDate);
    }

    /**
     * Callback the hosting activity implements to receive the combined date and time.
     */
    public interface iDatePickedListener {
        public void onDateSet(Date SelectedDate);
    }
}
