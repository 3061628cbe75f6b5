package uk.co.ixnenex.sdk.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <h1>cImageDatabase</h1>
 * <p>
 *  Database management class for the database table to store disk image data
 * </p>
 *
 */
public class cImageDatabase
extends
SQLiteOpenHelper {
    /**
     * Version of the database
     */
    private static final int VERSION_OF_DATABASE = 1;
    /**
     * Name of the database
     */
    private static final String NAME_OF_DATABASE = "dbEigoSDKImage";
    /**
     * Shared instance of the database management class
     */
    private static cImageDatabase moDatabase = null;
    /**
     * Connection to the database
     */
    private SQLiteDatabase moDatabaseConnection;
    /**
     * Whether the object is disposed of or not
     */
    private boolean mblnIsDisposed;

    /**
     * Constructor - Constructs a singleton class
     *
     * @param oContext
     *            The current activity context
     *
     * @see SQLiteOpenHelper
     */
    private cImageDatabase(Context oContext) {
        super(oContext, NAME_OF_DATABASE, null, VERSION_OF_DATABASE);

        Log.d(getClass().getSimpleName(), "Constructor");

        mblnIsDisposed = false;
    }

    /**
     * Constructs the shared instance of the database management class
     *
     * @param oContext
     *            The current activity context
     *
     * @see SQLiteOpenHelper
     */
    public static cImageDatabase SharedInstance(Context oContext) {
        // The outer null check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from building two helpers.
        if (moDatabase == null) {
            // The lock is on the caller's context, so callers passing different contexts do not
            // exclude each other.
            synchronized (oContext) {
                if (moDatabase == null) {
                    // The first caller's context is kept by the helper for the life of the shared
                    // instance.
                    moDatabase = new cImageDatabase(oContext);
                }
            }
        }

        return moDatabase;
    }

    /**
     * Returns a connection to the database management class
     *
     * @param oContext
     *            The current activity context
     *
     */
    public static SQLiteDatabase SharedConnection(Context oContext) {
        // Called only for its side effect of creating the shared instance, so moDatabase below is
        // not null.
        cImageDatabase.SharedInstance(oContext);
        return moDatabase.mGetConnection();
    }

    public SQLiteDatabase GetConnection() {
        return mGetConnection();
    }

    /**
     * Returns the connection to the database
     *
     * @return Connection to the database
     *
     */
    private SQLiteDatabase mGetConnection() {
        // A connection closed elsewhere is replaced rather than returned, so callers always get an
        // open one.
        if ((moDatabaseConnection == null)
            || !moDatabaseConnection.isOpen()) {
            moDatabaseConnection = getWritableDatabase();
        }

        return moDatabaseConnection;
    }

    /**
     * Returns whether the object has been disposed of or not
     *
     * @return Whether the object has been disposed of or not
     *
     */
    public boolean IsDisposed() {
        return mblnIsDisposed;
    }

    /**
     * Disposes of the cImageDatabase object
     *
     */
    public void Dispose() {
        Log.d(getClass().getSimpleName(), "Dispose");

        // Repeated calls do nothing once the flag is set.
        if (!mblnIsDisposed) {
            if (moDatabaseConnection != null) {
                try {
                    if (moDatabaseConnection.isOpen()) {
                        moDatabaseConnection.close();
                    }
                }
                catch (Exception oException) {
                    oException.printStackTrace();
                }
                finally {
                    // Cleared even if close throws, so a later mGetConnection opens a fresh
                    // connection.
                    moDatabaseConnection = null;
                }
            }

            try {
                try {
                    // Closes the shared helper, not necessarily this object; the static field
                    // stays set, so SharedInstance keeps returning this disposed helper.
                    moDatabase.close();
                }
                catch (Exception oException) {
                    oException.printStackTrace();
                }
            }
            finally {
            }

            mblnIsDisposed = true;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase oDatabase) {
        Log.d(getClass().getSimpleName(), "onCreate create the database");

        // Table creation runs in one transaction so a failure leaves no partly built schema.
        oDatabase.beginTransaction();
        try {
            mCreateTables(oDatabase);
            oDatabase.setTransactionSuccessful();
        }
        catch (Exception oException) {
            // The error is only logged; without setTransactionSuccessful the transaction rolls
            // back and the database opens with no tables.
            oException.printStackTrace();
        }
        finally {
            oDatabase.endTransaction();
        }
    }

    /**
     * Empty, so raising VERSION_OF_DATABASE changes no existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase oDatabase,
                          int intOldVersion,
                          int intNewVersion) {}

    /**
     * Creates the tables in the database
     *
     * @param oDatabase
     *            Connection to the database
     *
     */
    private void mCreateTables(SQLiteDatabase oDatabase)
    throws Exception {
        cImageDBTable.CreateTable(oDatabase);
    }

    /**
     * Drops the tables in the database
     *
     * @param oDatabase
     *            Connection to the database
     *
     */
    private void mDropTables(SQLiteDatabase oDatabase)
    throws Exception {
        cImageDBTable.DropTable(oDatabase);
    }
}
