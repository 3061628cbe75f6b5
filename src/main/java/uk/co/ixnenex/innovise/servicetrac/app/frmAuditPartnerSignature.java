/*
 * Collects a drawn signature and a typed name for one audit partner of the open audit session,
 * taken from the shared application data. On create it picks the partner at the session's current
 * partner index and pre-fills the name from private preferences keyed by partner id. Done checks
 * both inputs, writes the drawing as a JPEG in the attachments folder, saves an attachment row
 * linked to the session, updates the partner object in the session's list, stores the typed name,
 * and finishes with RESULT_OK. The caller must set the current partner index before starting this
 * screen.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.views.DrawView;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditpartnerItem;

/**
 * Takes the signature and name of the current audit partner (the session's partner list at its
 * current partner index). Done saves the signature as a SIGNATURE attachment of the audit session,
 * marks the partner signed and returns RESULT_OK; back returns RESULT_CANCELED.
 * The names typed for each partner are remembered until no session is open (resetAPNames).
 */
public class frmAuditPartnerSignature extends aFrmNfcActivity {
    /**
     * Tag passed to the analytics exception log of every handler here.
     */
    private static final String TAG = "frmAPSignature";
    /**
     * Name of the private preferences file that maps a partner id string to the name last typed
     * for that partner.
     */
    private static final String kPREFS_NAME = "frmAuditPartnerSignature";

    private EditText txtName;
    private DrawView mDrawView;
    /**
     * The element of the session's partner list, not a copy, so the signed flag and entered name
     * set in mSaveSignature are seen by whoever holds the session.
     */
    private cAuditpartnerItem moAuditPartner;

    /**
     * Forgets the partner names typed in earlier sessions.
     */
    public static void resetAPNames(Context oContext) {
        SharedPreferences.Editor oEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the stored names are gone by the time this returns.
        oEditor.clear();
        oEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure such as no open session or an index outside the partner list is only logged,
        // and the screen stays open with whatever was set up before it.
        try {
            setContentView(R.layout.activity_auditpartnersignature);

            txtName = (EditText) findViewById(R.id.auditpartnersignature_txtName);
            mDrawView = (DrawView) findViewById(R.id.auditpartnersignature_drawview);

            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            // List.get throws when the current index is outside the list; the catch below logs it.
            moAuditPartner = oAuditSession.getAuditPartnerList().get(oAuditSession.getCurrentPartnerIndex());

            // The name typed last time for this partner, otherwise the partner's own name.
            String strName = getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).getString(moAuditPartner.getAuditpartnerid().toString(), moAuditPartner.Name);
            txtName.setText(strName);

            mSetupActionBar();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.frm_done, menu);
            // The high priority help desk item shows only when the inherited ShowHPicon flag is
            // set.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return true;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Applied again on every prepare so the item follows the flag after the menu was first
            // built.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The Up arrow behaves like back and returns RESULT_CANCELED.
            if (id == android.R.id.home) {
                onBackPressed();
                return true;
            } else if (id == R.id.action_done) {
                mSaveSignature();
                return true;
            } else if (id == R.id.action_hptask) {
                // There is no return here, so this item also falls through to the super call
                // below.
                gotoHelpdeskHighPriority();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, e);
        }
        // Also reached after a caught exception, including one thrown while saving the signature.
        return super.onOptionsItemSelected(item);
    }

    private void mSetupActionBar() {
        ActionBar oActionBar = getSupportActionBar();
        oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);
        oActionBar.setTitle(R.string.frmauditpartnersignature_title);
        // The subtitle is the partner's record name, not the name typed or remembered in the
        // field.
        oActionBar.setSubtitle(moAuditPartner.Name);
    }

    /**
     * Needs a name and a signature; otherwise the screen stays open with a toast.
     */
    private void mSaveSignature() throws Exception {
        String strName = txtName.getText().toString().trim();

        // The name was trimmed first, so a name of spaces only counts as empty.
        if (TextUtils.isEmpty(strName)) {
            cApplicationData.ShowToast(this, R.string.frmauditpartnersignature_error_name);
            return;
        }
        if (mDrawView.isDrawViewEmpty()) {
            cApplicationData.ShowToast(this, R.string.frmauditpartnersignature_error_signature);
            return;
        }

        cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
        cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

        // The file lives in the attachments folder as "<session id>_<attachment id>.jpg", like the
        // failure photos, so the upload picks it up with the attachment row.
        cAttachment oSignature = new cAttachment();
        // The new attachment already has a local id before it is saved, so the file and the row
        // share that id.
        File oSignatureFile = oAppData.GetPhotoAttachementFile(oAuditSession.getAuditsessionid(), oSignature.getLocalId().toString());
        // Creates the attachments folder if it is missing; otherwise opening the output stream
        // would fail.
        oAppData.getAttachmentsFolder().mkdirs();

        // For a BITMAP capture the first element of the returned array is cast to the Bitmap.
        Bitmap oBitmap = (Bitmap) mDrawView.createCapture(DrawingCapture.BITMAP)[0];
        FileOutputStream oOutputStream = new FileOutputStream(oSignatureFile);
        try {
            // JPEG quality 90. The finally closes the stream even when compress throws, and the
            // exception then reaches onOptionsItemSelected, where it is logged and the screen
            // stays open.
            oBitmap.compress(Bitmap.CompressFormat.JPEG, 90, oOutputStream);
        } finally {
            oOutputStream.close();
        }

        oSignature.FileName = oSignatureFile.getName();
        oSignature.ServerFileName = oSignatureFile.getName();
        oSignature.Type = cAttachment.eTypeEnumerator.SIGNATURE;
        oSignature.MimeType = "image/jpg";
        // The row carries no text body; the signature is the image file.
        oSignature.DocBody = "";
        oSignature.Subject = strName;
        oSignature.RelatedEntityID = oAuditSession.getAuditsessionid();
        oSignature.RelatedEntityLogicalName = "inno_auditsession";
        oSignature.Save(getApplicationContext());

        // The partner changes only after the file and the row were written, so an exception above
        // leaves the partner unsigned.
        moAuditPartner.setEnteredName(strName);
        moAuditPartner.HasSignature = true;

        SharedPreferences.Editor oEditor = getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();
        // Stored under the partner id so that onCreate can offer this name the next time the
        // partner signs.
        oEditor.putString(moAuditPartner.getAuditpartnerid().toString(), strName);
        oEditor.commit();

        // Only reached when every step above succeeded.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
