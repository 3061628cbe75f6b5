/*
 * Pairs a long key with an operation date held as unparsed text.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

class cIdDatePair {
	// Member
	long PkId;
	String OperationDate;
	
	// Constructor
	cIdDatePair(long lngPkID, String strOperationDate) {
		super();
		this.PkId = lngPkID;
		this.OperationDate = strOperationDate;
	}
}
