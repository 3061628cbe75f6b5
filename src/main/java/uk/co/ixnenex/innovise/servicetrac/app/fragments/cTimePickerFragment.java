package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class cTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface iTimePickedListener {
        void onTimeSet(Date selectedDate);
    }

    /**
     * Set by the caller before showing to preset the picker; after a pick it holds the chosen date
     * and time.
     */
    public Date SelectedDate = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // The date part of SelectedDate is kept; only hour and minute come from the picker, e.g.
        // 14:30 on a preset day keeps that day.
        if (SelectedDate != null)
            c.setTime(SelectedDate);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Get the calendar
        Calendar c = Calendar.getInstance();
        // Starting from SelectedDate keeps its date, seconds and milliseconds; without it today's
        // date and the current seconds are used.
        if (SelectedDate != null)
            c.setTime(SelectedDate);
        // Set the hour and minute chosen
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // Set the results
        SelectedDate = c.getTime();
        // Return the chosen time to our activity
        if (getActivity() instanceof iTimePickedListener){
            ((iTimePickedListener) getActivity()).onTimeSet(SelectedDate);
        }
    }
}
