/*
 * Kinds of sync operation, each paired with a numeric id and a name, with lookups by either one.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

public enum eSyncOperationType
{
	/**
	 * Ids start at -1, so each constant's ordinal() is one higher than its getEnumID().
	 */
	UNKNOWN(                    -1, "Unknown"),
	INSERT(						0, "Insert"),
	UPDATE(						1, "Update"),
	DELETE(						2, "Delete"),
	INSERT_ATTACHEMENT(			3, "InsertAttachement"),
	UPDATE_ATTACHEMENT(			4, "UpdateAttachement"),
	DELETE_ATTACHEMENT(			5, "DeleteAttachement"),
	ENTIRE_LIST(				6, "EntireList");
	
	private final int mintEnumID;
	private final String mstrName;
	eSyncOperationType(int intEnumID, String strName)
	{
		this.mintEnumID = intEnumID;
		this.mstrName = strName;
	}
	
	public int getEnumID()
	{
		return this.mintEnumID;
	}

    public String getEnumIdAsString()
    {
        return String.valueOf(this.mintEnumID);
    }
	
	public String getName()
	{
		return this.mstrName;
	}

    /**
     * Unknown ids return null rather than UNKNOWN.
     */
    public static eSyncOperationType getByEnumID(int intEnumID)
    {
        for (eSyncOperationType objItem : eSyncOperationType.values())
        {
            if ( objItem.getEnumID() == intEnumID )
                return objItem;
        }
        
        return null;
    }
    
    /**
     * The name must match exactly, including the spelling "InsertAttachement"; otherwise null is
     * returned.
     */
    public static eSyncOperationType getByName(String strName)
    {
        for (eSyncOperationType objItem : eSyncOperationType.values())
        {
            if (objItem.getName().equals(strName))
                return objItem;
        }

        return null;
    }
    
    @Override
    public String toString()
    {
    	// Example: UPDATE prints as "1 Update".
    	return String.valueOf( this.getEnumID() ) + " " + this.getName();
    }
}
