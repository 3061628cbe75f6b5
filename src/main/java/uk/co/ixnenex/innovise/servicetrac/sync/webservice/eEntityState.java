/*
 * Lists the change states of a synced entity, each carrying a numeric ID and a display name, with
 * lookups from either back to the constant.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

public enum eEntityState
{
	UNKNOWN(-1, "Unknown"),  
	UNCHANGED(0, "Unchanged"),  
	CREATED(1, "Created"),
	CHANGED(2, "Changed");
	
    private final int mintEnumID;
    private final String mstrName;

    eEntityState(int pintEnumID, String pstrName) {
        this.mintEnumID = pintEnumID;
        this.mstrName = pstrName; 
    }

    public int getEnumID() 
    { 
    	return mintEnumID; 
    }
    
    public String getEnumIdAsString() 
    { 
    	return String.valueOf(mintEnumID); 
    }
    
    public String getName()
    {
    	return mstrName;
    }

    /**
     * IDs are not declaration positions: UNKNOWN is -1 and UNCHANGED is 0, so getByEnumID(0) scans
     * and returns UNCHANGED; an ID with no match returns null.
     */
    public static eEntityState getByEnumID(int pintEnumID)
    {
    	for (eEntityState udtValue : eEntityState.values()) 
    	{
            if (udtValue.getEnumID() == pintEnumID) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
    
    /**
     * Despite its name, matches on the display name, case-sensitively, so "Changed" gives CHANGED
     * while "CHANGED" or null gives null.
     */
    public static eEntityState getByEnumID(String pstrName)
    {
    	for (eEntityState udtValue : eEntityState.values()) 
    	{
            if (udtValue.getName().equals(pstrName)) 
            {
                return udtValue;
            }
    	}
    	return null;
    }
}
