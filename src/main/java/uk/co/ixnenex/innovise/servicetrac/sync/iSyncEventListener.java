/*
 * Callbacks for the start and end of a sync and of applying its updates.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

public interface iSyncEventListener
{
    void onSyncStart();
    void onSyncComplete(cSyncUpdateResult oResult);

    void onApplyUpdatesStart(boolean blnFullDB);
    void onApplyUpdatesComplete(cSyncUpdateResult oResult);
}
