/*
 * Fetches a list of hot show IDs from a remote mtop API at most once per configured interval,
 * stores them as marker rows in the P2P cache database, and answers whether a show counts as hot.
 * requestHotShowIdList is the entry point. On a pool thread it may start a fetch, records show IDs
 * whose detail-page SPM qualifies, and looks up the current show in the database. A fetch runs
 * requestHotShowIdListReal, GetShowIdTop, realRequestShowIdList, tryGetHotShowIdInfoReal,
 * MyMtopListener.onFinished, processShowId and saveShowIdDataToDB in that order, with
 * mHotShowIsRequesting keeping fetches from overlapping. findHotShowId reads the shared static
 * state, while findHotShowIdBySaving checks only the hour of day.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.calbetra.m3u8Proxy.P2pManager;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyConfig;
import com.calbetra.m3u8Proxy.ProxyInnerConfig;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SysProp;
import com.calbetra.m3u8Proxy.p2pdb.P2PCacheDao;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import mtopsdk.mtop.common.c;
import mtopsdk.mtop.common.e;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来统计需要纳入缓存显示的showID和videoId。
 *
 */
public class P2PHotShowIdMTop {
	private static final String TAG = "pp2pcache_"+P2PHotShowIdMTop.class.getSimpleName();

	// 防止快速重复请求
	public static AtomicBoolean mHotShowIsRequesting = new AtomicBoolean(false);

	//用以记录当前详情页面架构showId,用与全部缓存时标记showId
	public static String mShowId = "";

	//showId请求开关
	public static boolean mHotShowRequestIsOpen = true;
	//请求间隔，默认24小时
	public static int mShowIdRequestInterval = 24;
	//上次请求时间:默认1
	public static long mShowIdRequestTime = 1;

	//通过详情页SPM确定的showId
	public static Map<String,String> mHotShowIdListFromDetail = new ConcurrentHashMap<>();

	/**
	 * Result of the last database lookup in findHotShowIdInfo for the show passed to
	 * requestHotShowIdList; while it is true, findHotShowId returns true for whatever showId it is
	 * given.
	 */
	private static AtomicBoolean mIsHotShowId = new AtomicBoolean(false);

	//拉取控制开关
	static {
		// Loads the settings once when the class loads; requestHotShowIdListReal loads them again
		// before every interval check, so cloud changes take effect without a restart.
		initShowListConfig();
	}

