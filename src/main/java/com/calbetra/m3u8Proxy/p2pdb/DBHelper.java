/*
 * Opens the SQLite database shuttle_cache.db through SQLiteOpenHelper and owns its schema. The
 * schema has two tables with the same seventeen TEXT columns keyed by videoId: one named by
 * P2PCacheDao.TABLE_NAME and one named p2pPush. onCreate builds both tables. onUpgrade runs
 * per-table steps in one transaction, then a batch of statements through exeSQLs, then the two
 * create calls, whose IF NOT EXISTS leaves existing tables alone. onDowngrade replaces the
 * framework's default handling and drops p2pPush only when the old version is 1.
 */
package com.calbetra.m3u8Proxy.p2pdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TAG = "DBHelper";
    public static final String DATABASE_NAME = "shuttle_cache.db";
    /**
     * When this value is above the stored version, SQLiteOpenHelper calls onUpgrade on the next
     * open; when it is below, onDowngrade is called.
     */
    public static final int VERSION = 2;

    /**
     * Statement batch handed to exeSQLs during onUpgrade; onUpgrade clears it right before that
     * call.
     */
    private List<String> arrayTemp = new ArrayList<String>();

    public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, VERSION);
    }

    public DBHelper(Context context) {
        this(context, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both creators use IF NOT EXISTS, so onUpgrade can call them again without disturbing
        // tables that already exist.
        createCache(db);
        createPushCache(db);
    }

    private void createCache(SQLiteDatabase db){
        // videoId is the primary key, which lets the replace calls in P2PCacheDao overwrite the
        // row for a video instead of adding a second one; every column is TEXT, so counts, sizes
        // and flags are stored and compared as strings.
        String sql = "CREATE TABLE IF NOT EXISTS '" + P2PCacheDao.TABLE_NAME + "' ("
                + "'videoId' TEXT PRIMARY KEY, " // 0
                + "'vvCount' TEXT, " // 1
                + "'cdnSize' TEXT, " // 2
                + "'p2pSize' TEXT, " // 3
                + "'tsCount' TEXT, " // 4
                + "'quality' TEXT, " // 5
                + "'m3u8Url' TEXT, " // 6
                + "'isPublish' TEXT, " // 7
                + "'isDownFinish' TEXT, " // 8
                + "'isExist' TEXT, " // 9
                + "'isPrepush' TEXT, " // 10
                + "'dataInfo' TEXT, " // 11
                + "'sceneInfo' TEXT, "     // 12
                + "'h265' TEXT, "     // 13
                + "'reserve1' TEXT, " // 14
                + "'reserve2' TEXT, " // 15
                + "'date' TEXT );"; // 16
        if(PLg.isEnable())
            PLg.d(TAG, "sql=" + sql);
        db.execSQL(sql);
    }

    private void createPushCache(SQLiteDatabase db){
        // Same column layout as the cache table, under the literal name p2pPush, which onUpgrade
        // and onDowngrade also spell out directly.
        String sql = "CREATE TABLE IF NOT EXISTS 'p2pPush' ("
                + "'videoId' TEXT PRIMARY KEY, " // 0
                + "'vvCount' TEXT, " // 1
                + "'cdnSize' TEXT, " // 2
                + "'p2pSize' TEXT, " // 3
                + "'tsCount' TEXT, " // 4
                + "'quality' TEXT, " // 5
                + "'m3u8Url' TEXT, " // 6
                + "'isPublish' TEXT, " // 7
                + "'isDownFinish' TEXT, " // 8
                + "'isExist' TEXT, " // 9
                + "'isPrepush' TEXT, " // 10
                + "'dataInfo' TEXT, " // 11
                + "'sceneInfo' TEXT, "     // 12
                + "'h265' TEXT, "     // 13
                + "'reserve1' TEXT, " // 14
                + "'reserve2' TEXT, " // 15
                + "'date' TEXT );"; // 16
        if(PLg.isEnable())
            PLg.d(TAG, "sql=" + sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (PLg.isEnable()) {
            PLg.d(TAG, "onUpgrade oldVersion:" + oldVersion + ", newVersion:" + newVersion);
        }

        try {
            // Both table steps share one transaction: if either throws, the error is logged and
            // endTransaction runs without setTransactionSuccessful, so the work of both is rolled
            // back together.
            db.beginTransaction();
            updateTable(db, P2PCacheDao.TABLE_NAME, new String[] { "videoId", "vvCount",
                    "cdnSize", "p2pSize", "tsCount", "quality",
                    "m3u8Url", "isPublish", "isDownFinish", "isExist",
                    "isPrepush", "dataInfo", "sceneInfo", "h265",
                    "reserve1", "reserve2", "date" });

            updateTable(db, "p2pPush", new String[] { "videoId", "vvCount",
                    "cdnSize", "p2pSize", "tsCount", "quality",
                    "m3u8Url", "isPublish", "isDownFinish", "isExist",
                    "isPrepush", "dataInfo", "sceneInfo", "h265",
                    "reserve1", "reserve2", "date" });
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            PLg.e(TAG, PLg.getStackTraceString(ex));
        } finally {
            db.endTransaction();
        }

        arrayTemp.clear();
        exeSQLs(db, arrayTemp);

        // Creating last means both tables exist after any upgrade, even if the old schema lacked
        // one.
        createCache(db);
        createPushCache(db);
    }

    public static void recoveryData(Context context) {
    }

    private static boolean isRecoveryData() {
        return false;
    }

    private static void setRecoveryData(boolean nValue) {
    }

    private void updateTable(SQLiteDatabase db, String table, String[] columns){
    }

    /**
     * Runs every statement in one transaction. A failing statement is only logged, so later
     * statements still run and the transaction is still committed. Only an exception outside the
     * loop, such as from beginTransaction, skips the commit. An empty list commits nothing.
     */
    private void exeSQLs(SQLiteDatabase db, List<String> arraySqls){
        try {
            db.beginTransaction();
            for (String sql : arraySqls) {
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    if (PLg.isEnable()) {
                        PLg.w(TAG, "execSQL failed: sql = " + sql);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (PLg.isEnable()) {
                PLg.w(TAG, "exeSQLs", e);
            }
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (PLg.isEnable()) {
                PLg.d(TAG, "onDowngrade oldVersion:" + oldVersion + ", newVersion:" + newVersion);
            }
            // Only a downgrade from version 1 drops p2pPush; other version pairs leave the schema
            // as it is. The drop has no IF EXISTS, so a missing table throws, and the catch
            // absorbs that along with any other Throwable so the open does not fail.
            if (oldVersion == 1) {
                String sql = "drop table p2pPush";
                db.execSQL(sql);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
