/*
 * Lists the stages of a push operation, each with an integer ID and a text form, plus lookups by
 * either and a toString that combines both.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

public enum ePushOperationStatus 
{
	UNKNOWN(0, "Unknow"),  
	UPLOADING(1, "Uploading"),
	UNZIPING(2, "Unziping"),
	PROCESSING(3, "Processing"),
	DONE(4, "Done"),
    EXPIRED(5, "Expired");
	
    private final int mintEnumID;
    private final String mstrEnumID;

    ePushOperationStatus(int pintEnumID, String pstrEnumID) {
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
     * Scans values() in order and returns null, not UNKNOWN, when no constant has the ID, so
     * callers must handle null.
     */
    public static ePushOperationStatus getByEnumID(int pintEnumID)
    {
    	for (ePushOperationStatus udtValue : ePushOperationStatus.values()) 
    	{
            if (udtValue.getEnumID() == pintEnumID) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
    /**
     * Compares against the text forms exactly as declared, case-sensitively; a null argument
     * matches nothing and returns null.
     */
    public static ePushOperationStatus getByEnumID(String pstrEnumID)
    {
    	for (ePushOperationStatus udtValue : ePushOperationStatus.values()) 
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
		// Joins ID and text with a space, so PROCESSING prints as "3 Processing".
		return String.valueOf(this.getEnumID()) + " " + this.getStringEnumID();
	}
}