	//读取云控配置
	private static void initShowListConfig() {
		try {
			// A non-empty system property wins over the cloud config value; every setting in this
			// class is read this way.
			String showRequest = SysProp.get("debug.proxy.pp2p.cache.sIdreq","");
			if(TextUtils.isEmpty(showRequest)){
				showRequest = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.showId.request.random","true");
			}
			// Only the exact string "true" enables requests, so "TRUE" or a typo turns them off.
			mHotShowRequestIsOpen = "true".equals(showRequest);

			String showRI = SysProp.get("debug.proxy.pp2p.cache.sIdRInter","");
			if(TextUtils.isEmpty(showRI)){
				showRI = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.showId.request.interval","24");
			}
			// The interval is in hours; 24 is passed as the fallback for strToInt.
			mShowIdRequestInterval = ProxyUtils.strToInt(showRI,24);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the pre-release host only when the debug environment flag is on and the property
	 * equals "prepare"; otherwise it returns an empty string, which tryGetHotShowIdInfoReal
	 * ignores.
	 */
	private String getDomain(){
		if(ProxyInnerConfig.P2P_DEBUG_EVN) {
			String prepareEnv = SysProp.get("debug.proxy.pp2p.mtop.env", "");
			if (PLg.isEnable()) {
				PLg.d(TAG, "setMtopEvn env : " + prepareEnv);
			}
			if ("prepare".equals(prepareEnv)) {
				return "acs.wapa.taobao.com";
			}
		}
		return "";
	}

	/**
	 * Runs on a pool thread via realRequestShowIdList; if building or sending the request throws,
	 * the catch clears the requesting flag so later calls to requestHotShowIdListReal are not
	 * blocked forever.
	 */
	public void tryGetHotShowIdInfoReal() {
		try {
			MtopOttGetShowIdListRequest mtopVideoRequest = new MtopOttGetShowIdListRequest();
			mtopVideoRequest.count = getCacheCount();
			// Passing null means no videoList key is added to the params JSON.
			mtopVideoRequest.params = getVideoJSON(null);
			a mtopBusiness = mtopsdk.mtop.intf.Mtop
					.a("INNER", ProxyConfig.sContext)
					.a(mtopVideoRequest, null);
			if(ProxyInnerConfig.P2P_DEBUG_EVN) {
				String domain = getDomain();
				if(!TextUtils.isEmpty(domain)){
					mtopBusiness.d(domain);
				}
			}
			mtopBusiness.b(new MyMtopListener());
			mtopBusiness.d();
		} catch (Exception e){
			e.printStackTrace();
			mHotShowIsRequesting.set(false);
		}
	}

	/**
	 * The property, when set, is parsed with 100 as the fallback; otherwise the cloud value is
	 * used, also defaulting to 100.
	 */
	private int getCacheCount(){
		String countS = SysProp.get("debug.proxy.pp2p.cache.sIdcount","");
		if(TextUtils.isEmpty(countS)){
			return CloudConfigWrapper.getConfigIntValue("proxy.pp2p.cache.showId.count",100);
		}
		return ProxyUtils.strToInt(countS,100);
	}

	/**
	 * Public parameters are added after the device and region values, so a public key with the
	 * same name overwrites them. Returns an empty string if anything throws.
	 */
	public static String getVideoJSON(ArrayList<TsRegionBean> upLoads) {
		String paramsJSON = "";
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("proxyVersion", "2.0.4.6");
			// Integer division, so any remainder of the cache size below one unit is dropped.
			params.put("diskUsedSize",String.valueOf(P2PConstant.P2P_CACHE_SIZE/P2PConstant.P2P_DISK_BYTE));
			params.put("deviceModel",android.os.Build.MODEL);

			params.put("regionName",P2pManager.getInstance().getValue("region_name"));
			params.put("areaName",P2pManager.getInstance().getValue("area_name"));
			params.put("cityName",P2pManager.getInstance().getValue("city_name"));


			Map<String, String> publicParams = UtWrapper.UtPublic.getParams();
			params.putAll(publicParams);

			paramsJSON = getParamsJSON(params, upLoads);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramsJSON;
	}

	/**
	 * Adds videoList to the caller's map, so the map passed in is changed. The upload list is
	 * serialized, parsed and serialized again into a JSON array string; an empty or null list adds
	 * nothing.
	 */
	public static String getParamsJSON(Map<String, String> params, ArrayList<TsRegionBean> upLoads) {
		String paramsJSON = "";
		try {
			String ts = null;
			if (upLoads != null && upLoads.size() > 0) {
				ts = com.alibaba.fastjson.JSON.toJSONString(upLoads);
				com.alibaba.fastjson.JSONArray jsonArray = JSONArray.parseArray(ts);
				ts = jsonArray.toJSONString();
			}
			if (!TextUtils.isEmpty(ts)) {
				params.put("videoList", ts);
			}
			Object paramsJSONObject = com.alibaba.fastjson.JSON.toJSON(params);
			paramsJSON = paramsJSONObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramsJSON;
	}

	//自定义请求实体
	public class MtopOttGetShowIdListRequest implements mtopsdk.mtop.domain.a{
		public String API_NAME = "mtop.ott.tvp2pcloud.getHotShowList";
		public String VERSION = "1.0";
		public boolean NEED_ECODE = false;
		//need login
		public boolean NEED_SESSION = true;

		/**
		 * getCacheCount overwrites this before each request is sent.
		 */
		public int count = 100;
		public String params = "";
	};

	public class MyMtopListener implements c.b {
		/**
		 * Only a retCode of SUCCESS, in any letter case, is parsed. Entries with an empty showId
		 * are skipped, a missing weight becomes 0.0, and a repeated showId keeps the last weight.
		 * The map may still be empty when it reaches the finally block.
		 */
		public void onFinished(e mtopFinishEvent, Object tag) {
			Map<String,String> showIdAndWeight = new ConcurrentHashMap<>();
			try {
				if (mtopFinishEvent != null) {
					MtopResponse response = mtopFinishEvent.a();
					if (response != null && "SUCCESS".equalsIgnoreCase(response.getRetCode())){
						if(ProxyInnerConfig.P2P_DEBUG){
							P2PProxyCacheUtils.logLong(TAG, "response : " + (response != null ? response.toString() : " response is null."));
						}
						JSONObject jsonObject = response.getDataJsonObject();
						if (jsonObject != null) {
							try {
								if (jsonObject.has("result")) {
									org.json.JSONArray result = jsonObject.getJSONArray("result");
									if(result != null){
										for (int i = 0; i < result.length(); i++) {
											String showId = result.getJSONObject(i).optString("showId","");
											double weight = result.getJSONObject(i).optDouble("weight",0);
											if(!TextUtils.isEmpty(showId)) {
												// The weight is kept as text, for example 0.75
												// becomes "0.75" and a missing weight "0.0".
												showIdAndWeight.put(showId, String.valueOf(weight));
											}
										}
									}
								}
							}catch (JSONException e) {
								e.printStackTrace();
								PLg.e(TAG, "response(hotShowIdList) mtopFinishEvent JSONException :  " + e.getMessage());
							}
						}
					} else {
						PLg.e(TAG, "response : " + (response != null ? response.toString() : " response is null."));
					}
				} else {
					PLg.e(TAG, "response mtopFinishEvent is null ");
				}
			} catch (Exception e) {
				e.printStackTrace();
				PLg.e(TAG, "response mtopFinishEvent JSONException :  " + e.getMessage());
			} finally {
				// The save is only queued here, and the flag is cleared right after, so a new
				// fetch may begin before this save finishes. An empty map means failed responses
				// leave the stored rows untouched.
				processShowId(showIdAndWeight);
				mHotShowIsRequesting.set(false);
			}
		}
	};

	/**
	 * Moves the database work onto the thread pool.
	 */
	private void processShowId(final Map<String,String> list){
		P2PThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				saveShowIdDataToDB(list);
			}
		});
	}

