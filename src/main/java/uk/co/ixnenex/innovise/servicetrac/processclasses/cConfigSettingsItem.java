/*
 * Holds a title and its value as display text, and toString joins them as "Title - Value". Each
 * constructor turns a boolean, int, string, Date or epoch-millisecond long into the Value string.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import java.text.SimpleDateFormat;
import java.util.Date;

public class cConfigSettingsItem
{
    public String Title;
    public String Value;

    public cConfigSettingsItem(String strTitle, boolean blnValue)
    {
        this.Title = strTitle;
        this.Value = String.valueOf(blnValue);
    }

    public cConfigSettingsItem(String strTitle, int intValue)
    {
        this.Title = strTitle;
        this.Value = String.valueOf(intValue);
    }

    public cConfigSettingsItem(String strTitle, String strValue)
    {
        this.Title = strTitle;
        this.Value = strValue;
    }

    public cConfigSettingsItem(String strTitle, Date dtValue)
    {
        this.Title = strTitle;

        // A null Date leaves Value null, so toString shows "Title - null".
        if (dtValue != null)
        {
            this.Value = SimpleDateFormat.getDateTimeInstance().format(dtValue);
        }
    }

    /**
     * The long is read as milliseconds since the epoch and formatted in the default locale's
     * date-time style.
     */
    public cConfigSettingsItem(String strTitle, long dtValue)
    {
        this.Title = strTitle;

        Date dtTemp = new Date(dtValue);
        this.Value = SimpleDateFormat.getDateTimeInstance().format(dtTemp);
    }

    @Override
    public String toString()
    {
        return this.Title + " - " + this.Value;
    }
}
