package uk.co.ixnenex.innovise.servicetrac.database;

/** Class represents summary information about the changes made to the database
 *
 */
public class cDatabaseChangeSummary
{
    public int               Updates = 0;
    public int               Inserts = 0;
    public int               Deletes = 0;

    public int Total()
    {
        // Each count is a plain int sum, so the total can overflow only if the combined changes
        // exceed Integer.MAX_VALUE.
        return Updates + Inserts + Deletes;
    }

    public void add( cDatabaseChangeSummary oValue )
    {
        // The counts of oValue are added in place; oValue must not be null.
        this.Updates += oValue.Updates;
        this.Inserts += oValue.Inserts;
        this.Deletes += oValue.Deletes;
    }
}
