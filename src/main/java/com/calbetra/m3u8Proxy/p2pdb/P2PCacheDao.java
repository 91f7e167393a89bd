/*
 * Maps P2PCacheBean objects to rows of the p2pcache table and back through the query, replace and
 * delete helpers inherited from BaseSqlDao. Every public operation is static and goes through one
 * lazily created instance from getSqlP2PCacheDao. Rows are keyed by videoId, so writes use replace
 * to insert or overwrite a whole row. Adds first trim the table by 500 rows once it reaches
 * MAX_SIZE_CACHE. Reads are ordered or filtered by the date column, and many methods catch their
 * own exceptions, returning false, zero, null, an empty list or an empty bean instead of throwing.
 */
package com.calbetra.m3u8Proxy.p2pdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheBean;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.ArrayList;
import java.util.List;

public class P2PCacheDao extends BaseSqlDao<P2PCacheBean> {

    private static final String TAG = "pp2pcache_P2PCacheDao";
    /**
     * Shared instance, set on the first call to getSqlP2PCacheDao; it is public, so other code can
     * also read or replace it.
     */
    public static P2PCacheDao mSqlP2PCacheDao;// P2P缓存数据库处理类

    /**
     * DBHelper creates the table under this name, and the eviction subquery in updateP2PCache also
     * uses it.
     */
    public static final String TABLE_NAME = "p2pcache"; // 表名称
    /**
     * Column names; they must match the CREATE statement in DBHelper, because cursorRowToObject
     * and the ContentValues below address columns by these strings.
     */
    private static final String videoId = "videoId";
    private static final String vvCount = "vvCount";
    private static final String p2pSize = "p2pSize";
    private static final String cdnSize = "cdnSize";
    private static final String isDownFinish = "isDownFinish";
    private static final String isExist = "isExist";
    private static final String isPrepush = "isPrepush";
    private static final String m3u8Url = "m3u8Url";
    private static final String quality = "quality";
    private static final String tsCount = "tsCount";
    private static final String isPublish = "isPublish";
    private static final String date = "date";
    private static final String dataInfo = "dataInfo";
    private static final String sceneInfo = "sceneInfo";
    private static final String h265 = "h265";
    private static final String reserve1 = "reserve1";
    private static final String reserve2 = "reserve2";

    /**
     * Row count at which updateP2PCache deletes 500 rows before adding a new one.
     */
    public static final int MAX_SIZE_CACHE = 50000; // 存储p2p缓存的最大容量；达到则先删除一部分

    // constructor
    private P2PCacheDao() {
        super(TABLE_NAME);
    }

    /**
     * 直接获取该操作类的对象，方便调用
     */
    public static P2PCacheDao getSqlP2PCacheDao() {
        // Creates the instance on the first call and returns that same instance on later calls.
        if (mSqlP2PCacheDao == null) {
            mSqlP2PCacheDao = new P2PCacheDao();
        }
        return mSqlP2PCacheDao;
    }

