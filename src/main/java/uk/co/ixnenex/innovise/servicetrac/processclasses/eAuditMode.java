/*
 * Lists the audit modes as pairs of id and display name, with lookups by either.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public enum eAuditMode {
    UNKNOWN(-1, "Unknown")
    , NORMAL(0, "Normal")
    , TASKUPDATE_SA(1, "Task Update Service Activity")
    , TASKUPDATE_CASE(2, "Task Update Case")
    ;
    private final int mintEnumID;
    private final String mstrName;

    private eAuditMode(int intEnumID, String strName){
        this.mintEnumID = intEnumID;
        this.mstrName = strName;
    }

    public int getEnumID(){
        return mintEnumID;
    }
    public String getEnumIdAsString() {
        return String.valueOf(this.mintEnumID);
    }
    public String getName(){
        return this.mstrName;
    }
    /**
     * Returns the constant whose id matches, so 2 gives TASKUPDATE_CASE; an unmatched id gives
     * null, not UNKNOWN.
     */
    public static eAuditMode getByEnumID(int intEnumID) {
        for(eAuditMode oItem: values()) {
            if(oItem.getEnumID() == intEnumID)
                return oItem;
        }
        return null;
    }
    /**
     * Exact match on the display name, so "Normal" gives NORMAL but "normal" gives null.
     */
    public static eAuditMode getByEnumID(String strName) {
        for(eAuditMode oItem: values()) {
            if(oItem.getName().equals(strName))
                return oItem;
        }
        return null;
    }
}
