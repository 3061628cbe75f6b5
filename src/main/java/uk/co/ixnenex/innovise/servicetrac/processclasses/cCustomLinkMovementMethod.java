package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;

/**
 * Makes the web addresses, e-mail addresses and phone numbers in an info text into links, and
 * opens them when tapped.
 */
public class cCustomLinkMovementMethod extends LinkMovementMethod {

    public cCustomLinkMovementMethod() {
    }

    public Spannable LinkifyInnovise(String strText) {
        Spannable oText = new SpannableString(strText);
        Linkify.addLinks(oText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return oText;
    }
}
