/*
 * Lists the execution states a sync can report, each with an integer ID and a camel-case text ID,
 * with lookups from either back to the constant and a toString that combines both.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

public enum eSyncExecutionStatus 
{
	READY(0, "Ready"),  
	POLLINGFORRESULTS(1, "PollingForResults"),
	UPLOADINGRESULTS(2, "UploadingResults"),
	DOWNLOADINGRESULTS(3, "DownloadingResults"),
	INWORK(4, "InWork"),
	DONE(5, "Done"),
	BUILDUPLOADRESULTS(6, "BuildUploadResults"),
	POLLINGFORUPLOADRESULTS(7, "PollingForUploadResults"),
    REQUESTDOWNLOADS(8, "RequestDownloads");
	
    private final int mintEnumID;
    private final String mstrEnumID;

    eSyncExecutionStatus(int pintEnumID, String pstrEnumID) {
        this.mintEnumID = pintEnumID;
        this.mstrEnumID = pstrEnumID; 
    }

    public int getEnumID() 
    { 
    	return mintEnumID; 
    }

    public String getStringEnumID() 
    { 
    	return mstrEnumID; 
    }

    /**
     * IDs run 0 to 8 in declaration order; any other value, such as -1 or 9, returns null.
     */
    public static eSyncExecutionStatus getByEnumID(int pintEnumID)
    {
    	for (eSyncExecutionStatus udtValue : eSyncExecutionStatus.values()) 
    	{
            if (udtValue.getEnumID() == pintEnumID) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
    /**
     * Text must match the declared camel-case form exactly, so "PollingForResults" gives
     * POLLINGFORRESULTS; null or other casing returns null.
     */
    public static eSyncExecutionStatus getByEnumID(String pstrEnumID)
    {
    	for (eSyncExecutionStatus udtValue : eSyncExecutionStatus.values()) 
    	{
            if (udtValue.getStringEnumID().equals(pstrEnumID)) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
	@Override
	public String toString()
	{
		// Gives the ID, then the text, so POLLINGFORUPLOADRESULTS prints as "7
		// PollingForUploadResults".
		return String.valueOf(this.getEnumID()) + " " + this.getStringEnumID();
	}
}
