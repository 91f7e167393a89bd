package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheMgr;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PFetchTimer;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.calbetra.ottsdkwrapper.UtWrapper;
import com.yunos.tv.common.common.proxy.IGeneralCallbackListener;
import com.yunos.tv.common.common.proxy.NativeGeneralFuncsRegister;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds proxy tunables that can be changed at runtime by pushed ("accs") JSON messages; most
 * fields are written from the listener callback and read elsewhere without locking.
 */
public class RuntimeConfig {
  static public float SLOW_DOWNLOAD_SPEED;

  // for private p2p
  public static int LONG_TIMEOUT_OF_PRIVATE_P2P;
  public static int SHORT_TIMEOUT_OF_PRIVATE_P2P;
  public static int PLAYER_BUFFER_LIVE_AS_ENOUGH;
  public static int PLAYER_BUFFER_VOD_AS_ENOUGH;
  public static int PLAYER_BUFFER_VOD_STEP;
  private static boolean LIMIT_SPEED_ON_VOD;
  private static String LIMIT_SPEED_ON_VOD_ACCS;
  private static String LIMIT_SPEED_ON_VOD_ACCS_SPECIAL;
  private static String LIMIT_SPEED_ON_VOD_ACCS_TIME;
  private static long LIMIT_SPEED_ON_VOD_ACCS_UPDATE;

  public static boolean STOP_FETCH_PP2P_IF_CARTON;
  public static int CARTON_COUNT_TO_STOP_PP2P;

  public static int ALI_DRM_DECODE_ERROR_RETRY;
  private static HashMap<String, HashMap<String, Long>> FORCE_CDN_IP;

  public static float AS_SUPER_SHARED_PEER;

  public static boolean PP2P_CONSULT_OPEN;
  public static boolean CDN_SNIFF_SWITCH;

  public static void registerAccsListener() {
    if (mAccsListener == null) {
      mAccsListener = new IGeneralCallbackListener() {

        @Override
        public void onReceive(Object object) {
          boolean save_needed = false;
          boolean speed_config_changed = false;
          boolean time_config_changed = false;
          try {
            if (PLg.isEnable()) {
              PLg.v("RuntimeConfig", "receive accs msg:" + object);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // The raw message is reported before parsing, so messages that fail to parse are still
            // recorded.
            map.put("msg", null != object ? object.toString() : "null");
            UtWrapper.UtManager.sendCustomerEvent("ott_player_ts_proxy_accs_msg", map);
            JSONObject jsonObject;
            // Only JSONObject or JSON text are accepted; anything else is logged and dropped, and
            // nothing is saved.
            if (object instanceof JSONObject) {
              jsonObject = (JSONObject) object;
            } else if (object instanceof String) {
              final JSONObject data = new JSONObject(((String) object));
              jsonObject = data;
            } else {
              PLg.e("RuntimeConfig", "invalid accs msg format");
              return;
            }

            if (jsonObject.has("sysplayer.debug.proxy.pp2p")) {
              boolean startPp2p = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p", true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to use pp2p:" + startPp2p);
              }
              ProxyP2pUtil.enablePp2pByAccs(startPp2p);
              TsMemoryManager.p2pStatusChanged(startPp2p);
            }

            if (jsonObject.has("sysplayer.debug.proxy.pp2p.vod")) {
              boolean startPp2p_vod = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.vod", true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to use pp2p of vod:" + startPp2p_vod);
              }
              ProxyP2pUtil.enableVodPp2pByAccs(startPp2p_vod);
              TsMemoryManager.vodP2pStatusChanged(startPp2p_vod);
            }

            if (jsonObject.has("sysplayer.debug.proxy.pp2p.data")) {
              boolean startPp2pData = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.data", true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to fetch pp2p data:" + startPp2pData);
              }
              ProxyP2pUtil.enablePp2pDataByAccs(startPp2pData);
              TsMemoryManager.fetchP2pDataChanged(startPp2pData);
            }

