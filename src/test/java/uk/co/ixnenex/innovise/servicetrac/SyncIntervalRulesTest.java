/*
 * Checks cSyncInterval on its own, with no app running. One test covers when an interval is due,
 * including intervals that are off, never run, recent, stale, or last run in the future. The other
 * builds a timeline report from fixed timestamps and checks it line by line. Each case builds a
 * fresh interval and sets its public Date fields directly.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * The rules the sync tests rest on: when a sync interval is due (the timer and a background sync
 * sync only then), and the timeline the sync statistics show.
 */
public class SyncIntervalRulesTest {

    @Test
    public void intervalIsDueAfterItsDuration() throws Exception {
        long lngNow = System.currentTimeMillis();
        // With a duration of 0 minutes, the interval is never due and has no due date.
        cSyncInterval oOff = new cSyncInterval(2, 0);
        assertFalse(oOff.HasIntervalElapsed());
        assertNull(oOff.DueDate());

        cSyncInterval oNeverRun = new cSyncInterval(1, 15);
        // A new interval starts at cServerTime.MinimumDate(), so it is due at once.
        assertEquals(cServerTime.MinimumDate(), oNeverRun.LastUpdate);
        assertTrue(oNeverRun.HasIntervalElapsed());

        cSyncInterval oRecent = new cSyncInterval(1, 15);
        oRecent.LastUpdate = new Date(lngNow - 10 * 60000);
        assertFalse(oRecent.HasIntervalElapsed());
        // For example, a run 10 minutes ago plus a 15 minute duration makes it due 5 minutes from
        // now, so it has not elapsed yet.
        assertEquals(lngNow + 5 * 60000, oRecent.DueDate().getTime());

        cSyncInterval oOld = new cSyncInterval(1, 15);
        oOld.LastUpdate = new Date(lngNow - 20 * 60000);
        assertTrue(oOld.HasIntervalElapsed());

        // a last run in the future (the clock put back) is due now, not yet elapsed
        cSyncInterval oFuture = new cSyncInterval(1, 15);
        oFuture.LastUpdate = new Date(lngNow + 60 * 60000);
        assertFalse(oFuture.HasIntervalElapsed());
        // A last run an hour ahead is not treated as elapsed, but the due date comes back to
        // within a minute of now.
        assertTrue(Math.abs(oFuture.DueDate().getTime() - lngNow) < 60000);
    }

    @Test
    public void timelineReportsEachPhaseFromTheStart() throws Exception {
        cSyncInterval oInterval = new cSyncInterval(1, 15);
        // A fixed start makes every phase a known offset. Each middle line shows milliseconds
        // since SyncStarted as seconds in a 10-wide, two-decimal field, so 1500 ms shows as 1.50.
        long lngStart = 1_800_000_000_000L;
        oInterval.SyncStarted = new Date(lngStart);
        oInterval.RequestSent = new Date(lngStart + 1500);
        oInterval.DownloadStarted = new Date(lngStart + 2000);
        oInterval.LastUpdate = new Date(lngStart + 4250);
        oInterval.DBUpdateStarted = new Date(lngStart + 5000);
        oInterval.DBUpdateDone = new Date(lngStart + 7010);
        String[] arrLines = oInterval.getTimelineReport().split("\r\n");
        // The lines are split on "\r\n". Only the first and last lines give absolute dates, and
        // LastUpdate is reported as "Sync Complete".
        assertEquals("Sync Started:\t" + oInterval.SyncStarted, arrLines[0]);
        assertEquals(String.format("Request Sent:\t%10.2f", 1.5f), arrLines[1]);
        assertEquals(String.format("Download Started:\t%10.2f", 2f), arrLines[2]);
        assertEquals(String.format("Sync Complete:\t%10.2f", 4.25f), arrLines[3]);
        assertEquals(String.format("DB Update Started:\t%10.2f", 5f), arrLines[4]);
        assertEquals(String.format("DB Update Complete:\t%10.2f", 7.01f), arrLines[5]);
        assertEquals("Sync Completed:\t" + oInterval.DBUpdateDone, arrLines[6]);
    }
}
