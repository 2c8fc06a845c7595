/*
 * Base for the diagnostic services: it registers clients, sends calls to them, tracks per-client
 * resources and an active flag, and runs SQL. Each group of methods casts the single store field
 * to the type it needs. Client methods use DiagnosticSettings, SQL methods use DatabaseHelper,
 * resource methods use a Map and activation uses an AtomicBoolean. A subclass must therefore be
 * built with the constructor that puts the matching object in store. Subclasses supply dispatch,
 * createResource and the lifecycle hooks, and the final methods here call them at fixed points.
 */
package app.quaretro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.b_2;

import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.framework.IClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;

import app.dummy.DiagnosticSettings;
import app.dummy.DummyClientRegistry;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;

import storage.DatabaseHelper;
import storage.SharedClientRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DummyServiceBase implements IDummyServiceInterface {

    // Holds a database helper, a client registry, a resource map or an activation flag, depending on the constructor
    public Object store;

    /**
     * Gives the service the shared client registry singleton as its store.
     */
    public DummyServiceBase() {
        this.store = SharedClientRegistry.getInstance();
    }

    /**
     * The settings object becomes the cache that register, unregister and invoke use.
     */
    public DummyServiceBase(DiagnosticSettings settings) {
        this.store = settings;
    }

    /**
     * Maps a locale tag to an OBD table name. Null or empty gives obd. zh-HK and zh-TW both give
     * obd_tw, and zh-CN or a bare zh gives obd_cn. Any other tag with a hyphen after its first
     * character keeps only the lowercased part before the first hyphen, so en-US yields en after
     * the obd_ prefix. Tags without such a hyphen append the whole lowercased tag. A tag that
     * starts with a hyphen takes that last path.
     */
    public static String tableNameForLocale(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return "obd";
        }
        // Region-qualified tag such as zh-TW
        if (locale.indexOf(45) > 0) {
            if (locale.toLowerCase().equals("zh-hk")) {
                return "obd_tw";
            }
            if (locale.toLowerCase().equals("zh-tw")) {
                return "obd_tw";
            }
            if (locale.toLowerCase().equals("zh-cn")) {
                return "obd_cn";
            }
            StringBuilder builder = b_2.t("obd_");
            builder.append(locale.toLowerCase().split("-")[0]);
            return builder.toString();
        } else if (locale.toLowerCase().equals("zh")) {
            return "obd_cn";
        } else {
            StringBuilder builder = b_2.t("obd_");
            builder.append(locale.toLowerCase());
            return builder.toString();
        }
    }

    /**
     * Serialized on the class object, together with queryRaw, so statements from any instance
     * never overlap. Returns false instead of throwing when the statement fails.
     */
    public final boolean execSql(String sql, Object[] bindArgs) {
        synchronized (DummyServiceBase.class) {
            DatabaseHelper databaseHelper = (DatabaseHelper) this.store;
            Objects.requireNonNull(databaseHelper);
            boolean succeeded;
            try {
                SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
                // A null argument array goes to the single-argument execSQL, because the array
                // overload rejects null.
                if (bindArgs == null) {
                    readableDatabase.execSQL(sql);
                } else {
                    readableDatabase.execSQL(sql, bindArgs);
                }
                succeeded = true;
            } catch (SQLException e) {
                e.printStackTrace();
                succeeded = false;
            } catch (Exception e2) {
                e2.printStackTrace();
                succeeded = false;
            }
            return succeeded;
        }
    }

    @Override
    public final boolean register(long clientId, String name, IDummyClientInterface client) {
        DummyClientRegistry entry = new DummyClientRegistry();
        entry.client = client;
        entry.clientId = clientId;
        new Date();
        ((DiagnosticSettings) this.store).putCachedObject(clientId, entry);
        onClientRegistered(entry);
        Log.i("DummyServiceImplBase", "dummy service client " + clientId + " register ok.");
        return true;
    }

    @Override
    public final void unregister(long clientId) {
        // An unknown client id does nothing.
        DummyClientRegistry entry = (DummyClientRegistry) ((DiagnosticSettings) this.store).getCachedObject(clientId);
        if (entry != null) {
            // Errors from the subclass hook are swallowed, so the machine is still stopped, the
            // queue cleared and the entry removed.
            try {
                onClientUnregistered(entry);
            } catch (Exception unused) {
            }
            BaseMachine machine = entry.machine;
            if (machine != null) {
                machine.stop();
            }
            BlockingItemQueue queue = entry.queue;
            if (queue != null) {
                queue.clear();
            }
            ((Map) ((DiagnosticSettings) this.store).cache).remove(Long.valueOf(clientId));
            Log.i("DummyServiceImplBase", "dummy service client " + clientId + " unregister ok.");
        }
    }

    // A service that takes no invocations reports every method as not handled
    public boolean dispatch(DummyClientRegistry entry, String method, Object argument) {
        return false;
    }

    @Override
    public final boolean invoke(long clientId, String method, Object argument, String extra) {
        try {
            DummyClientRegistry entry = (DummyClientRegistry) ((DiagnosticSettings) this.store).getCachedObject(clientId);
            if (entry == null) {
                return false;
            }
            return dispatch(entry, method, argument);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DummyServiceImplBase", "dummy service client " + clientId + " invoke " + method + ".");
            return false;
        }
    }

    // Copies the bundled database archive to the files directory and unpacks it when it changed
    public static String extractDatabase(Context context) {
        if (TextUtils.isEmpty("xtooldb")) {
            return "";
        }
        String absolutePath = context.getFilesDir().getAbsolutePath();
        String originalPath = absolutePath + "/xtooldb.original";
        // The asset stream is closed by try-with-resources whichever path returns.
        try (InputStream stream = context.getAssets().open("xtooldb")) {
            String databasePath = absolutePath + File.separator + "xtooldb.db";
            // A saved copy of the archive is the marker for change detection. When the copy equals
            // the asset and the database file exists, nothing is unpacked.
            if (FileUtils.fileExists(originalPath)) {
                FileInputStream fileInputStream = new FileInputStream(new File(originalPath));
                // The comparison uses up the first asset stream, so a changed asset is reopened to
                // save the new copy.
                boolean fileEqualsInputStream = FileUtils.fileEqualsInputStream(stream, fileInputStream, false);
                fileInputStream.close();
                if (!fileEqualsInputStream) {
                    FileUtils.delete(originalPath);
                    try (InputStream fresh = context.getAssets().open("xtooldb")) {
                        FileUtils.saveStream(fresh, originalPath);
                    }
                } else if (FileUtils.fileExists(databasePath)) {
                    return databasePath;
                }
            } else {
                FileUtils.saveStream(stream, originalPath);
            }
            // The old database is deleted before unpacking, so the archive contents replace it.
            if (FileUtils.fileExists(databasePath)) {
                FileUtils.delete(databasePath);
            }
            List<File> files = ArchiveUtils.unzipFile(originalPath, absolutePath);
            // When unpacking yields no files, the saved copy is deleted so the next call copies
            // and unpacks again. The database path is still returned.
            if (files == null || files.size() == 0) {
                File file = new File(originalPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            return databasePath;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns null when the query fails. The caller owns any returned cursor and must close it.
     * The class lock covers only the building of the cursor, not the reading of its rows.
     */
    public final Cursor queryRaw(String sql, String[] selectionArgs) {
        Cursor cursor;
        synchronized (DummyServiceBase.class) {
            cursor = null;
            try {
                SQLiteDatabase readableDatabase = ((DatabaseHelper) this.store).getReadableDatabase();
                if (!readableDatabase.isOpen()) {
                    ((DatabaseHelper) this.store).onOpen(readableDatabase);
                }
                cursor = readableDatabase.rawQuery(sql, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Updates the diag_report row whose rep_id is the first where argument. It returns true only
     * when at least one row changed, and false on any exception. Unlike execSql and queryRaw, it
     * takes no class lock.
     */
    public final boolean updateReport(ContentValues values, String[] whereArgs) {
        boolean updated;
        try {
            SQLiteDatabase readableDatabase = ((DatabaseHelper) this.store).getReadableDatabase();
            if (!readableDatabase.isOpen()) {
                ((DatabaseHelper) this.store).onOpen(readableDatabase);
            }
            updated = readableDatabase.update("diag_report", values, "rep_id=?", whereArgs) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        } catch (Exception e2) {
            e2.printStackTrace();
            updated = false;
        }
        return updated;
    }

    // Only the resource factories make client resources; other services have none
    public IClientResource createResource(long clientId) {
        return null;
    }

    /**
     * Builds a resource on the first request for a client and caches it, so later calls return the
     * same object until removeClient drops it.
     */
    public final IClientResource getResource(long clientId) {
        IClientResource resource;
        if (!((Map) this.store).containsKey(Long.valueOf(clientId))) {
            resource = createResource(clientId);
            ((Map) this.store).put(Long.valueOf(clientId), resource);
        } else {
            resource = (IClientResource) ((Map) this.store).get(Long.valueOf(clientId));
        }
        return resource;
    }

    /**
     * Removing an id that is not cached does nothing.
     */
    public final void removeClient(long clientId) {
        if (((Map) this.store).containsKey(Long.valueOf(clientId))) {
            ((Map) this.store).remove(Long.valueOf(clientId));
        }
    }

    public final boolean isStarted() {
        return ((AtomicBoolean) this.store).get();
    }

    /**
     * The flag is set before onActivate runs, so a second call made during activation returns true
     * at once. If the hook throws, the flag is reset and false is returned, so a later call can
     * try again.
     */
    public final boolean activate() {
        if (((AtomicBoolean) this.store).get()) {
            return true;
        }
        ((AtomicBoolean) this.store).set(true);
        try {
            onActivate();
            return true;
        } catch (Exception unused) {
            ((AtomicBoolean) this.store).set(false);
            return false;
        }
    }

    /**
     * The flag is cleared before the hook runs and hook errors are ignored, so the service always
     * ends up inactive. A service that is already inactive does nothing.
     */
    public final void deactivate() {
        if (((AtomicBoolean) this.store).get()) {
            ((AtomicBoolean) this.store).set(false);
            try {
                onDeactivate();
            } catch (Exception unused) {
            }
        }
    }

    // Lifecycle hooks: by default a service has nothing to open, track or close
    public void onActivate() throws Exception {
    }

    public void onClientRegistered(DummyClientRegistry entry) {
    }

    public void onClientUnregistered(DummyClientRegistry entry) {
    }

    public void onDeactivate() {
    }

    /**
     * Kind 3 gives the activation flag, which starts inactive. Any other kind gives a concurrent
     * map for per-client resources.
     */
    public DummyServiceBase(int kind) {
        if (kind != 3) {
            this.store = new ConcurrentHashMap<>();
        } else {
            this.store = new AtomicBoolean(false);
        }
    }

}
