/*
 * Generic table DAO: a subclass supplies the table name and turns a cursor row into T, and the
 * base runs replace, delete, count and queries. Every call goes through getDatabase, which builds
 * the helper from ProxyConfig.sContext on first use, so that context must be set before any call.
 * getDataCount gives 0 on failure.
 */
package com.calbetra.m3u8Proxy.p2pdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.ArrayList;
import java.util.List;

/**
 * Table access over the one DBHelper of the process, opened on the application context the proxy
 * keeps in ProxyConfig.sContext. Failures are logged: writes then give -1 and queries null.
 */
public abstract class BaseSqlDao<T> {

    private static final String TAG = "pp2pcache_BaseSqlDao";
    /**
     * Shared by every subclass, created once inside getDatabase under the class lock.
     */
    private static DBHelper sDBHelper;

    private final String mTableName;

    public BaseSqlDao(String tableName) {
        mTableName = tableName;
    }

    /**
     * Static and synchronized so concurrent first calls cannot create two helpers; the writable
     * database is fetched on every call.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        if (sDBHelper == null) {
            sDBHelper = new DBHelper(ProxyConfig.sContext.getApplicationContext());
        }
        return sDBHelper.getWritableDatabase();
    }

    public abstract T cursorRowToObject(Cursor cursor);

    /**
     * Insert or replace, keyed on the table's primary key; the row id or -1.
     */
    public long replace(ContentValues values) {
        try {
            return getDatabase().replace(mTableName, null, values);
        } catch (Exception e) {
            PLg.e(TAG, "replace " + mTableName + " exception : " + e.getMessage());
        }
        return -1;
    }

    /**
     * All rows in one transaction, null entries skipped; the number written or -1.
     */
    public long replace(ContentValues[] values) {
        long count = 0;
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            db.beginTransaction();
            // A null array throws here, is caught, and gives -1.
            for (ContentValues value : values) {
                // A failed row is skipped, not fatal: with three values, one null and one failing,
                // the result is 1.
                if (value != null && db.replace(mTableName, null, value) != -1) {
                    count++;
                }
            }
            // Reached even when some rows failed, so the rows that succeeded are committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PLg.e(TAG, "replace " + mTableName + " exception : " + e.getMessage());
            count = -1;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, otherwise rolls back;
            // the check skips it when getDatabase or beginTransaction threw before a transaction
            // began.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return count;
    }

    public long delete(String whereClause) {
        // With no arguments, the clause must not contain "?" placeholders.
        return delete(whereClause, null);
    }

    /**
     * The number of rows deleted or -1.
     */
    public long delete(String whereClause, String[] whereArgs) {
        try {
            return getDatabase().delete(mTableName, whereClause, whereArgs);
        } catch (Exception e) {
            PLg.e(TAG, "delete " + mTableName + " exception : " + e.getMessage());
        }
        return -1;
    }

    public void clear() {
        // A null where clause deletes every row of the table.
        delete(null, null);
    }

    public int getDataCount() {
        try {
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), mTableName);
        } catch (Exception e) {
            PLg.e(TAG, "getDataCount " + mTableName + " exception : " + e.getMessage());
        }
        return 0;
    }

    public List<T> queryForList(String[] columns, String selection, String[] selectionArgs, String groupBy,
                                String having, String orderBy) {
        return query(columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * The first matching row, or null.
     */
    public T queryForObject(String[] columns, String selection, String[] selectionArgs, String groupBy,
                            String having, String orderBy) {
        // Limit "1" reads at most one row; orderBy decides which row that is.
        List<T> list = query(columns, selection, selectionArgs, groupBy, having, orderBy, "1");
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    private List<T> query(String[] columns, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy, String limit) {
        Cursor cursor = null;
        try {
            // The cursor is closed in finally, even when cursorRowToObject throws; then null is
            // returned, never a partial list.
            cursor = getDatabase().query(mTableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            List<T> list = new ArrayList<T>();
            while (cursor.moveToNext()) {
                list.add(cursorRowToObject(cursor));
            }
            return list;
        } catch (Exception e) {
            PLg.e(TAG, "query " + mTableName + " exception : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null only after an exception; no matching rows gives an empty list.
        return null;
    }
}
