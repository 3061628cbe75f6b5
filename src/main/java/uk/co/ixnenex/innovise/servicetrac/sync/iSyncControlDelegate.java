package uk.co.ixnenex.innovise.servicetrac.sync;

// Lets the front end decide whether the sync process may download.
public interface iSyncControlDelegate
{
	/**
	 * Returns true when the sync may download.
	 */
	public boolean AllowSyncProcessDownload();
}
