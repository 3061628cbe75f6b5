/*
 * Shows how long one recorded sync took in each of its stages. The sync number comes from the
 * launching intent and picks an entry from the saved sync intervals; its timeline report fills the
 * details text. Three buttons share the row width in proportion to each stage's duration, and each
 * legend gets that duration in seconds. Tapping the details copies them to the clipboard.
 */
package uk.co.ixnenex.innovise.servicetrac;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;

public class FrmSyncStatsActivity extends AppCompatActivity {

    /**
     * Intent extra holding a 1-based sync number; a missing extra reads as 0, which leaves every
     * bar and legend unset.
     */
    public static final String kCALLER_ACTIVITY_SYNCID = "SYNC_ID";

    private Button btnRequest;
    private Button btnDownload;
    private Button btnUpdate;

    private TextView txtRequestLegend;
    private TextView txtDownloadLegend;
    private TextView txtUpdateLegend;
    private TextView txtDetails;

    /**
     * Interval whose timings are displayed; it stays null when the sync number is out of range.
     */
    private cSyncInterval selectedInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_stats);

        btnRequest = (Button) findViewById(R.id.btn_sync_stats_request);
        btnDownload = (Button) findViewById(R.id.btn_sync_stats_download);
        btnUpdate = (Button) findViewById(R.id.btn_sync_stats_update);

        txtRequestLegend = (TextView) findViewById(R.id.syncstats_request_text);
        txtDownloadLegend = (TextView) findViewById(R.id.syncstats_download_text);
        txtUpdateLegend = (TextView) findViewById(R.id.syncstats_update_text);

        txtDetails = (TextView) findViewById(R.id.syncstats_text);

        Intent activityResultIntent = getIntent();
        int intCallerActivitySyncId = activityResultIntent.getIntExtra(kCALLER_ACTIVITY_SYNCID, 0);

        this.setTitle("Sync " + intCallerActivitySyncId + " Statistics");

        // The number is 1-based, so sync 3 needs at least three stored intervals and reads index
        // 2.
        if (intCallerActivitySyncId > 0) {
            cSyncInterval[] syncIntervals = cSyncAgentSettings.getSyncIntervals(getApplicationContext());
            if (syncIntervals.length >= intCallerActivitySyncId) {
                selectedInterval = syncIntervals[intCallerActivitySyncId - 1];

                txtDetails.setText(selectedInterval.getTimelineReport());

                // Each span is clamped at zero, so timestamps recorded out of order never produce
                // a negative bar weight.
                long dlRequestTime = Math.max(0, selectedInterval.DownloadStarted.getTime() - selectedInterval.SyncStarted.getTime());
                // The span from download start to update start is drawn on the download button,
                // and the update span is drawn on the update button.
                long dbUpdateTime = Math.max(0, selectedInterval.DBUpdateStarted.getTime() - selectedInterval.DownloadStarted.getTime());
                long dbWriteTime = Math.max(0, selectedInterval.DBUpdateDone.getTime() - selectedInterval.DBUpdateStarted.getTime());

                float fltDLRequestTime = dlRequestTime;
                float fltDBUpdateTime = dbUpdateTime;
                float fltDBWriteTime = dbWriteTime;
                float fltTotalTime = fltDLRequestTime + fltDBUpdateTime + fltDBWriteTime;

                // Width 0 plus a weight lets the LinearLayout split the row by weight; for spans
                // of 500, 1500 and 2000 ms the weights are 12.5, 37.5 and 50.
                btnRequest.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (fltDLRequestTime / fltTotalTime) * 100));
                btnDownload.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (fltDBUpdateTime / fltTotalTime) * 100));
                btnUpdate.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (fltDBWriteTime / fltTotalTime) * 100));

                // Spans are in milliseconds, so 500 ms is appended as "0.50 sec".
                txtRequestLegend.append(String.format("%.2f sec", fltDLRequestTime / 1000));
                txtDownloadLegend.append(String.format("%.2f sec", fltDBUpdateTime / 1000));
                txtUpdateLegend.append(String.format("%.2f sec", fltDBWriteTime / 1000));
            }
        }

        txtDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) FrmSyncStatsActivity.this.getSystemService(CLIPBOARD_SERVICE);
                // The clip label is the app name followed by the screen title, for example "… Sync
                // 3 Statistics".
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name) + " " + getTitle(), txtDetails.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(FrmSyncStatsActivity.this, getResources().getString(R.string.sync_stats_copied), Toast.LENGTH_LONG).show();
            }
        });
    }
}
