/*
 * Lists the stages of a sync execution, each with a numeric id and a name, with lookups from
 * either one back to the constant.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

public enum eExecutionStatus
{
    /**
     * Ids run from -1 to 8 and differ from ordinal(): READY has ordinal 1 but id 0, so converting
     * an id back needs getByEnumID rather than values()[n].
     */
    UNKNOWN(                        -1, "Unknown"),
    READY(                          0, "Ready"),
    POLLINGFORRESULTS(              1, "PollingForResults"),
    UPLOADINGRESULTS(               2, "UploadingResults"),
    DOWNLOADINGRESULTS(             3, "DownloadingResults"),
    INWORK(                         4, "InWork"),
    DONE(                           5, "Done"),
    BUILDUPLOADRESULTS(             6, "BuildUploadResults"),
    POLLINGFORUPLOADRESULTS(        7, "PollingForUploadResults"),
    REQUESTDOWNLOADS(               8, "RequestDownloads");

    private final int mintEnumID;
    private final String mstrEnumID;
    eExecutionStatus(int intEnumID, String strEnumID)
    {
        this.mintEnumID = intEnumID;
        this.mstrEnumID = strEnumID;
    }
    public int getEnumID()
    {
        return this.mintEnumID;
    }

    public String getEnumIdAsString()
    {
        return String.valueOf(this.mintEnumID);
    }

    public String getStringEnumID()
    {
        return this.mstrEnumID;
    }

    /**
     * Linear search; an unknown id returns null, not UNKNOWN.
     */
    public static eExecutionStatus getByEnumID(int intEnumID)
    {
        for (eExecutionStatus objItem : eExecutionStatus.values())
        {
            if ( objItem.getEnumID() == intEnumID )
                return objItem;
        }

        return null;
    }

    public static eExecutionStatus getByEnumID(String strEnumID)
    {
        for (eExecutionStatus objItem : eExecutionStatus.values())
        {
            // Needs an exact, case-sensitive match, so "Done" finds DONE but "done" or null
            // returns null.
            if (objItem.getStringEnumID().equals(strEnumID))
                return objItem;
        }

        return null;
    }

    @Override
    public String toString()
    {
        // Example: DONE prints as "5 Done".
        return String.valueOf( this.getEnumID() ) + " " + this.getStringEnumID();
    }
    
}