    @Override
    public P2PCacheBean cursorRowToObject(Cursor cursor) {
        // Columns are found by name, so their order in the table does not matter. If any lookup
        // throws, the error is printed and the bean is returned with the fields set so far and the
        // rest left unset.
        P2PCacheBean bean = new P2PCacheBean();
        try {
            bean.videoId = cursor.getString(cursor.getColumnIndex(videoId));
            bean.vvCount = cursor.getString(cursor.getColumnIndex(vvCount));
            bean.cdnSize = cursor.getString(cursor.getColumnIndex(cdnSize));
            bean.p2pSize = cursor.getString(cursor.getColumnIndex(p2pSize));
            bean.tsCount = cursor.getString(cursor.getColumnIndex(tsCount));
            bean.quality = cursor.getString(cursor.getColumnIndex(quality));
            bean.m3u8Url = cursor.getString(cursor.getColumnIndex(m3u8Url));
            bean.isPublish = cursor.getString(cursor.getColumnIndex(isPublish));
            bean.isPrepush = cursor.getString(cursor.getColumnIndex(isPrepush));
            bean.isDownFinish = cursor.getString(cursor.getColumnIndex(isDownFinish));
            bean.isExist = cursor.getString(cursor.getColumnIndex(isExist));
            bean.dataInfo = cursor.getString(cursor.getColumnIndex(dataInfo));
            bean.sceneInfo = cursor.getString(cursor.getColumnIndex(sceneInfo));
            bean.h265 = cursor.getString(cursor.getColumnIndex(h265));
            bean.reserve1 = cursor.getString(cursor.getColumnIndex(reserve1));
            bean.reserve2 = cursor.getString(cursor.getColumnIndex(reserve2));
            bean.date = cursor.getString(cursor.getColumnIndex(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Parses a numeric string and returns 0 for null, empty or non-numeric input; for example,
     * "12" gives 12 and "x" gives 0.
     */
    private int getChargeType(String chargeType) {
        int charge = 0;
        if (!TextUtils.isEmpty(chargeType)) {
            try {
                charge = Integer.parseInt(chargeType);
            } catch (Exception e) {
            }
        }
        return charge;
    }

    public static List<P2PCacheBean> getP2PCacheList() {
        // -1 means no limit, because getP2PCacheAllList appends a limit clause only for values
        // above -1.
        return getP2PCacheList(-1);
    }

    public static List<P2PCacheBean> getP2PCacheList(int limit) {
        // Copies the results into a fresh list. If the query throws, or returns null so that
        // addAll throws, the caller gets an empty list.
        List<P2PCacheBean> list = new ArrayList<P2PCacheBean>();
        try {
            list.addAll(getP2PCacheAllList(limit));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<P2PCacheBean> getP2PCacheLocalList(int limit) {
        List<P2PCacheBean> lists = null;
        // Selects rows whose videoId is the string "1", newest date first. A limit of N appends
        // "limit 0,N" to the order clause, so 0 returns no rows and any negative value returns all
        // of them.
        if (limit > -1) {
            lists = getSqlP2PCacheDao().queryForList(null, videoId + "=?", new String[] { String.valueOf(1), },
                    null, null, date + " desc limit 0," + limit);
        } else {
            lists = getSqlP2PCacheDao().queryForList(null, videoId + "=?", new String[] { String.valueOf(1), },
                    null, null, date + " desc");
        }
        return lists;
    }

    public static List<P2PCacheBean> getP2PCacheAllList(int limit) {
        List<P2PCacheBean> lists = null;
        if (limit > -1) {
            // Selects every row, newest date first; with a limit of 5 the order clause becomes
            // "date desc limit 0,5". Unlike getP2PCacheList, this method lets exceptions reach the
            // caller.
            lists = getSqlP2PCacheDao().queryForList(null, null, null, null, null, date + " desc limit 0," + limit);
        } else {
            lists = getSqlP2PCacheDao().queryForList(null, null, null, null, null, date + " desc");
        }
        return lists;
    }

    /**
     * 更新、添加或删除一条数据
     *
     * @param cache
     *            缓存实体
     */
    public static boolean updateP2PCache(P2PCacheBean cache, boolean isAdd) {
        // On add, returns false when replace reports -1 or anything throws. On delete, returns
        // false only when delete reports -1, and exceptions on that path are not caught.
        boolean isOk = true;
        if (isAdd) {
            // The subquery picks the 500 rows that come first in ascending date order and deletes
            // them by videoId. The new row is written afterwards, so each add trims at most one
            // batch.
            try {
                // Eviction fires when the count is at or above 50000.
                if (getSqlP2PCacheDao().getDataCount() >= MAX_SIZE_CACHE) {
                    // 当数据库中的数量达到最大数量时，则删除最早的500条
                    long deleteResult = getSqlP2PCacheDao().delete(
                            videoId + " in (select " + videoId + " from " + TABLE_NAME + " order by " + date
                                    + " limit 0, 500)");
                    if (PLg.isEnable())
                        PLg.i(TAG, "update cache up to MAX_SIZE_CACHE=" + MAX_SIZE_CACHE + "! delete result:"
                                + deleteResult);
                }

                ContentValues values = new ContentValues();
                values.put(videoId, cache.videoId);
                values.put(vvCount, cache.vvCount);
                values.put(cdnSize, cache.cdnSize);
                values.put(p2pSize, cache.p2pSize);
                values.put(tsCount, cache.tsCount);
                values.put(quality, cache.quality);
                values.put(m3u8Url, cache.m3u8Url);
                values.put(isPublish, cache.isPublish);
                values.put(isDownFinish, cache.isDownFinish);
                values.put(isExist, cache.isExist);
                values.put(isPrepush, cache.isPrepush);
                values.put(dataInfo, cache.dataInfo);
                values.put(sceneInfo, cache.sceneInfo);
                values.put(h265, cache.h265);
                values.put(reserve1, cache.reserve1);
                values.put(reserve2, cache.reserve2);
                values.put(date, cache.date);
                // replace writes all seventeen columns keyed by videoId, so an existing row for
                // the same video is overwritten entirely rather than merged.
                long result = getSqlP2PCacheDao().replace(values);
                if (result == -1) {
                    isOk = false;
                } else {
                    isOk = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isOk = false;
            }
        } else {
            // Deletes by videoId only and ignores the other fields of cache; a null cache throws
            // here, outside any catch.
            long deleteResult = getSqlP2PCacheDao().delete(videoId + "=?", new String[] { cache.videoId });
            if (deleteResult == -1) {
                isOk = false;
            } else {
                isOk = true;
            }
        }
        return isOk;
    }

    public static void deleteAll() {
        getSqlP2PCacheDao().clear();
    }

    /**
     * @Description 通过videoId获取数据
     * @param id
     *            视频id
     */
    public static P2PCacheBean getP2PCacheBean(String id) {
        P2PCacheBean bean = null;
        try {
            // The id is passed through ProxyUtils.getTextDecoder before the lookup. This local
            // shadows the videoId column constant, which getVideoBeanById still uses for its where
            // clause.
            String videoId = ProxyUtils.getTextDecoder(id);
            if (!TextUtils.isEmpty(videoId)) {
                // An id that already ends in "==" gets a single lookup. Any other id is tried as
                // given first, then with "==" appended if nothing matched, so "abc" also finds a
                // row stored as "abc==".
                if (videoId.endsWith("==")) {
                    bean = getVideoBeanById(videoId);
                } else {
                    bean = getVideoBeanById(videoId);
                    if (bean == null) {
                        bean = getVideoBeanById(videoId + "==");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never returns null: a miss, an empty id or an exception yields a new empty bean, so
        // callers must check its fields rather than test for null.
        if (bean == null) {
            bean = new P2PCacheBean();
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
            PLg.d(TAG, "getP2PCacheBean :  " + ((null != bean) ? bean.toString() : "bean is null."));
        }
        return bean;
    }

    public static P2PCacheBean getP2PCacheBeanShowId(String id) {
        // Starts from an empty bean, which is kept for an empty id or an exception; for a
        // non-empty id, the lookup result replaces it, whatever that result is.
        P2PCacheBean bean = new P2PCacheBean();
        try {
            if (!TextUtils.isEmpty(id)) {
                bean = getVideoBeanById(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
            PLg.d(TAG, "getP2PCacheBeanShowId :  " + ((null != bean) ? bean.toString() : "bean is null."));
        }
        return bean;
    }

    /**
     * 通过videoId获取缓存信息
     */
    public static P2PCacheBean getVideoBeanById(String videoid) {
        // Single-row lookup on the primary key, with the id bound through ? rather than placed in
        // the SQL text.
        return getSqlP2PCacheDao().queryForObject(null, videoId + "=?", new String[] { videoid }, null, null, null);
    }

    public static boolean hasDownload(String videoId) {
        try {
            // Matches the given string against the date column and returns true if any row
            // matches; an exception counts as false.
            P2PCacheBean bean = getSqlP2PCacheDao().queryForObject(null, date + "=?", new String[] { videoId }, null,
                    null, null);
            if (bean != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取需要预下载的列表
     */
    public static List<String> getHotVideoListByPrepush(String today) {
        List<String> urls = new ArrayList<String>();
        try {
            // Selects rows whose isPrepush is "1" and whose date equals today, compared as text,
            // and keeps only their videoIds; no match or an exception gives an empty list.
            List<P2PCacheBean> lists = getSqlP2PCacheDao().queryForList(null, isPrepush + "=? and " + date + "=?",
                    new String[] { String.valueOf(1), today }, null, null, null);
            if (lists != null && lists.size() > 0) {
                for (int i = 0, count = lists.size(); i < count; i++) {
                    urls.add(lists.get(i).videoId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * 获取缓存列表
     */
    public static List<P2PCacheBean> getHotVideoListByDate(String today) {
        List<P2PCacheBean> lists = new ArrayList<P2PCacheBean>();
        try {
            // The result of queryForList replaces the empty list, so what comes back on no match
            // depends on that helper; only an exception keeps the empty list.
            lists = getSqlP2PCacheDao().queryForList(null, date + "=?", new String[] { today }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * 删除date不在给定集合中的数据
     *
     * @param dates
     *            要保留的数据的date集合
     *
     * @return 删除操作的结果
     */
    public static long deleteDate(String... dates) {
        long deleteLong = 0;
        try {
            if (dates != null) {
                if (dates.length > 0) {
                    // Joins the non-empty dates with commas and drops the trailing comma. For
                    // example, inputs "5", "" and "7" give "5,7", which deletes every row whose
                    // date is neither 5 nor 7. A null argument, no arguments or only empty strings
                    // delete nothing and return 0.
                    StringBuilder sb = new StringBuilder();
                    for (String date : dates) {
                        if (!TextUtils.isEmpty(date)) {
                            sb.append(date).append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        String command = sb.toString().substring(0, sb.length() - 1);
                        if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                            PLg.i(TAG, "deleteDate : " + command);
                        }
                        // Here date refers to the column constant again, because the loop variable
                        // is out of scope.
                        deleteLong = getSqlP2PCacheDao().delete(date + " not in (" + command + ")");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteLong;
    }

    public static long deleteShowId(String showId) {
        long deleteResult = 0;
        try {
            if (!TextUtils.isEmpty(showId)) {
                if (ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
                    PLg.i(TAG, "deleteShowId : " + showId);
                }
                // Removes rows whose isExist column equals showId; a null or empty showId deletes
                // nothing and returns 0.
                deleteResult = getSqlP2PCacheDao().delete(isExist + "=?", new String[] { showId });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteResult;
    }

    /**
     * 根据videoId删除数据
     *
     * @param video
     *            视频id
     */
    public static long deleteById(String video) {
        // Exceptions from this delete reach the caller.
        return getSqlP2PCacheDao().delete(videoId + "=?", new String[] { video });
    }

    /**
     * 更新缓存信息
     *
     * @param itemInfo
     */
    public static void updateItemInfo(P2PCacheBean itemInfo) {
        if (itemInfo == null) {
            return;
        }

        try {
            // Writes a full row by videoId without the size check in updateP2PCache, so this path
            // never evicts. The replace result is ignored and exceptions are only printed, so the
            // caller cannot tell whether the write happened.
            ContentValues values = new ContentValues();
            values.put(videoId, itemInfo.videoId);
            values.put(vvCount, itemInfo.vvCount);
            values.put(p2pSize, itemInfo.p2pSize);
            values.put(cdnSize, itemInfo.cdnSize);
            values.put(m3u8Url, itemInfo.m3u8Url);
            values.put(quality, itemInfo.quality);
            values.put(tsCount, itemInfo.tsCount);
            values.put(isPublish, itemInfo.isPublish);
            values.put(date, itemInfo.date);
            values.put(isDownFinish, itemInfo.isDownFinish);
            values.put(isExist, itemInfo.isExist);
            values.put(isPrepush, itemInfo.isPrepush);
            values.put(dataInfo, itemInfo.dataInfo);
            values.put(sceneInfo, itemInfo.sceneInfo);
            values.put(reserve1, itemInfo.reserve1);
            values.put(reserve2, itemInfo.reserve2);
            values.put(h265, itemInfo.h265);

            getSqlP2PCacheDao().replace(values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 更新硬盘缓存大小
     * 
     * @param itemInfo
     */
    public static void updateItemCacheDiskSize(P2PCacheBean itemInfo) {
        if (itemInfo == null) {
            return;
        }

        try {
            // Same full-row replace as updateItemInfo, but this one catches Throwable, so errors
            // as well as exceptions are swallowed.
            ContentValues values = new ContentValues();
            values.put(videoId, itemInfo.videoId);
            values.put(vvCount, itemInfo.vvCount);
            values.put(p2pSize, itemInfo.p2pSize);
            values.put(cdnSize, itemInfo.cdnSize);
            values.put(m3u8Url, itemInfo.m3u8Url);
            values.put(quality, itemInfo.quality);
            values.put(tsCount, itemInfo.tsCount);
            values.put(isPublish, itemInfo.isPublish);
            values.put(date, itemInfo.date);
            values.put(isDownFinish, itemInfo.isDownFinish);
            values.put(isExist, itemInfo.isExist);
            values.put(isPrepush, itemInfo.isPrepush);
            values.put(dataInfo, itemInfo.dataInfo);
            values.put(sceneInfo, itemInfo.sceneInfo);
            values.put(reserve1, itemInfo.reserve1);
            values.put(reserve2, itemInfo.reserve2);
            values.put(h265, itemInfo.h265);

            getSqlP2PCacheDao().replace(values);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 获取已经保存到硬盘缓存大小的记录
     */
    public static P2PCacheBean getHasSaveCacheDiskBean() {
        P2PCacheBean pp2p = null;
        try {
            // Reads the row stored under the fixed videoId PROXY_WRITE_DISK_SIZE; an exception
            // leaves the result null.
            pp2p = getSqlP2PCacheDao().queryForObject(null, videoId + "=?",
                    new String[] { "PROXY_WRITE_DISK_SIZE" }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pp2p;
    }
}
