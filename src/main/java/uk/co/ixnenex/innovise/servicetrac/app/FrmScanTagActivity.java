package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Launches the ZXing barcode scanner at once and passes its result back to the caller, then
 * closes.
 */
public class FrmScanTagActivity extends Activity {
	private static final String TAG= "ScanTagActivity";		
	
	// Result Variables	
	public static final String kSCANNER_CONTENTS= "contents";	// Barcode contents
	/**
	 * Result extra: true only when the scanner reports the format name "QR_CODE".
	 */
	public static final String kSCANNER_ISQRCODE= "isqrcode";	// Whether it is a QR Code	
	
		
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			// Load the layout
			setContentView(R.layout.activity_scantag);	
			
			// Start the QR Scan Activity (Launches the Scanner)
			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			// The scanner's reply comes back to onActivityResult.
			scanIntegrator.initiateScan();			
		} 
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
		}
		
	}
	
	
	
	
	/**
	 * Handles the result from the Barcode scanner
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		try
		{
			//retrieve result "init scan"
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			
			//if the parsed result is not null
			if (scanningResult!= null && scanningResult.getContents() != null && scanningResult.getFormatName() != null)
			{
				//capture contents
				Intent intResults = new Intent();
				intResults.putExtra(kSCANNER_CONTENTS,scanningResult.getContents());
				// Matching is exact and case sensitive on the format name.
				intResults.putExtra(kSCANNER_ISQRCODE, scanningResult.getFormatName().equals("QR_CODE"));
				setResult(RESULT_OK, intResults);
				finish();
			}
			else
			{
				//invalid scan data or scan canceled 
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult", this, ex);
		}
		
		

	}
	
	
	
	
	
	
	
	
	
}
