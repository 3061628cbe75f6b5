/*
 * Lists the login modes, each pairing a numeric id with a display name, with lookups from either
 * one back to the constant.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public enum eAppLoginModeEnumerator {
    UNKNOWN(-1, "Unknown")
    , LEGACY_BEHAVIOR(0, "Legacy Behaviour")
    , TEAM_LV(1, "Select Team LV")
    , TEAM_TV(2, "Select Team TV")
    , TEAM_TIMES_LV(3, "Select Team & Times LV")
    , TEAM_TIMES_TV(4, "Select Team & Times TV")
    , TEAM_LV_ONLY(5, "Select Team LV Only")
    , TEAM_TIMES_LV_ONLY(6, "Select Team & Times LV ONLY");
    private final int mintEnumID;
    private final String mstrName;

    private eAppLoginModeEnumerator(int intEnumID, String strName){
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
     * Linear search over values(); an id with no constant, such as 7, gives null rather than
     * UNKNOWN.
     */
    public static eAppLoginModeEnumerator getByEnumID(int intEnumID) {
        for(eAppLoginModeEnumerator oItem: values()) {
            if(oItem.getEnumID() == intEnumID)
                return oItem;
        }
        return null;
    }
    /**
     * Matches the display name exactly and case-sensitively, so "Select Team LV" gives TEAM_LV and
     * any other text gives null.
     */
    public static eAppLoginModeEnumerator getByEnumID(String strName) {
        for(eAppLoginModeEnumerator oItem: values()) {
            if(oItem.getName().equals(strName))
                return oItem;
        }
        return null;
    }
}
