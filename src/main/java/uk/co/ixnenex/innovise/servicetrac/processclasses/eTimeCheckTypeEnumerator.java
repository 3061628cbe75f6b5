/*
 * Names the four time check types, backward or forward and each online or offline, plus UNKNOWN,
 * as pairs of id and display name with lookups by either.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public enum eTimeCheckTypeEnumerator {
    UNKNOWN(-1, "Unknown")
    , BACK_ONLINE(0, "Back Online")
    , BACK_OFFLINE(1, "Back Offline")
    , FORWARD_ONLINE(2, "Forward Online")
    , FORWARD_OFFLINE(3, "Forward Offline");

    private final int mintEnumID;
    private final String mstrName;

    private eTimeCheckTypeEnumerator(int intEnumID, String strName) {
        this.mintEnumID = intEnumID;
        this.mstrName = strName;
    }

    public int getEnumID() {
        return mintEnumID;
    }

    public String getEnumIdAsString() {
        return String.valueOf(this.mintEnumID);
    }

    public String getName() {
        return this.mstrName;
    }

    /**
     * Linear search: 1 gives BACK_OFFLINE, and an id outside -1 to 3 gives null.
     */
    public static eTimeCheckTypeEnumerator getByEnumID(int intEnumID) {
        for (eTimeCheckTypeEnumerator oItem : values()) {
            if (oItem.getEnumID() == intEnumID)
                return oItem;
        }
        return null;
    }

    /**
     * This overload matches on the display name.
     */
    public static eTimeCheckTypeEnumerator getByEnumID(String strName) {
        // The comparison is an exact String.equals, so "Back Online" finds BACK_ONLINE while any
        // change in case or spacing returns null.
        for (eTimeCheckTypeEnumerator oItem : values()) {
            if (oItem.getName().equals(strName))
                return oItem;
        }
        return null;
    }
}
