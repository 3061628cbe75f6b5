/*
 * Maps one row of a local SQLite queue of sync operations to an object with public fields, and
 * provides static helpers that work on the whole table. LoadFromCursor reads a row into the
 * fields. SaveToDatabase writes them back by updating the row with the same Id, or inserting a new
 * row when nothing was updated. The static helpers load every row in Id order, flag rows as
 * uploaded, clear those flags, delete flagged rows, realign dates with Id order, and migrate an
 * older table into this one. Serialize fills a raw-resource template with the field values. mlngId
 * is -1 until a row is loaded or inserted, and updates and deletes match rows on that value.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.io.cFile;

public class cOperationQueue extends aDatabaseTable {

    private static final String TAG = "cOperationQueue";

    // Definition of table in database
    public static final String kNAME_OF_TABLE = "tbl_OQ_OperationQueue";
    /**
     * Autoincrement primary key; its ascending order is the queue order that LoadAll, fixDateOrder
     * and the migration rely on.
     */
    public static final String kNAME_OF_COL_Id = "Id";
    private static final String kTYPE_OF_COL_Id = "INTEGER";
    public static final String kNAME_OF_COL_OperationId = "OQ_OperationId";
    private static final String kTYPE_OF_COL_OperationId = "VARCHAR(36)";
    public static final String kNAME_OF_COL_OperationType = "OQ_OperationType";
    private static final String kTYPE_OF_COL_OperationType = "INTEGER";
    private static final String kNAME_OF_COL_OperationDate = "OQ_OperationDate";
    private static final String kTYPE_OF_COL_OperationDate = "DATETIME";
    private static final String kNAME_OF_COL_OperationUser = "OQ_OperationUser";
    private static final String kTYPE_OF_COL_OperationUser = "VARCHAR(36)";
    private static final String kNAME_OF_COL_OperationEntityId = "OQ_OperationEntityId";
    private static final String kTYPE_OF_COL_OperationEntityId = "VARCHAR(36)";
    private static final String kNAME_OF_COL_OperationContent = "OQ_OperationContent";
    private static final String kTYPE_OF_COL_OperationContent = "VARCHAR(140)";
    private static final String kNAME_OF_COL_SerializedEntity = "OQ_SerializedEntity";
    public static final String kTYPE_OF_COL_SerializedEntity = "TEXT";
    public static final String kNAME_OF_COL_Uploaded = "OQ_Uploaded";
    public static final String kTYPE_OF_COL_Uploaded = "INTEGER";

    /**
     * Default projection for queries. The last entry aliases SQLite's rowid as _id, the column
     * name Android's cursor adapters expect.
     */
    protected static final String[] kALL_COLS = {
            kNAME_OF_COL_Id,
            kNAME_OF_COL_OperationId,
            kNAME_OF_COL_OperationType,
            kNAME_OF_COL_OperationDate,
            kNAME_OF_COL_OperationUser,
            kNAME_OF_COL_OperationEntityId,
            kNAME_OF_COL_OperationContent,
            kNAME_OF_COL_SerializedEntity,
            "rowid _id" };

    // Old table name and column names
    private static final String kOLD_NAME_OF_TABLE = "OperationQueue";
    /**
     * Column names of the older table, read only by CovertToNewSequentialPK when it copies old
     * rows across.
     */
    private static final String kOLD_NAME_OF_COL_Id = "Id";
    private static final String kOLD_NAME_OF_COL_OperationType = "OperationType";
    private static final String kOLD_NAME_OF_COL_OperationDate = "OperationDate";
    private static final String kOLD_NAME_OF_COL_OperationUser = "OperationUser";
    private static final String kOLD_NAME_OF_COL_OperationEntityId = "OperationEntityId";
    private static final String kOLD_NAME_OF_COL_OperationContent = "OperationContent";
    private static final String kOLD_NAME_OF_COL_SerializedEntity = "Eigo_SerializedEntity";
    private static final String kOLD_NAME_OF_COL_Uploaded = "Eigo_Uploaded";

    private static final String kSQL_NAME_OF_COL_name = "name";

    // Lock serialising the table conversion.
    private static final Object moThreadingLock = new Object();

    /**
     * Database key of the row; -1 means the object has not been loaded or inserted yet, so
     * SaveToDatabase inserts it.
     */
    private long mlngId = -1;
    /**
     * Each new instance gets a random UUID; LoadFromDatabase finds a row by the text form of this
     * value.
     */
    public UUID OperationId = UUID.randomUUID();
    public eSyncOperationType OperationType = eSyncOperationType.UNKNOWN;
    public Date OperationDate = null;
    public UUID OperationUser = null;
    public UUID OperationEntityId = null;
    public String OperationContent = null;
    public String SerializedEntity = null;
    /**
     * Stored as 1 or 0, the values DeleteUploaded and ClearFlagAsUploaded compare against.
     */
    public boolean Uploaded = false;

    /**
     * Content provider URI for this table, built by cContentProvider from the table name.
     */
    public static Uri DataUri(Context p_oContext) {

        return cContentProvider.getUriFor(p_oContext, kNAME_OF_TABLE);

    }

    @Override
    public UUID getLocalId() {
        return OperationId;
    }

    public long getId() {
        return mlngId;
    }

    /**
     * Finds the row whose OperationId text equals the UUID's string form, which is the form
     * SaveToDatabase writes. Only the first matching row is read. The cursor is closed in the
     * finally block, even when parsing throws.
     */
    @Override
    protected boolean LoadFromDatabase(final UUID p_guidLocalId, final SQLiteDatabase p_oDatabase) throws ParseException {

        // Stays false when no row matches, so callers can tell "not found" from "loaded".
        boolean blnReturn = false;
        Cursor oCursor = null;

        try {

            // Select the records of interest.
            oCursor = p_oDatabase.query(kNAME_OF_TABLE, null, kNAME_OF_COL_OperationId + "=?", new String[]{String.valueOf(p_guidLocalId)},
                    null, null, null);

            // A null or empty cursor skips loading, and the method returns false.
            if ((oCursor != null) && (oCursor.getCount() > 0)) {

                // Move to the first (and only) record.
                oCursor.moveToFirst();

                // Check that the data exists.
                if (!!!oCursor.isAfterLast()) {
                    this.LoadFromCursor(oCursor);
                    // Success!
                    blnReturn = true;
                }

            }

        } finally {
            if (oCursor != null) oCursor.close();
        }

        return blnReturn;

    }

    /**
     * Reads each column by name, so the cursor only needs the columns read here, in any order. A
     * NULL column resets its field to the default instead of keeping the old value. A malformed
     * date raises ParseException, and a malformed UUID raises IllegalArgumentException from
     * UUID.fromString.
     */
    @Override
    public void LoadFromCursor(Cursor p_oCursor) throws ParseException {

        // Read the data from the cursor
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationType))) {
            this.OperationType = eSyncOperationType.UNKNOWN;
        } else {
            // The stored integer is mapped back to the enum through getByEnumID, the inverse of
            // the getEnumID call in SaveToDatabase.
            this.OperationType = eSyncOperationType
                    .getByEnumID(p_oCursor.getInt(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationType)));
        }

        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationDate))) {
            this.OperationDate = null;
        } else {
            this.OperationDate = cServerTime.stringToDate_SQL_MILLI(p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_OperationDate)));
        }
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationUser))) {
            this.OperationUser = null;
        } else {
            this.OperationUser = UUID.fromString(p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_OperationUser)));
        }
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationEntityId))) {
            this.OperationEntityId = null;
        } else {
            this.OperationEntityId = UUID.fromString(p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_OperationEntityId)));
        }
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationContent))) {
            this.OperationContent = null;
        } else {
            this.OperationContent = p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_OperationContent));
        }
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_SerializedEntity))) {
            this.SerializedEntity = null;
        } else {
            this.SerializedEntity = p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_SerializedEntity));
        }
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_Uploaded))) {
            this.Uploaded = false;
        } else {
            // Any non-zero value counts as uploaded; for example 1 gives true and 0 gives false.
            this.Uploaded = (p_oCursor.getInt(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_Uploaded)) != 0 ? true : false);
        }
        // A NULL key restores the -1 sentinel, so a later save inserts a new row rather than
        // updating one.
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_Id))) {
            this.mlngId = -1;
        } else {
            this.mlngId = p_oCursor.getLong(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_Id));
        }
        // A NULL column leaves OperationId null rather than keeping the random value from
        // construction.
        if (p_oCursor.isNull(p_oCursor.getColumnIndex(kNAME_OF_COL_OperationId))) {
            this.OperationId = null;
        } else {
            this.OperationId = UUID.fromString(p_oCursor.getString(
                    p_oCursor.getColumnIndex(kNAME_OF_COL_OperationId)));
        }
    }

    /**
     * Builds a full set of column values, tries an update keyed on mlngId, and falls back to an
     * insert. It returns UPDATE or INSERT to say which path succeeded, and UNKNOWN when neither
     * wrote a row.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(final SQLiteDatabase p_oDatabase) {

        eSyncOperationType enumReturn = eSyncOperationType.UNKNOWN;
        long lngRecord;
        int intRecords;

        // Create the data to store.
        final ContentValues oContentValues = new ContentValues();

        // Always written, even for the UNKNOWN type, so the column is never left NULL by a save.
        oContentValues.put(kNAME_OF_COL_OperationType, this.OperationType.getEnumID());
        if (this.OperationDate == null) {
            oContentValues.putNull(kNAME_OF_COL_OperationDate);
        } else {
            oContentValues.put(kNAME_OF_COL_OperationDate,
                    cServerTime.dateToString_SQL_MILLI(this.OperationDate));
        }
        if (this.OperationUser == null) {
            oContentValues.putNull(kNAME_OF_COL_OperationUser);
        } else {
            oContentValues.put(kNAME_OF_COL_OperationUser, this.OperationUser.toString());
        }
        if (this.OperationEntityId == null) {
            oContentValues.putNull(kNAME_OF_COL_OperationEntityId);
        } else {
            oContentValues.put(kNAME_OF_COL_OperationEntityId, this.OperationEntityId.toString());
        }
        if (this.OperationContent == null) {
            oContentValues.putNull(kNAME_OF_COL_OperationContent);
        } else {
            oContentValues.put(kNAME_OF_COL_OperationContent, this.OperationContent);
        }
        if (this.SerializedEntity == null) {
            oContentValues.putNull(kNAME_OF_COL_SerializedEntity);
        } else {
            oContentValues.put(kNAME_OF_COL_SerializedEntity, this.SerializedEntity);
        }
        // ContentValues keeps a boolean, which SQLite stores as 1 or 0.
        oContentValues.put(kNAME_OF_COL_Uploaded, this.Uploaded);
        // A key of zero or less is written as NULL, so SQLite assigns the next autoincrement value
        // on insert.
        if (this.mlngId <= 0) {
            oContentValues.putNull(kNAME_OF_COL_Id);
        } else {
            oContentValues.put(kNAME_OF_COL_Id, this.mlngId);
        }
        if (this.OperationId == null) {
            oContentValues.putNull(kNAME_OF_COL_OperationId);
        } else {
            oContentValues.put(kNAME_OF_COL_OperationId, this.OperationId.toString());
        }

        // Update an existing record or add a new one for this operation.
        intRecords = 0;
        lngRecord = 0;
        // The update is only tried for a positive key. With CONFLICT_IGNORE a constraint clash
        // makes it report zero rows instead of throwing.
        if (this.mlngId > 0) {
            // Try to update an existing record.
            intRecords = p_oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues,
                    kNAME_OF_COL_Id + "=?",
                    new String[]{String.valueOf(this.mlngId)},
                    android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
        }
        // Zero updated rows covers three cases: a new object, a key that no longer exists, or an
        // ignored conflict. In each the row is inserted, and a positive key is carried in the
        // values, so a deleted row comes back with its old Id.
        if (intRecords < 1) {
            // Add a new record.
            lngRecord = p_oDatabase.insert(kNAME_OF_TABLE, null, oContentValues);
            // insert returns -1 on failure, which leaves the key unchanged and the result UNKNOWN.
            if (lngRecord > 0) {
                this.mlngId = lngRecord;
                enumReturn = eSyncOperationType.INSERT;
            }
        } else {
            // One or more rows matched the key, so the existing row was changed.
            enumReturn = eSyncOperationType.UPDATE;
        }

        // Success - return the status (insert/update).
        return enumReturn;

    }

    /**
     * Deletes by key; with the -1 sentinel no row matches and the method returns false.
     */
    @Override
    protected boolean DeleteFromDatabase(final SQLiteDatabase p_oDatabase) {

        return p_oDatabase.delete(kNAME_OF_TABLE, kNAME_OF_COL_Id + "=?",
                new String[]{String.valueOf(this.mlngId)}) > 0;

    }

    @Override
    public String[] getAllColumns() {
        return kALL_COLS;
    }

    /**
     * Loading a queue row from a JSON entity is not supported; every call throws
     * UnsupportedOperationException.
     */
    @Override
    protected void LoadFromEntity(final JSONObject p_jsonEntity) throws JSONException, ParseException {
        throw new UnsupportedOperationException("Method LoadFromEntity is not supported for table type " + kNAME_OF_TABLE);
    }

    /**
     * Appends one fragment to the builder and then throws UnsupportedOperationException on every
     * call. The caller therefore receives the exception with the builder already extended.
     */
    @Override
    public void EntityAttributesJSON(final StringBuilder p_oStringBuilder, final boolean p_blnFull,
    		final int p_intMajorVersion, final int p_intMinorVersion) {
        p_oStringBuilder.append(String.format(",\"%s\":\"%s\"",
                kNAME_OF_COL_Id, this.OperationContent));
        throw new UnsupportedOperationException("Method EntityAttributesJSON is not supported for table type " + kNAME_OF_TABLE);
    }

    /**
     * Removes every row whose Uploaded flag is 1; rows with 0 or NULL stay queued.
     */
    protected static void DeleteUploaded(final SQLiteDatabase p_oDatabase) {

        p_oDatabase.execSQL("DELETE FROM " + kNAME_OF_TABLE +
                " WHERE " + kNAME_OF_COL_Uploaded + " = 1");

    }

    /**
     * Sets Uploaded to 1 for the given keys. Each statement binds at most 900 keys, which stays
     * under SQLite's long-standing default limit of 999 host parameters. Larger lists are split
     * into blocks inside one transaction, so either every block is flagged or none is.
     */
    protected static void FlagAsUploaded(final SQLiteDatabase p_oDatabase, final ArrayList<Long> p_olstIDs) {

        // Up to 900 IDs are bound per statement.
        if (p_olstIDs.size() <= 900) {
            // Do all in one go.

            StringBuilder oSQL = new StringBuilder();

            oSQL.append("UPDATE ").append(kNAME_OF_TABLE)
                    .append(" SET ").append(kNAME_OF_COL_Uploaded).append(" = 1")
                    .append(" WHERE ").append(kNAME_OF_COL_Id).append(" IN (");

            // One bound string per key, with placeholders joined by commas. For example, three
            // keys give "IN (?, ?, ?)".
            String[] oIDs = new String[p_olstIDs.size()];
            for (int intIndex = 0; intIndex < p_olstIDs.size(); intIndex++) {
                oIDs[intIndex] = String.valueOf(p_olstIDs.get(intIndex).longValue());
                if (intIndex == 0) {
                    oSQL.append("?");
                } else {
                    oSQL.append(", ?");
                }
            }

            oSQL.append(")");

            p_oDatabase.execSQL(oSQL.toString(), oIDs);

        } else {
            // Do in blocks, in a database transaction.

            p_oDatabase.beginTransaction();
            try {

                // Seeded with 900 so the loop runs at least once. A block shorter than 900 means
                // the list is exhausted.
                int intBlockSize = 900;
                int intBlocks = 0;

                while (intBlockSize == 900) {

                    // Block size is what remains after the earlier full blocks. For 2000 keys this
                    // gives 900, then 900, then 200, and the loop stops because 200 is not 900.
                    intBlockSize = Math.min(900, p_olstIDs.size() - (intBlocks * 900));
                    // Needed when the count is an exact multiple of 900. For 1800 keys the third
                    // pass computes 0 and breaks instead of building an empty IN list.
                    if (intBlockSize == 0) break;

                    StringBuilder oSQL = new StringBuilder();

                    oSQL.append("UPDATE ").append(kNAME_OF_TABLE)
                            .append(" SET ").append(kNAME_OF_COL_Uploaded).append(" = 1")
                            .append(" WHERE ").append(kNAME_OF_COL_Id).append(" IN (");

                    String[] oIDs = new String[intBlockSize];
                    for (int intIndex = 0; intIndex < intBlockSize; intIndex++) {
                        // The offset intBlocks * 900 picks this block's slice; for example block 1
                        // reads list entries 900 to 1799.
                        oIDs[intIndex] = String.valueOf(p_olstIDs.get(intIndex + (intBlocks * 900)).longValue());
                        if (intIndex == 0) {
                            oSQL.append("?");
                        } else {
                            oSQL.append(", ?");
                        }
                    }

                    oSQL.append(")");

                    p_oDatabase.execSQL(oSQL.toString(), oIDs);

                    intBlocks++;

                }

                // Success
                p_oDatabase.setTransactionSuccessful();

            } finally {
                p_oDatabase.endTransaction();
            }

        }

    }

    /**
     * Resets every flagged row to 0, so rows marked uploaded are treated as pending again.
     */
    protected static void ClearFlagAsUploaded(final SQLiteDatabase p_oDatabase) {

        StringBuilder oSQL = new StringBuilder();

        oSQL.append("UPDATE ").append(kNAME_OF_TABLE)
                .append(" SET ").append(kNAME_OF_COL_Uploaded).append(" = 0")
                .append(" WHERE ").append(" ").append(kNAME_OF_COL_Uploaded).append(" = 1 ");

        p_oDatabase.execSQL(oSQL.toString());
    }

    /**
     * Hands a new empty instance and the key to the shared cDatabaseManager, and casts the object
     * it returns back to this type.
     */
    public static cOperationQueue Load(final UUID p_gLocalId,
                                       final Context p_oContext)
            throws Exception {

        return (cOperationQueue) cDatabaseManager.getInstance().Load(p_gLocalId,
                new cOperationQueue(),
                p_oContext);

    }

    /**
     * Returns every row as an object in ascending key order, which is the order the rows were
     * queued. An empty table gives an empty list.
     */
    public static ArrayList<cOperationQueue> LoadAll(final SQLiteDatabase p_oDatabase)
        throws ParseException {

        // No projection is given, so every column is available to LoadFromCursor, including
        // Uploaded.
        Cursor oCursor = p_oDatabase.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_Id + " ASC");
        ArrayList<cOperationQueue> olstReturn = new ArrayList<cOperationQueue>();
        cOperationQueue oOperation;

        // Move to the first record. If there are no records, then the
        // cursor will be empty already.
        oCursor.moveToFirst();

        // Step through the list...
        while (!oCursor.isAfterLast()) {

            oOperation = new cOperationQueue();
            oOperation.LoadFromCursor(oCursor);
            olstReturn.add(oOperation);
            oCursor.moveToNext();

        }

        // Close the cursor when you're done.
        oCursor.close();

        // Operations retrieved
        return olstReturn;

    }

    /**
     * Reassigns dates so that sorting by date gives the same order as sorting by key, without
     * changing which dates exist. The work runs in one transaction and commits only when at least
     * one row was rewritten; the early returns end it in the finally block without committing.
     */
    public static void fixDateOrder(final SQLiteDatabase p_oDatabase) {

        p_oDatabase.beginTransaction();
        try {

            Cursor oCursor;
            int intIdColumn;
            int intOpDateColumn;

            // Load in the original id to operation date.
            // We order by ID as ID has order.
            oCursor = p_oDatabase.query(kNAME_OF_TABLE, new String[]{kNAME_OF_COL_Id, kNAME_OF_COL_OperationDate},
                    null, null, null, null, kNAME_OF_COL_Id + " DESC");
            // An empty table has nothing to reorder; the return still passes through the finally
            // block, which ends the transaction.
            if ((oCursor == null) || (oCursor.getCount() <= 0)) {
                return;
            }
            intIdColumn = oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Id);
            intOpDateColumn = oCursor.getColumnIndexOrThrow(kNAME_OF_COL_OperationDate);
            // Holds the key and date of each row in descending key order; slot i is the row that
            // should carry the i-th latest date.
            cIdDatePair[] oOriginalOrder = new cIdDatePair[oCursor.getCount()];
            int intIndex = 0;
            oCursor.moveToFirst();
            while (!oCursor.isAfterLast()) {
                oOriginalOrder[intIndex] = new cIdDatePair(oCursor.getInt(intIdColumn),
                        oCursor.getString(intOpDateColumn));
                intIndex++;
                oCursor.moveToNext();
            }
            oCursor.close();

            // Load in the "corrected" date.
            // We order by date as that should be correct.
            ArrayList<cIdDatePair> olstNeedsFix = new ArrayList<cIdDatePair>();
            // The same rows ordered by date, newest first. Slot i here gives the date that belongs
            // at position i of the key order.
            oCursor = p_oDatabase.query(kNAME_OF_TABLE, new String[]{kNAME_OF_COL_Id, kNAME_OF_COL_OperationDate},
                    null, null, null, null, kNAME_OF_COL_OperationDate + " DESC");
            // A differing row count means the two reads cannot be paired slot by slot, so nothing
            // is changed.
            if ((oCursor == null) || (oCursor.getCount() != oOriginalOrder.length)) {
                return;
            }
            intIdColumn = oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Id);
            intOpDateColumn = oCursor.getColumnIndexOrThrow(kNAME_OF_COL_OperationDate);
            intIndex = 0;
            oCursor.moveToFirst();
            while (!oCursor.isAfterLast()) {
                // Where the slots disagree, the row at that key position takes the date found at
                // the same position in date order. For example, keys 3, 2, 1 holding dates b, a, c
                // are read by date as c, b, a, and become 3 with c, 2 with b, and 1 with a.
                if (oOriginalOrder[intIndex].PkId != oCursor.getInt(intIdColumn)) {
                    oOriginalOrder[intIndex].OperationDate = oCursor.getString(intOpDateColumn);
                    olstNeedsFix.add(oOriginalOrder[intIndex]);
                }
                intIndex++;
                oCursor.moveToNext();
            }
            oCursor.close();

            // Update any that need a date fix.
            if (olstNeedsFix.size() > 0) {
                // Writes only the rows whose dates moved, one update per row, matched on its key.
                for (cIdDatePair oFix : olstNeedsFix) {

                    // Create the data to store.
                    final ContentValues oContentValues = new ContentValues();
                    oContentValues.put(kNAME_OF_COL_OperationDate,
                            oFix.OperationDate);

                    // Update the record.
                    p_oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues,
                            kNAME_OF_COL_Id + "=?",
                            new String[]{String.valueOf(oFix.PkId)},
                            android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);

                }

                // Success
                p_oDatabase.setTransactionSuccessful();
            }

        } finally {
            p_oDatabase.endTransaction();
        }


    }

    /**
     * Creates the new table if it is missing, then moves rows from the older table into it so each
     * row gets a sequential key. Runs under a static lock so concurrent callers cannot create or
     * copy at the same time. A null database throws IllegalArgumentException; any other exception
     * makes the method return false.
     */
    protected static boolean CovertToNewSequentialPK(final SQLiteDatabase p_oDatabase) {

        Cursor oCursor = null;
        boolean blnSuccess = false;

        // Check parameters.
        if (p_oDatabase == null) {
            throw new IllegalArgumentException("cOperationQueue.AddDataField(): Argument oDatabase missing");
        }

        // Static lock, shared by every instance and thread that calls this method.
        synchronized (moThreadingLock) {

            try {

                // Create new table if required
                try {

                    // sqlite_master lists every schema object; zero rows for this name means the
                    // table has to be created.
                    oCursor = p_oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                            new String[]{kNAME_OF_TABLE});
                    // The key column is declared AUTOINCREMENT, so assigned keys keep increasing
                    // and are not reused after deletes. That keeps key order equal to queue order.
                    if (oCursor == null || oCursor.getCount() == 0) {
                        p_oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" +
                                kNAME_OF_COL_Id + " " + kTYPE_OF_COL_Id + " PRIMARY KEY AUTOINCREMENT, " +
                                kNAME_OF_COL_OperationId + " " + kTYPE_OF_COL_OperationId + ", " +
                                kNAME_OF_COL_OperationType + " " + kTYPE_OF_COL_OperationType + ", " +
                                kNAME_OF_COL_OperationDate + " " + kTYPE_OF_COL_OperationDate + ", " +
                                kNAME_OF_COL_OperationUser + " " + kTYPE_OF_COL_OperationUser + ", " +
                                kNAME_OF_COL_OperationEntityId + " " + kTYPE_OF_COL_OperationEntityId + ", " +
                                kNAME_OF_COL_OperationContent + " " + kTYPE_OF_COL_OperationContent + ", " +
                                kNAME_OF_COL_SerializedEntity + " " + kTYPE_OF_COL_SerializedEntity + " NULL, " +
                                kNAME_OF_COL_Uploaded + " " + kTYPE_OF_COL_Uploaded + " NULL" +
                                ")");
                    }
                } finally {
                    if (oCursor != null) oCursor.close();
                    oCursor = null;
                }

                // Copy the records of the old table, if any, into the new table.
                try {

                    // The old records are only copied when the old table has
                    // both the serialized entity and the uploaded columns.
                    // The old table is dropped whenever it exists.
                    oCursor = p_oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                            new String[]{kOLD_NAME_OF_TABLE});
                    // Checks the older table exists before counting its rows, because querying a
                    // missing table would throw and the method would return false.
                    if (oCursor != null && oCursor.getCount() > 0) {
                        // Table exists.

                        oCursor = p_oDatabase.rawQuery("SELECT COUNT(1) FROM " + kOLD_NAME_OF_TABLE, null);
                        int intCount = 0;
                        if (oCursor != null && oCursor.getCount() > 0 && oCursor.moveToFirst()) {
                            intCount = oCursor.getInt(0);
                        }
                        // An empty old table is only dropped; nothing is copied.
                        if (intCount > 0) {

                            // There is some data to convert.

                            oCursor = p_oDatabase.rawQuery("PRAGMA table_info(" + kOLD_NAME_OF_TABLE + ")", null);
                            if (oCursor != null && oCursor.getCount() > 0 && oCursor.moveToFirst()) {

                                boolean blnHasSerialized = false;
                                boolean blnHasUploaded = false;
                                do {
                                    if (!blnHasSerialized)
                                        blnHasSerialized = kOLD_NAME_OF_COL_SerializedEntity.equalsIgnoreCase(
                                                oCursor.getString(oCursor.getColumnIndex(kSQL_NAME_OF_COL_name)));
                                    if (!blnHasUploaded)
                                        blnHasUploaded = kOLD_NAME_OF_COL_Uploaded.equalsIgnoreCase(
                                                oCursor.getString(oCursor.getColumnIndex(kSQL_NAME_OF_COL_name)));
                                } while ((!(blnHasUploaded && blnHasSerialized)) && (oCursor.moveToNext()));

                                // If either column is absent, the copy is skipped but the old
                                // table is still dropped below, so its rows are not carried over.
                                if (blnHasSerialized && blnHasUploaded) {

                                    // The old Id values go into the OperationId column, and the
                                    // new key is assigned by AUTOINCREMENT. Copying in ascending
                                    // date order gives older operations smaller keys.
                                    p_oDatabase.execSQL("INSERT INTO " + kNAME_OF_TABLE + " " +
                                            "(" +
                                            kNAME_OF_COL_OperationId + ", " +
                                            kNAME_OF_COL_OperationType + ", " +
                                            kNAME_OF_COL_OperationDate + ", " +
                                            kNAME_OF_COL_OperationUser + ", " +
                                            kNAME_OF_COL_OperationEntityId + ", " +
                                            kNAME_OF_COL_OperationContent + ", " +
                                            kNAME_OF_COL_SerializedEntity + ", " +
                                            kNAME_OF_COL_Uploaded + ") " +
                                            "SELECT " +
                                            kOLD_NAME_OF_COL_Id + ", " +
                                            kOLD_NAME_OF_COL_OperationType + ", " +
                                            kOLD_NAME_OF_COL_OperationDate + ", " +
                                            kOLD_NAME_OF_COL_OperationUser + ", " +
                                            kOLD_NAME_OF_COL_OperationEntityId + ", " +
                                            kOLD_NAME_OF_COL_OperationContent + ", " +
                                            kOLD_NAME_OF_COL_SerializedEntity + ", " +
                                            kOLD_NAME_OF_COL_Uploaded + " " +
                                            "FROM " + kOLD_NAME_OF_TABLE + " " +
                                            "ORDER BY " + kOLD_NAME_OF_COL_OperationDate + " ASC " + // Latest updated to end as it's the newest.
                                            "");
                                }
                            }
                        }

                        // Don't need old table now.
                        if (oCursor != null) oCursor.close();

                        // Runs whenever the old table existed, so a second call finds nothing to
                        // migrate.
                        p_oDatabase.execSQL("DROP TABLE " + kOLD_NAME_OF_TABLE);
                    }

                } finally {
                    if (oCursor != null) oCursor.close();
                    oCursor = null;
                }

                // Reached only when creating, copying and dropping all finished without an
                // exception.
                blnSuccess = true;

            } catch (Exception oException) {
                // Any exception, including a failed DROP, returns false from inside the lock; the
                // finally block still closes the last cursor.
                return false;
            } finally {
                if (oCursor != null) oCursor.close();
            }

        }

        return blnSuccess;
    }

    /**
     * Reads the raw template resource and replaces each placeholder with a field value.
     * String.replace swaps every occurrence, so a placeholder may appear more than once in the
     * template.
     */
    @Override
    protected String Serialize(Context p_oContext, final eSyncOperationType p_enumOperationType) throws IOException {

        final String kPLACE_HOLDER_ID = "XX-id-XX";
        final String kPLACE_HOLDER_TYPE = "XX-type-XX";
        final String kPLACE_HOLDER_DATE = "XX-date-XX";
        final String kPLACE_HOLDER_USER = "XX-user-XX";
        final String kPLACE_HOLDER_ENTITYID = "XX-entityId-XX";
        final String kPLACE_HOLDER_CONTENT = "XX-content-XX";

        // The template is read from disk on every call; IOException from the read propagates to
        // the caller.
        String strReadings = cFile.readRawResourceFile(R.raw.operation_queue, p_oContext);

        strReadings = strReadings.replace(kPLACE_HOLDER_ID, this.OperationId.toString());
        strReadings = strReadings.replace(kPLACE_HOLDER_TYPE, this.OperationType.getEnumIdAsString());
        // The date is formatted as ISO text with milliseconds and a Z suffix, unlike the SQL
        // format used for the stored column.
        strReadings = strReadings.replace(kPLACE_HOLDER_DATE, cServerTime.dateToString_ISO_MILLI_Z(this.OperationDate));
        // A missing user is written as a fixed UUID string, so the placeholder never stays in the
        // output.
        if (this.OperationUser == null) {
            strReadings = strReadings.replace(kPLACE_HOLDER_USER, "00000000-0000-0000-0000-000000000000");
        } else {
            strReadings = strReadings.replace(kPLACE_HOLDER_USER, this.OperationUser.toString());
        }
        // OperationEntityId and OperationContent have no null branch, unlike OperationUser.
        strReadings = strReadings.replace(kPLACE_HOLDER_ENTITYID, this.OperationEntityId.toString());
        strReadings = strReadings.replace(kPLACE_HOLDER_CONTENT, this.OperationContent);

        return strReadings;
    }

    @Override
    protected String getLogicalName() {
        return kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMajorVersion() {
        return 0;
    }

    @Override
    protected int getWSMinorVersion() {
        return 0;
    }

}