            if (jsonObject.has("sysplayer.debug.proxy.pp2p.data.vod")) {
              boolean startPp2pData_vod = jsonObject.optBoolean("sysplayer.debug.proxy.pp2p.data.vod",
                  true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to fetch pp2p data of vod:" + startPp2pData_vod);
              }
              ProxyP2pUtil.enableVodPp2pDataByAccs(startPp2pData_vod);
              TsMemoryManager.fetchVodP2pDataChanged(startPp2pData_vod);
            }

            if (jsonObject.has("sysplayer.debug.proxy.pcdn")) {
              boolean enable_pcdn = jsonObject.optBoolean("sysplayer.debug.proxy.pcdn", true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to use pcdn:" + enable_pcdn);
              }
              ProxyP2pUtil.enablePcdnByAccs(enable_pcdn);
              TsMemoryManager.pcdnStatusChanged(enable_pcdn);
            }
            // The special key is handled before the plain limitspeed key so that a special value
            // arriving in the same message is already in place for the lookup below.
            if (jsonObject.has("sysplayer.proxy.vod.limitspeed.special")) {
              String data = jsonObject.optString("sysplayer.proxy.vod.limitspeed.special");
              LIMIT_SPEED_ON_VOD_ACCS_SPECIAL = data;
              save_needed = true;
            }
            if (jsonObject.has("sysplayer.proxy.vod.limitspeed.time")) {
              String data = jsonObject.optString("sysplayer.proxy.vod.limitspeed.time");
              LIMIT_SPEED_ON_VOD_ACCS_TIME = data;
              // An empty time string is turned into "disable" before parsing and saving, so a
              // blank value never gets stored.
              if (TextUtils.isEmpty(data)) {
                data = "disable";
                LIMIT_SPEED_ON_VOD_ACCS_TIME=data;
              }
              time_config_changed = true;
              parseLimitTimeString(data);
            }
            if (jsonObject.has("sysplayer.proxy.vod.limitspeed")) {
              boolean limitSpeed = jsonObject.optBoolean("sysplayer.proxy.vod.limitspeed", true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to limit speed of vod:" + limitSpeed);
              }
              LIMIT_SPEED_ON_VOD_ACCS = String.valueOf(limitSpeed);
              speed_config_changed = true;
              // When a special string is present it overrides the pushed flag: anything but
              // "false" from findSpecialValue turns limiting on. The raw pushed value is still
              // what gets saved.
              if(!TextUtils.isEmpty(LIMIT_SPEED_ON_VOD_ACCS_SPECIAL)){
                String speed_limit = findSpecialValue("sysplayer.proxy.vod.limitspeed", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                limitSpeed = !"false".equals(speed_limit);
                if (PLg.isEnable()) {
                  PLg.d("RuntimeConfig", "accs msg to limit speed of vod, special value:" + limitSpeed);
                }
              }
              LIMIT_SPEED_ON_VOD = limitSpeed;
            }

            if (jsonObject.has("sysplayer.proxy.cache.memory.buffer.enough")) {
              String max_buffer = jsonObject.optString("sysplayer.proxy.cache.memory.buffer.enough", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to check memory buffer:" + max_buffer);
              }
              // The fields are positional (live, vod, vod step), and a shorter list leaves the
              // later values unchanged.
              String arr[] = max_buffer.split(",");
              if (arr.length > 0) {
                int max = parseInt(arr[0]);
                // Live is clamped to 1000..60000, vod to 1000..120000 and the step to 0..30000;
                // for example "500,200000" gives 1000 and 120000.
                if (max < 1000) {
                  max = 1000;
                } else if (max > 60000) {
                  max = 60000;
                }
                PLAYER_BUFFER_LIVE_AS_ENOUGH = max;
              }
              if (arr.length > 1) {
                int max = parseInt(arr[1]);
                if (max < 1000) {
                  max = 1000;
                } else if (max > 120000) {
                  max = 120000;
                }
                PLAYER_BUFFER_VOD_AS_ENOUGH = max;
              }
              if (arr.length > 2) {
                int step = parseInt(arr[2]);
                if (step < 0) {
                  step = 0;
                } else if (step > 30 * 1000) {
                  step = 30 * 1000;
                }
                PLAYER_BUFFER_VOD_STEP = step;
              }
            }

            if (jsonObject.has("sysplayer.proxy.cache.speed.slow")) {
              String slow = jsonObject.optString("sysplayer.proxy.cache.speed.slow", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update definition of slow speed:" + slow);
              }
              // When the value does not parse, this default of 2 is used instead of keeping the
              // old setting; the result is then clamped to 0.2..5.
              float speed = 2;
              try {
                speed = Float.parseFloat(slow);
              } catch (Throwable e) {
              }
              if (speed < 0.2f) {
                speed = 0.2f;
              } else if (speed > 5) {
                speed = 5;
              }
              SLOW_DOWNLOAD_SPEED = speed;
            }

            if (jsonObject.has("sysplayer.proxy.cache.pp2p.timeout")) {
              String pp2p_timeout = jsonObject.optString("sysplayer.proxy.cache.pp2p.timeout", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update timeout when getting data from private p2p:" + pp2p_timeout);
              }
              String arr[] = pp2p_timeout.split(",");
              // Exactly two fields are required; any other count leaves both timeouts unchanged.
              // Long is clamped to 50..10000 and short to 10..8000.
              if (arr.length == 2) {
                int long_time = parseInt(arr[0]);
                if (long_time < 50) {
                  long_time = 50;
                } else if (long_time > 10000) {
                  long_time = 10000;
                }
                int short_time = parseInt(arr[1]);
                if (short_time < 10) {
                  short_time = 10;
                } else if (short_time > 8000) {
                  short_time = 8000;
                }
                LONG_TIMEOUT_OF_PRIVATE_P2P = long_time;
                SHORT_TIMEOUT_OF_PRIVATE_P2P = short_time;
              }
            }

            if (jsonObject.has("sysplayer.proxy.cache.pp2p.check.carton")) {
              String pp2p_carton = jsonObject.optString("sysplayer.proxy.cache.pp2p.check.carton", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update carton info when getting data from private p2p:" + pp2p_carton);
              }
              boolean need_check = false;
              int carton_count = 0;
              String arr[] = pp2p_carton.split(",");
              // Only an exact two-field value is applied, and only the literal "true" enables the
              // check; the count is clamped to 1..200.
              if (arr.length == 2) {
                need_check = "true".equals(arr[0]);

                carton_count = parseInt(arr[1]);
                if (carton_count < 1) {
                  carton_count = 1;
                } else if (carton_count > 200) {
                  carton_count = 200;
                }
                STOP_FETCH_PP2P_IF_CARTON = need_check;
                CARTON_COUNT_TO_STOP_PP2P = carton_count;
                TsMemoryManager.p2pCartonInfoChanged(need_check,carton_count);
              }
            }

            boolean fake_host_added = false;
            boolean is_host = false;
            String fake_host = "";

            if (jsonObject.has("sysplayer.proxy.start.super.peer")) {

              fake_host_added = true;
              String arr[] = jsonObject.optString("sysplayer.proxy.start.super.peer", "").split(",");
              if (arr.length >= 2) {
                is_host = "true".equals(arr[0]);
                fake_host = arr[1];
              }
              // A third field runs simulateLive right away and clears fake_host, so a later pp2p
              // test in the same message will not match it.
              if (arr.length >= 3) {
                int hour = parseInt(arr[2]);
                ProxyP2pSuperPeer.simulateLive(fake_host, hour, is_host);
                fake_host = "";
              }
            }

            if (jsonObject.has("sysplayer.proxy.super.peer.duration")) {
              int duration = parseInt(jsonObject.optString("sysplayer.proxy.super.peer.duration", ""));
              ProxyP2pSuperPeer.changeDuration(duration);
            }

            if (jsonObject.has("sysplayer.debug.proxy.pp2p.start")) {

              String start_by_accs = jsonObject.optString("sysplayer.debug.proxy.pp2p.start", "");

              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to start pp2p:" + start_by_accs);
              }

              if ("true".equals(start_by_accs)) {
                ThreadPool.execute(mStartPp2pByAccs);
              }
            }


