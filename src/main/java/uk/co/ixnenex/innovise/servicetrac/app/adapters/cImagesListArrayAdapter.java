package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionResultImage;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.sdk.image.cImage;

/**
 * ArrayAdapter listing the images of a question result
 *
 */
public class cImagesListArrayAdapter extends ArrayAdapter<cQuestionResultImage> {

// Class Variables
	private static final String kDEBUG_TAG = "cImagesArrAdapter";

// Member variables
	private ArrayList<cQuestionResultImage> marrAudits;
	/**
	 * Stored so mNotifyListener can tell the host the answers changed; may be null.
	 */
	private iQuestionSetAnswerListener moQuestionSetAnswerListener;
	/**
	 * Switches row labels from "Image N" to "Signature N".
	 */
	private boolean isSignatureQuestion;



	/*cImagesListArrayAdapter constructor
	- Constructs new adapter using given arrAudits as source data
	 */
	public cImagesListArrayAdapter(Activity oContext, ArrayList<cQuestionResultImage> arrAudits, iQuestionSetAnswerListener oListener, boolean signature) {
		super(oContext, R.layout.list_qsrlist, arrAudits);

		//Save source data
		this.marrAudits = arrAudits;

		//Save the listener reference
		this.moQuestionSetAnswerListener = oListener;
		isSignatureQuestion = signature;

	}//end cImagesListArrayAdapter

	/**
	 * A null source list shows as empty.
	 */
	public int getCount() {

		int intCount = 0;

		try {

			if (this.marrAudits != null) {

			//Return number of images
				intCount = this.marrAudits.size();

			}
			else {

			//No images, return default
				intCount = 0;

			}

		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", getContext(), e);

		}

		return intCount;

	}//end getCount

	public cQuestionResultImage getItem(int intIndex)
	{
		if ((this.marrAudits != null) && (intIndex >= 0) && (this.marrAudits.size() > intIndex))
		{
			//return image at index
			return this.marrAudits.get(intIndex);
		}

		// Out of range or null list falls back to the base adapter, which holds the same list
		// passed to the constructor.
		return super.getItem(intIndex);

	}//end getItem


	public View getView(int intPosition, View oConvertView, ViewGroup oParent) {

		View oRowView = oConvertView;

		try {

			if (oRowView == null) {

				// Layout inflater used to create new views from layout xml
				LayoutInflater oInflater = ((Activity)this.getContext()).getLayoutInflater();

				oRowView = oInflater.inflate(R.layout.list_imglist, null);

				// a view holder object allows for more efficient access to views
				ViewHolder oViewHolder = new ViewHolder();

				// decrease number of call to findViewById() improving performance
				oViewHolder.lblImageName = (TextView)oRowView.findViewById(R.id.list_imglist_txt);

				oViewHolder.imgQrImage = (ImageView)oRowView.findViewById(R.id.qrImage);

				oRowView.setTag(oViewHolder);
			}

			ViewHolder oViewHolder = (ViewHolder)oRowView.getTag();

			// Uses marrAudits directly, not getItem, so an out-of-range position throws and is
			// logged.
			cQuestionResultImage oImage = marrAudits.get(intPosition);
			File file = new File(oImage.ImagePath);
			// A missing file leaves a recycled row showing its previous label and image.
			if (!file.exists())
			{
				return oRowView;
			}
			else
			{

				// Labels are 1-based: position 0 shows "Image 1".
				String name = "Image " + (intPosition+1);
				if (isSignatureQuestion)
				{
					name = "Signature " + (intPosition+1);
				}

				//Set the value of the title
				oViewHolder.lblImageName.setText(name);

				Bitmap bitmap = cImage.DecodeFileForDisplay(file, getContext(), 1, true);
				oViewHolder.imgQrImage.setImageBitmap(bitmap);
			}



		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(), e);

		}

		return oRowView;

	}//end getView

	/**
	 * Empty or null path is ignored; the delete result is not checked.
	 */
	private void mDeleteSavedPhoto(String mstrPhotoPath) {
		//get the image file from its location and delete the image to save space on the phone
		if (!TextUtils.isEmpty(mstrPhotoPath) ) {
			File f;


			f = new File(mstrPhotoPath);
			if ((f != null) && (f.exists()))
				f.delete();


		}

	}//end mDeleteSavedPhoto

	/**
	 * Only notifies when a listener was supplied.
	 */
	protected void mNotifyListener() {

	//Check first
		if (this.moQuestionSetAnswerListener != null) {

			//Got Listener, so notify now
			this.moQuestionSetAnswerListener.QuestionSetAnswerUpdated();

		}//end if

	}//end mNotifyListener;



	/* Holds references to the child views of a row
	*/
	private static class ViewHolder {

		public TextView lblImageName;
		public ImageView imgQrImage;

	}//end ViewHolder


}//end cImagesListArrayAdapter