	private static void saveShowIdDataToDB(Map<String,String> list){
		// With no IDs the delete is skipped too, so the previous list stays in the database.
		if (list != null && list.size() > 0) {
			int size = list.size();
			P2PProxyCacheUtils.makeTime();
			long saveStartTime = 	System.currentTimeMillis();
			try {//先delete，去除需要存的showId中没有的showId
				// A failed delete is only printed, and the insert below still runs.
				long deleteCount = P2PCacheDao.deleteShowId("showId");
				if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
					PLg.d(TAG, "saveShowIdDataToDB time   : " + P2PConstant.HOT_LIST_REQUEST_TIME+" ,delete count : "+deleteCount+",listSize : "+size+" used time(ms) : "+(System.currentTimeMillis() - saveStartTime));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				//直接添加保存，会替换,创建对象数组一次性添加
				ContentValues[] cv = new ContentValues[size];

				// Counts filled slots; the loop also stops once the array is full.
				int i = 0;
				Iterator iterator = list.entrySet().iterator();
				//保存时同一状态的为同一批
				while (iterator != null && iterator.hasNext() && i < size) {

					Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();

					if(entry != null && !TextUtils.isEmpty(entry.getKey())) {
						cv[i] = new ContentValues();
						// The show ID goes into the videoId column, and isExist "showId" plus
						// isPrepush mark the row as a show-list entry; the other columns are zero
						// or empty placeholders.
						cv[i].put("videoId", entry.getKey());
						cv[i].put("vvCount","0");
						cv[i].put("p2pSize","0");
						cv[i].put("cdnSize","0");
						cv[i].put("tsCount","");
						cv[i].put("quality","");
						cv[i].put("m3u8Url","");
						cv[i].put("isPublish","");
						cv[i].put("isDownFinish","");
						cv[i].put("isExist", "showId");
						cv[i].put("isPrepush", P2PConstant.VIDEO_FROM_SHOW);
						cv[i].put("dataInfo", "");
						cv[i].put("sceneInfo", "");
						cv[i].put("h265","");
						cv[i].put("reserve1","");
						cv[i].put("reserve2","");
						// Every row in one batch gets the same date value.
						cv[i].put("date",P2PConstant.HOT_LIST_REQUEST_TIME);
						i++;
					}
				}
				// All rows are written in a single replace call rather than one per entry.
				P2PCacheDao.getSqlP2PCacheDao().replace(cv);
				if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
					PLg.d(TAG, "saveShowIdDataToDB total time   : " +(System.currentTimeMillis() - saveStartTime));
				}
			} catch (Exception e){
				e.printStackTrace();
				PLg.e(TAG, "saveShowIdDataToDB exception : " + e.getMessage());
			}
		}
		else {
			PLg.e(TAG, "saveShowIdDataToDB no data.");

		}
	}

	//通过详情页SPM 确定是否是热门showId
	public static void checkHotShowIdByDetailSPM(String showId, String spmUrl){
		// Example: spmUrl "a.b_jingxuan.1_x.d" splits into four dot parts. Part 1 split on "_"
		// gives from "jingxuan", and part 2 gives position 1. With the config "jingxuan_1", the
		// from pattern "jingxuan" matches, 1 <= 1, and both positions are above zero, so the show
		// is recorded. Position 0 or a non-numeric position fails the check.
		try{
			if(!TextUtils.isEmpty(spmUrl) && !TextUtils.isEmpty(showId)) {
				//检查返回的spm中是否存在当前需要在的from参数
				String[] spms = spmUrl.split("\\.");
				if (spms != null && spms.length == 4) {
					String[] param_1_power = spms[1].split("_");
					if (param_1_power != null && param_1_power.length == 2) {//from
						String param_2_data = param_1_power[1];

						String[] param_2_power = spms[2].split("_");
						if (param_2_power != null && param_2_power.length == 2) {//pos
							int param_3_data = ProxyUtils.strToInt(param_2_power[0],0);

							String orangeSPM = SysProp.get("debug.proxy.pp2p.cache.spm","");
							if(TextUtils.isEmpty(orangeSPM)){
								orangeSPM = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.tab.spm","jingxuan_1");
							}
							if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
								PLg.d(TAG,"checkHotShowIdByDetailSPM orangeSPM : "+orangeSPM);
							}
							String[] orangeSPMs = orangeSPM.split("_");
							if(orangeSPMs != null && orangeSPMs.length == 2){
								int orangeParam_3_data = ProxyUtils.strToInt(orangeSPMs[1],0);
								String orangeParam_2_data = orangeSPMs[0];//详情架构

								if(!TextUtils.isEmpty(param_2_data) && !TextUtils.isEmpty(orangeParam_2_data) ){
									if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
										PLg.d(TAG, "checkHotShowIdByDetailSPM orangeFrom : "+orangeParam_2_data+" ,from : "+param_2_data+" ,pos : "+param_3_data+" ,orgPos : "+orangeParam_3_data);
									}
									// The configured from part is used as a regular expression
									// that must match the whole from value, not just part of it.
									if(Pattern.matches(orangeParam_2_data, param_2_data)) {
										if (param_3_data <= orangeParam_3_data) {
											if(param_3_data > 0 && orangeParam_3_data > 0) {
												// Nothing in this class removes entries, so a
												// recorded show stays hot for the life of the
												// process.
												mHotShowIdListFromDetail.put(showId, "100");
											}
										}
									}
								}
								else {
									PLg.e(TAG, "checkHotShowIdByDetailSPM param_5 is null.");
								}
							}
							else {
								PLg.e(TAG, "checkHotShowIdByDetailSPM param_4 is null.");
							}
						}
						else {
							PLg.e(TAG, "checkHotShowIdByDetailSPM param_3 is null.");
						}
					}
					else {
						PLg.e(TAG, "checkHotShowIdByDetailSPM param_2 is null.");
					}
				}
				else {
					PLg.e(TAG, "checkHotShowIdByDetailSPM param_1 is null.");
				}
			}
			else{
				PLg.e(TAG, "checkHotShowIdByDetailSPM param_0 is null.");
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

	}

	//设置当前详情页面架构showId,用与全部缓存时标记showId
	public static void setHotShowId(String showId){
		// requestHotShowIdList also calls this with an empty showId, which clears the stored
		// value.
		mShowId = showId;
		if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
			PLg.d(TAG, "setHotShowId  showId : "+mShowId);
		}
	}

	public static void requestHotShowIdList(Map<String,String> videoInfo){
		// Third-party players skip all hot-show handling.
		if(!ConstantWrapper.OTTPlayer.isThirdParty()) {
			Map<String,String> params = new HashMap();
			// Copied before queuing so later changes to the caller's map do not affect the task; a
			// null videoInfo throws here on the caller's thread.
			params.putAll(videoInfo);
			P2PThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String showId = "";
						String spmUrl = "";

						if (params != null && params.containsKey("proxy_hot_cache_data_show_id")) {
							showId = params.get("proxy_hot_cache_data_show_id");
							if (!TextUtils.isEmpty(showId)) {
								// The fetch only starts asynchronously, so the database lookup
								// below reads whatever rows are stored at that moment, not this
								// fetch's results.
								requestHotShowIdListReal(showId);

								spmUrl = params.get("proxy_spm_url");
								if (!TextUtils.isEmpty(spmUrl)) {
									checkHotShowIdByDetailSPM(showId, spmUrl);
								}
								findHotShowIdInfo(showId);
							}
							setHotShowId(showId);

						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			});
		}
	}

	public static void requestHotShowIdListReal(String showId){
		//从云控重新读取配置
		initShowListConfig();

		long currentTime = System.currentTimeMillis();
		if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
			PLg.d(TAG, "requestHotShowIdListReal  mShowId : "+showId+" " +
					",currentTime :  "+currentTime+
					" ,mShowIdRequestTime : "+mShowIdRequestTime+
					" ,diff(ms) : "+(currentTime - mShowIdRequestTime)+
					" ,mShowIdRequestInterval(ms) : "+mShowIdRequestInterval*60*60*1000);
		}

		// Example: with an interval of 24, elapsed time must exceed 86,400,000 ms. Because the
		// last request time starts at 1, the first call in a process passes the time check.
		if (mHotShowRequestIsOpen && !mHotShowIsRequesting.get() && (currentTime - mShowIdRequestTime) > mShowIdRequestInterval * 60 * 60 * 1000) {//请求间隔已到，并检查当前是否存在请求
			boolean isPP2P = ProxyP2pUtil.isPp2pEnable();
			boolean isForceStop = P2PProxyCacheUtils.isForceStop();
			boolean isRegion = ProxyP2pUtil.isPp2pCacheRegionEnable();
			// All three conditions must hold: PP2P enabled, no forced stop, and region enabled.
			if(isPP2P && !isForceStop && isRegion) {
				// The time and the flag are set before the task is queued, so calls arriving
				// meanwhile are rejected. The flag is cleared in the listener's finally block, in
				// tryGetHotShowIdInfoReal if building the request throws, or in
				// realRequestShowIdList when there is no network.
				if (mHotShowIsRequesting.compareAndSet(false, true)) {
					mShowIdRequestTime = System.currentTimeMillis();
					P2PThreadPool.execute(new GetShowIdTop());
				}
			}else if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
					PLg.d(TAG, "requestHotShowIdListReal " +
							",isForceStop : "+isForceStop+
							" ,isRegion : "+isRegion+
							" ,pp2pEnable : "+isPP2P);
			}
		}
	}

	/**
	 * Sets the flag true only when a row is found whose videoId is not empty; any other result,
	 * including a null bean, sets it false.
	 */
	private static void findHotShowIdInfo(String showId){
		//从数据库中查询当前showId是否存在
		P2PCacheBean bean = P2PCacheDao.getP2PCacheBeanShowId(showId);
		if(bean != null && !TextUtils.isEmpty(bean.videoId)) {
			mIsHotShowId.set(true);
		}
		else {
			mIsHotShowId.set(false);
		}
		if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
			PLg.d(TAG, "findHotShowId "+(mIsHotShowId.get()));
		}
	}
	//检查是否是热门showId
	public static synchronized boolean findHotShowId(String showId){
		// An empty showId returns false before any state is read. Otherwise the database flag is
		// checked first and then the SPM map; an exception falls through to false.
		boolean ret = false;
		if(TextUtils.isEmpty(showId)){
			if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
				PLg.d(TAG, "findHotShowId showId is null. ");
			}
			return ret;
		}
		try{
			if(mIsHotShowId.get()) {
				if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
					PLg.d(TAG, "findHotShowId is true.");
				}
				return true;
			}

			if(mHotShowIdListFromDetail != null && mHotShowIdListFromDetail.size() > 0 && mHotShowIdListFromDetail.containsKey(showId)){
				if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()){
					PLg.d(TAG,"findHotShowId mHotShowIdListFromDetail spm is true");
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
			PLg.d(TAG, "findHotShowId default is false");
		}
		return false;
	}

	/**
	 * 当前小时是否在配置的时间段内（默认19-21）
	 */
	public static synchronized boolean findHotShowIdBySaving(String showId){
		// Example: the default "19-21" gives start 19 and end 21, inclusive, so 21:59 (hour 21)
		// matches. A range like "22-2" never matches, since no hour is both at least 22 and at
		// most 2. Text that does not split into exactly two parts gives false.
		boolean ret = false;
		try{

			String timePoint = SysProp.get("debug.proxy.pp2p.cache.sIdPoint","");
			if(TextUtils.isEmpty(timePoint)){
				timePoint = CloudConfigWrapper.getConfigValue("proxy.pp2p.cache.showId.point","19-21");
			}
			if(!TextUtils.isEmpty(timePoint)) {
				String[] points = timePoint.split("-");
				if (points != null && points.length == 2) {
					int start = ProxyUtils.strToInt(points[0],0);
					int end = ProxyUtils.strToInt(points[1],0);
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(ProxyInnerConfig.P2P_DEBUG && PLg.isEnable()) {
						PLg.d(TAG, "findHotShowIdBySaving startTime : " + start + " ,endTime : " + end+" ,currentHour : "+hour);
					}
					if(start >= 0 && end < 24) {
						if (hour >= start && hour <= end) {
							ret = true;
						}
					}
				}
				else {
					PLg.e(TAG, "findHotShowIdBySaving timePoint is null");
				}
			}
			else {
				PLg.e(TAG, "findHotShowIdBySaving timePoint is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	//调用排期接口实现记录
	private static class GetShowIdTop implements Runnable{
		/**
		 * Runs on a pool thread, queued by requestHotShowIdListReal after the flag and time are
		 * set.
		 */
		public void run() {
			realRequestShowIdList();
		}
	}

	private static void realRequestShowIdList(){
		// With no network the flag is released, but the request time was already advanced, so the
		// next attempt waits a full interval.
		if(NetworkStateUtils.getPP2PNetEnable()) {
			// A new instance is needed because the request and listener classes are inner classes
			// of this type.
			P2PHotShowIdMTop p2PShowList = new P2PHotShowIdMTop();
			p2PShowList.tryGetHotShowIdInfoReal();
		}
		else{
			if(PLg.isEnable()) {
				PLg.d(TAG, " realRequestShowIdList no network");
			}
			mHotShowIsRequesting.set(false);
		}
	}
}
