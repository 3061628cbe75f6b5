/*
 * Collects the outcome of a sync run. It holds its own change counts from cDatabaseChangeSummary,
 * separate counts for cases and service activities and for their high-priority variants, pending
 * totals and flags that describe the run. The add overloads merge another result into this one,
 * and hasHighPriority reports whether any high-priority record was inserted or updated.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseChangeSummary;

public class cSyncUpdateResult extends cDatabaseChangeSummary
{
	public boolean Success;
	public boolean FullDB;

    public boolean IsManual;
    public boolean IsUploadOnly;
    public boolean IsForceFullSync;
	
	public cDatabaseChangeSummary Cases;
	public cDatabaseChangeSummary ServiceActivities;
	
	public cDatabaseChangeSummary HPCases;
	public cDatabaseChangeSummary HPServiceActivities;
	
	public int Pending;
	public int HPPending;
	
	public boolean DidUpload;
	public boolean DidDownload;
	
	public boolean HasSampleAudits;
	
	public boolean OpenTaskUpdated;
	public boolean OpenTaskDeleted;
	public boolean OpenTaskReassigned;
	
	public cSyncUpdateResult()
	{
		super();
		
		this.Cases = new cDatabaseChangeSummary();
		this.ServiceActivities = new cDatabaseChangeSummary();
		
		this.Success = false;
		this.FullDB = false;

        this.IsManual = false;
        this.IsUploadOnly = false;
        this.IsForceFullSync = false;
		
		this.HPCases = new cDatabaseChangeSummary();
		this.HPServiceActivities = new cDatabaseChangeSummary();
		
		this.Pending = 0;
		this.HPPending = 0;
		this.DidUpload = false;
		this.DidDownload = false;

		this.HasSampleAudits = false;

		this.OpenTaskUpdated = false;
		this.OpenTaskDeleted = false;
		this.OpenTaskReassigned = false;
	}
	
	/**
	 * Counts and child summaries are summed, but the sample audit and open task flags take the
	 * other result's values, so after several merges they hold those of the last one. Success,
	 * FullDB and the remaining flags stay unchanged.
	 */
	public void add(cSyncUpdateResult oValue)
	{
		// Add at the object level.
		super.add(oValue);
		
		// Add any child objects.
		this.Cases.add( oValue.Cases );
		this.ServiceActivities.add( oValue.ServiceActivities );
		
		this.HPCases.add( oValue.HPCases );
		this.HPServiceActivities.add( oValue.HPServiceActivities );
		
		this.HPPending += oValue.HPPending;
		this.Pending += oValue.Pending;
		
		this.HasSampleAudits = oValue.HasSampleAudits;

		this.OpenTaskUpdated = oValue.OpenTaskUpdated;
		this.OpenTaskDeleted = oValue.OpenTaskDeleted;
		this.OpenTaskReassigned = oValue.OpenTaskReassigned;
	}
	
	/**
	 * Reached when a result is passed as the base type. Child summaries are merged, but Pending,
	 * HPPending and the flags are not.
	 */
	@Override
	public void add(cDatabaseChangeSummary oValue)
	{
		// Add at the object level.
		super.add(oValue);

		// Add any child objects.
		if ( oValue instanceof cSyncUpdateResult )
		{
			this.Cases.add( ((cSyncUpdateResult)oValue).Cases );
			this.ServiceActivities.add( ((cSyncUpdateResult)oValue).ServiceActivities );
			
			this.HPCases.add( ((cSyncUpdateResult)oValue).HPCases );
			this.HPServiceActivities.add( ((cSyncUpdateResult)oValue).HPServiceActivities );
		}
	}
	
	public boolean hasHighPriority()
	{
		// Deletes are not counted. For example, two high-priority service activity updates give
		// true, while high-priority case deletes alone give false.
		return (this.HPCases.Inserts > 0 ||
				this.HPCases.Updates > 0 ||
				this.HPServiceActivities.Inserts > 0 ||
				this.HPServiceActivities.Updates > 0);
	}
}