            if (jsonObject.has("sysplayer.proxy.pp2p.cache.immediate.start")) {
              boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.immediate.start",
                  true);
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.immediate:" + start);
              }
              P2PFetchTimer.getInstance().setContext(ProxyConfig.sContext);
              P2PFetchTimer.getInstance().accsStartP2PCache();
            }
            if(jsonObject.has("sysplayer.proxy.pp2p.cache.upload")) {
              boolean startUpload = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.upload",true);
              if(PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.upload:" + startUpload);
              }
              ProxyP2pUtil.enablePp2pCacheUpload(startUpload);
            }
            if(jsonObject.has("sysplayer.proxy.pp2p.cache.down")) {
              boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.down",true);
              if(PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to pp2p.cache.down:" + start);
              }
              ProxyP2pUtil.enablePp2pCacheDown(start);
            }
            // Cache clearing is wrapped separately so that a failure here does not skip the keys
            // processed after it.
            try{
              if(jsonObject.has("sysplayer.proxy.pp2p.cache.data.clear")) {
                boolean start = jsonObject.optBoolean("sysplayer.proxy.pp2p.cache.data.clear",false);
                if(PLg.isEnable()) {
                  PLg.d("RuntimeConfig", "accs msg to pp2p.cache.data.clear" + start);
                }
                P2PCacheMgr.getInstance().cleanAllCacheData();
              }
            }catch (Exception e) {

            }
            try{
              if(jsonObject.has("sysplayer.proxy.pp2p.cache.data.clear.vidlist")) {
                String start = jsonObject.optString("sysplayer.proxy.pp2p.cache.data.clear.vidlist","");
                if(PLg.isEnable()) {
                  PLg.d("RuntimeConfig", "accs msg to pp2p.cache.data.clear.vidlist" + start);
                }
                P2PProxyCacheUtils.clearPartCacheByVidList(start);
              }
            }catch (Exception e) {

            }
            // Starts as true so that without a region key the test below runs unconditionally;
            // once a region is given, it runs only when the regex matches.
            boolean test_region_matched = true;
            if (jsonObject.has("sysplayer.debug.proxy.pp2p.test.region")) {
              test_region_matched = false;

              String region = jsonObject.optString("sysplayer.debug.proxy.pp2p.test.region", "");
              // The p2p layer is started first because the current region_id is read from
              // P2pManager on the next line.
              if (!ProxyP2pUtil.isPp2pStarted()) {
                ProxyP2pUtil.startPp2p(false);
              }
              String region_id = P2pManager.getInstance().getValue("region_id");

              try {
                // The pushed value is used as a whole-string regular expression; a bad pattern or
                // a null region_id is swallowed and leaves the test disabled.
                if (Pattern.matches(region, region_id)) {
                  test_region_matched = true;
                }
              } catch (Throwable e) {
              }

              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to start pp2p test in region:" + region + "; current region=" + region_id + "; match=" + test_region_matched);
              }

            }

            // This block depends on fake_host_added, is_host and fake_host set by the super peer
            // block above, so that block must stay earlier in the method.
            if (jsonObject.has("sysplayer.debug.proxy.pp2p.test") && test_region_matched) {

              String data = jsonObject.optString("sysplayer.debug.proxy.pp2p.test", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to start pp2p test:" + data);
              }

              String arr[] = data.split(",");
              if (arr.length >= 3) {
                String vid = arr[0];
                long start_pos = 0, end_pos = 0;
                int carton_divider = ProxyP2pTest.getCartonDivider();
                // Unparseable positions are left as 0 and the divider keeps its current value; it
                // is written back either way.
                try {
                  start_pos = Long.parseLong(arr[1]);
                  end_pos = Long.parseLong(arr[2]);
                  if (arr.length >= 4) {
                    carton_divider = Integer.parseInt(arr[3]);
                  }
                } catch (Throwable e) {
                }
                ProxyP2pTest.setCartonDivider(carton_divider);
                // With no super peer key, a plain test starts. With one, the test starts only when
                // the given host equals the vid, and never when a third field has already cleared
                // fake_host.
                if (!fake_host_added) {
                  ProxyP2pUtil.startPp2pTest(vid, start_pos, end_pos, false, false);
                } else if (fake_host.equals(vid)) {
                  ProxyP2pUtil.startPp2pTest(vid, start_pos, end_pos, true, is_host);
                }
              }



            }

            if (jsonObject.has("sysplayer.proxy.alidrm.retry")) {
              String retry_str = jsonObject.optString("sysplayer.proxy.alidrm.retry", "");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update retry count of drm error:" + retry_str);
              }
              int retry = parseInt(retry_str);
              // Only the upper bound of 50 is enforced; negative results from parseInt are kept.
              ALI_DRM_DECODE_ERROR_RETRY = retry > 50 ? 50 : retry;
            }


            if (jsonObject.has("sysplayer.proxy.super.peer")) {
              // The default is the current ratio, so a value that does not parse leaves the
              // setting unchanged.
              String super_peer = jsonObject.optString("sysplayer.proxy.super.peer", String.valueOf(AS_SUPER_SHARED_PEER));
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update super peer:" + super_peer);
              }
              float ratio = AS_SUPER_SHARED_PEER;
              try {
                ratio = Float.parseFloat(super_peer);
              } catch (Throwable t) {

              }
              AS_SUPER_SHARED_PEER = ratio;
            }

            if (jsonObject.has("sysplayer.proxy.consult.pp2p")) {
              boolean consult = jsonObject.optBoolean("sysplayer.proxy.consult.pp2p");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update consult pp2p:" + consult);
              }
              PP2P_CONSULT_OPEN = consult;
            }
            if (jsonObject.has("p2p_dynamic_network_switch")) {
                String switchStr = jsonObject.optString("p2p_dynamic_network_switch");
              if(PLg.isEnable()) {
                PLg.d("RuntimeConfig","accs msg to update pp2p dynamic network switch:" + switchStr);
              }
              // An empty string is not forwarded, so the current switch value in P2pManager stays
              // in place.
              if (switchStr != null && switchStr.length() > 0) {
                P2pManager.getInstance().setValue("p2p_dynamic_network_switch", switchStr);
              }
            }
            if (jsonObject.has("sysplayer_proxy_cdnsniff")) {
              boolean cdn_sniff_switch = jsonObject.optBoolean("sysplayer_proxy_cdnsniff");
              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update sysplayer_proxy_cdnsniff:" + cdn_sniff_switch);
              }
              CDN_SNIFF_SWITCH = cdn_sniff_switch;
            }
            if (jsonObject.has("sysplayer_force_cdnip")) {
              try {
                JSONObject force_cdnip = jsonObject.optJSONObject("sysplayer_force_cdnip");
                Iterator<String> isp_iterator = force_cdnip.keys();
                long now = System.currentTimeMillis();
                while (isp_iterator.hasNext()) {
                  String isp = isp_iterator.next();
                  String ips[] = force_cdnip.optString(isp).split(";");
                  HashMap<String, Long> ips_map = FORCE_CDN_IP.get(isp);
                  if (ips_map == null) {
                    ips_map = new HashMap<String, Long>();
                    FORCE_CDN_IP.put(isp, ips_map);
                  } else {
                    ips_map.clear();
                  }

                  // entries come as "ip;duration" pairs; a negative duration is kept as is
                  for (int i = 0; i < ips.length; i = i + 2) {
                    if (i == ips.length - 1) {
                      break;
                    }
                    String ip = ips[i];
                    long time = parseLong(ips[i + 1]);
                    if (HttpNetTool.isIPV4(ip)) {
                      // A negative duration is stored unchanged, while a non-negative one becomes
                      // an absolute expiry: with now = 1000 and duration 600 the stored value is
                      // 1600.
                      if (time < 0) {

                      } else {
                        time = now + time;
                      }
                      ips_map.put(ip, time);
                    }
                  }
                  // An isp whose entries were all rejected as non-IPv4 is dropped entirely, so an
                  // empty map is never left behind.
                  if (ips_map.size() == 0) {
                    FORCE_CDN_IP.remove(isp);
                  }
                }
                // The raw JSON object is saved, not the filtered map, so rejected entries are
                // still present in what is stored.
                SharedPreferences settings = ProxyConfig.sContext.getSharedPreferences("force_cdnip", Context.MODE_PRIVATE);
                Editor editor = settings.edit();
                editor.putLong("time", now);
                editor.putString("cdnip", force_cdnip.toString());
                editor.apply();
              } catch (Throwable t) {
                // Any failure, including a missing or non-object value, wipes every forced ip for
                // every isp, not only the isp being parsed.
                FORCE_CDN_IP.clear();
              }

              if (PLg.isEnable()) {
                PLg.d("RuntimeConfig", "accs msg to update cdnip=" + String.valueOf(FORCE_CDN_IP));
              }
            }
            // Every key in the message, known or not, is laid over the current cloud configuration
            // and the merged map is handed to P2pManager.
            HashMap<String, String> cloud_config = new HashMap<String, String>();
            CloudConfigWrapper.getConfigValues(cloud_config);
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
              String key = keys.next().toString();
              cloud_config.put(key, jsonObject.optString(key, ""));
            }
            P2pManager.getInstance().setConfigs(cloud_config);

          } catch (Throwable t) {
            PLg.e("RuntimeConfig", "error parse accs msg", t);
          }
          // This block runs even when parsing threw partway, so whatever speed, special or time
          // values were assigned before the failure are still persisted.
          if (speed_config_changed || save_needed  || time_config_changed) {
            // The update stamp is taken here on the callback thread, before the write is queued,
            // so the stored "config.accs.u" marks when the message arrived rather than when it was
            // saved.
            LIMIT_SPEED_ON_VOD_ACCS_UPDATE = System.currentTimeMillis();
            final boolean fSpeed_config_changed=speed_config_changed;
            final boolean fSave_needed=save_needed;
            final boolean fTime_config_changed=time_config_changed;
            // Persisting is moved to the thread pool because commit() writes synchronously; the
            // runnable reads the static fields when it runs, so a later message may already have
            // replaced them.
            ThreadPool.execute(new Runnable() {
              public void run() {
                try {
                  // Only the groups flagged as changed are written, so keys for settings absent
                  // from this message keep their earlier stored values.
                  SharedPreferences prefs = ProxyConfig.sContext.getSharedPreferences("shuttle_speed_config", Context.MODE_PRIVATE);
                  Editor editor = prefs.edit();
                  if (fSpeed_config_changed) {
                    editor.putString("config.limit", LIMIT_SPEED_ON_VOD_ACCS);
                  }
                  if (fSave_needed) {
                    editor.putString("config.special", LIMIT_SPEED_ON_VOD_ACCS_SPECIAL);
                  }
                  if(fTime_config_changed){
                    editor.putString("config.time", LIMIT_SPEED_ON_VOD_ACCS_TIME);
                  }
                  editor.putLong("config.accs.u", LIMIT_SPEED_ON_VOD_ACCS_UPDATE);
                  editor.commit();
                  if (PLg.isEnable()) {
                    PLg.d("RuntimeConfig", "accs speed config saved");
                  }
                } catch (Throwable e) {
                }
              }
            });
          }
        }
      };
      try {
        // When registration throws, the listener is cleared so that a later call can try
        // registering again.
        NativeGeneralFuncsRegister.a().b("shuttle", mAccsListener);
      } catch (Throwable e) {
        mAccsListener = null;
        PLg.e("RuntimeConfig", "error register", e);
      }
    }
  }

  private static IGeneralCallbackListener mAccsListener;

  private static Runnable mStartPp2pByAccs;

}
