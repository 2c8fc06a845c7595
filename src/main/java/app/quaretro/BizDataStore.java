/*
 * Reads business data rows from the diag_biz_data table through the DatabaseHelper that the base
 * class keeps in store. queryEntries filters by business type and account flag, and also by key
 * when one is given, with the newest UpdateTime first. Each row's BusinessData blob is
 * gzip-decompressed and then passed through StringCodec.decode before it fills a BizDataEntry. One
 * shared instance lives in InstanceHolder, and each service hook does nothing.
 */
package app.quaretro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.dummy.DummyClientRegistry;

import widget.StringCodec;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.IClientResource;

import app.archive.ArchiveUtils;

import storage.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BizDataStore extends DummyServiceBase {

    /**
     * The nested holder builds the instance from the application context only when INSTANCE is
     * first read.
     */
    public static final class InstanceHolder {
        public static final BizDataStore INSTANCE = new BizDataStore(AppContext.getContext());
    }

    /**
     * The context is not used; the implicit no-argument base constructor fills store.
     */
    public BizDataStore(Context context) {
    }

    public final List<BizDataEntry> queryEntries(String bizType, String bizKey, boolean accountData) {
        Cursor query;
        SQLiteDatabase writableDatabase = ((DatabaseHelper) this.store).getWritableDatabase();
        // A null or empty key drops the key filter, so type T with account data binds only T and 1
        // and returns every key for them.
        if (TextUtils.isEmpty(bizKey)) {
            query = writableDatabase.query("diag_biz_data", null, String.format(Locale.ENGLISH, "%s = ? and %s = ?", "BusinessType", "AccountFlag"), new String[]{bizType, accountData ? "1" : "0"}, null, null, String.format(Locale.ENGLISH, "%s DESC", "UpdateTime"), null);
        } else {
            query = writableDatabase.query("diag_biz_data", null, String.format(Locale.ENGLISH, "%s = ? and %s = ? and %s = ?", "BusinessType", "BusinessKey", "AccountFlag"), new String[]{bizType, bizKey, accountData ? "1" : "0"}, null, null, String.format(Locale.ENGLISH, "%s DESC", "UpdateTime"), null);
        }
        ArrayList<BizDataEntry> list = new ArrayList<>();
        // The finally block closes the cursor even when getColumnIndexOrThrow throws because a
        // column is missing.
        try {
        while (query != null && query.moveToNext()) {
            BizDataEntry entry = new BizDataEntry();
            entry.bizType = query.getString(query.getColumnIndexOrThrow("BusinessType"));
            entry.bizKey = query.getString(query.getColumnIndexOrThrow("BusinessKey"));
            entry.isAccountData = query.getInt(query.getColumnIndexOrThrow("AccountFlag")) == 1;
            // A row whose blob fails to decompress or decode is left out, so the list can hold
            // fewer entries than the query matched.
            byte[] blob = query.getBlob(query.getColumnIndexOrThrow("BusinessData"));
            try {
                entry.bizData = StringCodec.decode(ArchiveUtils.decompressForGzip(blob));
            } catch (Exception e) {
                e.printStackTrace();
                // Skip rows whose payload cannot be unpacked
                continue;
            }
            list.add(entry);
        }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return list;
    }

    /**
     * Every method name gets false, so invoke reports each call to this store as not handled.
     */
    @Override
    public boolean dispatch(DummyClientRegistry entry, String method, Object argument) {
        return false;
    }

    @Override
    public IClientResource createResource(long clientId) {
        return null;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onClientRegistered(DummyClientRegistry entry) {
    }

    @Override
    public void onClientUnregistered(DummyClientRegistry entry) {
    }

    @Override
    public void onDeactivate() {
    }
}
