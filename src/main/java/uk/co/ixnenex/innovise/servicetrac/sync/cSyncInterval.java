/*
 * Holds one sync schedule entry, a period in minutes and the time of its last update, and decides
 * whether that entry is due. A new entry starts with the minimum server date, so it is due at
 * once. The other Date fields record the stages of a sync run, which getTimelineReport turns into
 * offsets from SyncStarted.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class cSyncInterval
{
	public int SyncIntervalId;
	public int Duration;
	public Date LastUpdate;

	public Date RequestSent;
	public Date SyncStarted;
	public Date DownloadStarted;
    public Date DBUpdateStarted;
    public Date DBUpdateDone;



	/**
	 * 
	 * @param intSyncIntervalId
	 * @param intDuration		Duration in minutes.
	 */
	public cSyncInterval(int intSyncIntervalId, int intDuration)
	{
		super();

		// Set due date to the minimum date.
		// That way, the next time the timer cycles,
		// this interval will be triggered.
		try {
			this.LastUpdate = cServerTime.MinimumDate();		
		}
		catch(ParseException oException)
		{
			// That probably will not occur.
			this.LastUpdate = new Date();
		}

		this.SyncIntervalId = intSyncIntervalId;
		this.Duration = intDuration;
	}

	public boolean HasIntervalElapsed()
	{
		// A duration of zero or less disables the interval, so it never elapses.
		if ( this.Duration < 1 )
			return false;

		Date oDueDate = this.DueDate();

		if ( oDueDate == null )
			return false;

		return ( new Date() ).after( oDueDate );
	}

	public Date DueDate()
	{
		if ( this.Duration < 1 )
			return null;

		Calendar oCal = Calendar.getInstance();
		// If LastUpdate is now or in the future, the calendar keeps the current time, so the due
		// date is the moment of the call. Example: LastUpdate 10:00 and Duration 15 give 10:15, so
		// at 10:20 HasIntervalElapsed returns true.
		if ( this.LastUpdate.before( new Date() ) )
		{
			oCal.setTime(this.LastUpdate);
			oCal.add(Calendar.MINUTE, this.Duration);
		}

		return oCal.getTime();
	}

    public String getTimelineReport()
    {
        String strResult = "";
        // Every Date field must be set. Offsets are seconds since SyncStarted in a field 10
        // characters wide, so 2500 ms prints as 2.50, right-aligned.
        strResult += String.format("Sync Started:\t%s\r\n", this.SyncStarted.toString());
        strResult += String.format("Request Sent:\t%10.2f\r\n", ((float)(this.RequestSent.getTime() - this.SyncStarted.getTime()) / 1000f));
        strResult += String.format("Download Started:\t%10.2f\r\n", ((float)(this.DownloadStarted.getTime() - this.SyncStarted.getTime()) / 1000f));
        strResult += String.format("Sync Complete:\t%10.2f\r\n", ((float)(this.LastUpdate.getTime() - this.SyncStarted.getTime()) / 1000f));
        strResult += String.format("DB Update Started:\t%10.2f\r\n", ((float)(this.DBUpdateStarted.getTime() - this.SyncStarted.getTime()) / 1000f));
        strResult += String.format("DB Update Complete:\t%10.2f\r\n", ((float)(this.DBUpdateDone.getTime() - this.SyncStarted.getTime()) / 1000f));
        strResult += String.format("Sync Completed:\t%s\r\n", this.DBUpdateDone.toString());
        return strResult;
    }
}
