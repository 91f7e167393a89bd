package com.calbetra.m3u8Proxy.p2pdb;

import android.content.ContentValues;
import android.database.Cursor;

import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheBean;

/**
 * DAO for the p2pPush table: one row per cached video directory, keyed by "<vid>_<quality>" in
 * the videoId column, the name of the directory under the P2P cache root.
 */
public class P2PPushDao extends BaseSqlDao<P2PCacheBean> {

    public static final String TABLE_NAME = "p2pPush";
    private static final String videoId = "videoId";

    private static P2PPushDao mSqlP2PPushDao;

    private P2PPushDao() {
        super(TABLE_NAME);
    }

    private static synchronized P2PPushDao getSqlP2PPushDao() {
        if (mSqlP2PPushDao == null) {
            mSqlP2PPushDao = new P2PPushDao();
        }
        return mSqlP2PPushDao;
    }

    /**
     * Both tables have the same columns, so a row reads like a p2pcache row.
     */
    @Override
    public P2PCacheBean cursorRowToObject(Cursor cursor) {
        return P2PCacheDao.getSqlP2PCacheDao().cursorRowToObject(cursor);
    }

    /**
     * Saves the bean under "<videoId>_<quality>", replacing an earlier row of that key.
     */
    public static void savePushDataToDB(P2PCacheBean bean) {
        if (bean == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(videoId, bean.videoId + "_" + bean.quality);
        values.put("vvCount", bean.vvCount);
        values.put("cdnSize", bean.cdnSize);
        values.put("p2pSize", bean.p2pSize);
        values.put("tsCount", bean.tsCount);
        values.put("quality", bean.quality);
        values.put("m3u8Url", bean.m3u8Url);
        values.put("isPublish", bean.isPublish);
        values.put("isDownFinish", bean.isDownFinish);
        values.put("isExist", bean.isExist);
        values.put("isPrepush", bean.isPrepush);
        values.put("dataInfo", bean.dataInfo);
        values.put("sceneInfo", bean.sceneInfo);
        values.put("h265", bean.h265);
        values.put("reserve1", bean.reserve1);
        values.put("reserve2", bean.reserve2);
        values.put("date", bean.date);
        getSqlP2PPushDao().replace(values);
    }

    /**
     * @param id "<vid>_<quality>"
     */
    public static P2PCacheBean getVideoBeanById(String id) {
        return getSqlP2PPushDao().queryForObject(null, videoId + "=?", new String[] { id }, null, null, null);
    }

    public static P2PCacheBean getP2PPushBean(String vid, String quality) {
        return getVideoBeanById(vid + "_" + quality);
    }

    /**
     * @param id "<vid>_<quality>"
     */
    public static void deleteById(String id) {
        getSqlP2PPushDao().delete(videoId + "=?", new String[] { id });
    }
}
