/*
 * Callbacks for database creation, deletion, table changes and high-priority task-count changes.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

public interface iDatabaseEventListener {
    void onDatabaseCreate();
    void onDatabaseDelete();
    void onDatabaseChange(int intChangedTableCode);
	void onHighPriorityTaskCountChanged();
}
