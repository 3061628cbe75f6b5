package uk.co.ixnenex.innovise.servicetrac.database;

/**
 * This object relates to data stored in the database table 'inno_deviceprofile'.
 */
public class cDeviceprofile
{
	/**
	 * Only the table name is defined for this object.
	 */
	public static final String kNAME_OF_TABLE = "inno_deviceprofile";
}
