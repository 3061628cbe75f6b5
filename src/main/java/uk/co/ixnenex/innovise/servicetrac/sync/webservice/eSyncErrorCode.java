/*
 * Maps the error codes a sync call can report to constants, keyed both by integer code and by a
 * text ID equal to the constant's own name.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

public enum eSyncErrorCode 
{
	NO_ERROR(0, "NO_ERROR"), 
	INVALID_DEVICE_ID(1, "INVALID_DEVICE_ID"),
	UNEXPECTED_ERROR(2, "UNEXPECTED_ERROR"),
	TOKEN_EXPIRED(3, "TOKEN_EXPIRED"),
	SERVER_BUSY(4, "SERVER_BUSY"),
	SYNCAGENT_BUSY(5, "SYNCAGENT_BUSY");
	
    private final int mintEnumID;
    private final String mstrEnumID;

    eSyncErrorCode(int pintEnumID, String pstrEnumID) 
    {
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
     * A code outside 0 to 5 returns null rather than UNEXPECTED_ERROR, so an unlisted code arrives
     * as null.
     */
    public static eSyncErrorCode getByEnumID(int pintEnumID)
    {
    	for (eSyncErrorCode udtValue : eSyncErrorCode.values()) 
    	{
            if (udtValue.getEnumID() == pintEnumID) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
    /**
     * Because each text ID repeats the constant name, getByEnumID("TOKEN_EXPIRED") gives the same
     * result as valueOf, except that unknown or null text returns null instead of throwing.
     */
    public static eSyncErrorCode getByEnumID(String pstrEnumID)
    {
    	for (eSyncErrorCode udtValue : eSyncErrorCode.values()) 
    	{
            if (udtValue.getStringEnumID().equals(pstrEnumID)) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
}
