/*
 * Keeps a SQLite database at a fixed path as a machine. Starting it opens the database read-write
 * if it is not already open, and stopping it closes the database.
 */
package dorteza;

import android.database.sqlite.SQLiteDatabase;

import com.draronex.diagnostic.framework.BaseMachine;

public final class VdbDatabaseHolder  extends BaseMachine {
    // sqlite database
    public SQLiteDatabase database;
    public String path;
    public VdbDatabaseHolder(String path){
        this.path =path;
    }

    @Override
    public final void onStart() {
        // if there is no valid database,reopen it.
        if (null == database || !database.isOpen()) {
            // The database is opened read-write without a create flag, so the file must already
            // exist at the path.
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    @Override
    public final void onStop() {
        // After a stop the field still holds the closed database, and the next onStart reopens it
        // because isOpen is false.
        if (null != database && database.isOpen()) {
            database.close();
        }

    }
}
