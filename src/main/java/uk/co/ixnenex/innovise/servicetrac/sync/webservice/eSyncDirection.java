/*
 * Names which way a sync runs (both, upload or download), with integer and text IDs and lookups
 * back to the constant.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

public enum eSyncDirection
{
	BOTH(0, "Both"),  
	UPLOAD(1, "Upload"),
	DOWNLOAD(2, "Download");
	
    private final int mintEnumID;
    private final String mstrEnumID;

    eSyncDirection(int pintEnumID, String pstrEnumID) {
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
     * Returns null for any ID outside 0 to 2; for example, getByEnumID(3) yields null.
     */
    public static eSyncDirection getByEnumID(int pintEnumID)
    {
    	for (eSyncDirection udtValue : eSyncDirection.values()) 
    	{
            if (udtValue.getEnumID() == pintEnumID) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
    /**
     * Matches the capitalised text exactly, so "Upload" gives UPLOAD but "upload" gives null;
     * toString is not overridden and still prints the constant name.
     */
    public static eSyncDirection getByEnumID(String pstrEnumID)
    {
    	for (eSyncDirection udtValue : eSyncDirection.values()) 
    	{
            if (udtValue.getStringEnumID().equals(pstrEnumID)) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
}
