/*
 * Caches one email row's text field and two buttons between getView calls.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.widget.Button;
import android.widget.EditText;

public class EmailListViewHolder 
{
	EditText		edTextEmailName;
	Button 			btnAccept;
	Button 			btnOK;
}
