/*
 * Sends the proxy's HTTP GET and HEAD requests through OkHttp after swapping the URL host for an
 * address from one of several DNS paths, and can repeat a failed request through
 * NetworkSDKUtils.sendHttpRequestANet. Both paths return the same HttpWrapper type.
 * sendHttpRequest retries one attempt after another, alternating IP and host substitution.
 * sendMultiHttpRequest launches parallel detections on ThreadPool that fill a MultiHttpWrapper
 * ordered by elapsed time and wake the caller through lockObj. Resolvers write their pick into the
 * static sIP, which the request paths copy into each wrapper right after sending, so resolve and
 * send are expected to run back to back. Static tables of speeds, slow, excluded and redirect
 * addresses are fed by the interceptor and the resolvers; reader helpers such as
 * getResponseContent and cancel switch on the wrapper's netType.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import anet.channel.strategy.b;

import anetwork.channel.i;

import com.alibaba.sdk.android.httpdns.c;
import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PProxyCacheUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;
import com.yunos.tv.common.http.HttpDnsLookupHelper;
import com.yunos.tv.common.http.HttpRequestManager;
import com.yunos.tv.common.utils.DnsUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * 进行okhttp网络请求的工具类 1.主要功能是提供http请求，原理是http+ip的方式 2.有提供设置IP到dns的功能，和提供返回HTTP请求的结果的wrapper()
 * 3.提供dns解析次数及成功次数的统计
 */
public class HttpNetTool {

    private static final String TAG = "HttpNetTool";
    
    /**
     * Key looked up through netToolListener.getValueByKey; the string "true" asks sendHttpRequest
     * to force system DNS, which it does only when the runtime flag also allows it and the call is
     * not a retry.
     */
    public static final String HTTP_REQUEST_FORCE_LOACL = "force_used_local_dns";
    /**
     * Prefix that Http302OKHttPInterceptor writes at the start of HTTP302Header when it sees a
     * redirect response.
     */
    public static final String HTTP_302_HEADER = "http_302_header_str";
    /**
     * These two keys are read from the request parameter map by sendHttpRequestIP, parsed with
     * ProxyUtils.strToInt and used as millisecond timeouts; they are not removed from the map, so
     * they also go out as request headers.
     */
    public static final String HTTP_CONN_TIME = "http_conn_timeout";
    public static final String HTTP_READ_TIME = "http_read_timeout";
    /**
     * Codes stored in place of an HTTP status when sendHttpRequestIP or postHttpRequestIP catch an
     * exception; each exception type has its own code, so a caller can tell a refused connection
     * from a socket timeout.
     */
    public static final int ERROR_OPEN_CONNECTION_EXP = 930;
    public static final int ERROR_OPEN_CONNECTION_TIMEOUT = 922;
    public static final int ERROR_OPEN_SOCKET_TIMEOUT = 923;
    public static final int ERROR_OPEN_SOCKET_EXP = 932;
    /**
     * -504 covers any other exception, -505 comes from getResponseCode(null), -506 from a null
     * OkHttp response, and -507 from sendHttpRequest when the listener reports a cancel.
     */
    public static final int ERROR_CONN_IO_EXCEPTION = -504;
    public static final int ERROR_CONN_WRAPPER_IS_NULL = -505;
    public static final int ERROR_OPEN_CONNECTION_NULL = -506;
    public static final int ERROR_CONN_ASYNC_SWITCHED = -507;
    
    /**
     * Size limit for each speed table. putSpeedIp starts evicting only when a table already holds
     * more than this many entries, so a table can reach IP_COUNT + 1 entries.
     */
    public static final int IP_COUNT = 10;

    public static final int GET = 1;
    public static final int HEAD = 2;

    /**
     * @brief
     * @note http请求的方法枚举
     */
    public static enum Method {
        /**
         * sendHttpRequestIP maps HEAD to requestBuilder.head() and GET to get(); postHttpRequestIP
         * takes a method string instead.
         */
        GET, HEAD,
    }

    /**
     * @brief
     * @note 请求来源类型
     */
    public static enum SRC_TYPE {
        /**
         * YOUKU sets isYoukuSrc, which allows substitution of hosts that are already addresses and
         * the backup-domain fallbacks. OTHER keeps the original host and makes sendHttpRequest
         * send once. UNDEFINE, passed by the five-argument overload, still gets host substitution
         * and retries but with isYoukuSrc false.
         */
        YOUKU, OTHER, UNDEFINE,
    }

    /**
     * @brief
     * @note 统计次数
     */
    private static AtomicLong mChangeCount = new AtomicLong(0);
    /**
     * Process-wide counters kept in pairs: the Count field goes up on each attempt and the Suc
     * field on each attempt that produced an address. The pairs cover host substitution in the
     * request paths, the two httpdns implementations and the AMDC lookup.
     */
    private static AtomicLong mChangeSuc = new AtomicLong(0);
    private static AtomicLong mHdnsOldCount = new AtomicLong(0);
    private static AtomicLong mHdnsOldSuc = new AtomicLong(0);
    private static AtomicLong mHdnsNewCount = new AtomicLong(0);
    private static AtomicLong mHdnsNewSuc = new AtomicLong(0);
    private static AtomicLong mAmdcCount = new AtomicLong(0);
    private static AtomicLong mAmdcSuc = new AtomicLong(0);
    /**
     * The same counters kept per domain. Entries are created on first use and are only reset to
     * zero by getDnsSucCount, never removed.
     */
    private static ConcurrentHashMap<String, ChangeIpSuc> mChangeIpSuc = new ConcurrentHashMap<String, ChangeIpSuc>();
    
    /**
     * @brief
     * @note 按域名汇总的统计
     */
    private static class ChangeIpSuc {
        /**
         * Per-domain copy of the eight process-wide counters, moved in step with them by
         * increaseIpCount.
         */
        private AtomicLong mChangeCount = new AtomicLong(0);
        private AtomicLong mChangeSuc = new AtomicLong(0);
        private AtomicLong mHdnsOldCount = new AtomicLong(0);
        private AtomicLong mHdnsOldSuc = new AtomicLong(0);
        private AtomicLong mHdnsNewCount = new AtomicLong(0);
        private AtomicLong mHdnsNewSuc = new AtomicLong(0);
        private AtomicLong mAmdcCount = new AtomicLong(0);
        private AtomicLong mAmdcSuc = new AtomicLong(0);
    }
    
    /* isFail为true时累加请求次数，为false时累加成功次数，同时按域名累加 */
    private static void increaseIpCount(final String domain,final boolean isFail, int type){
        
        // type selects the counter pair, and a type other than the four GETIP_ constants changes
        // no counter. Callers record the attempt with isFail true and, once they hold an address,
        // call again with false, so Count minus Suc is the number of attempts that produced
        // nothing.
        if (type == GETIP_RETRY) {
            if (isFail) {
                mChangeCount.incrementAndGet();
            } else {
                mChangeSuc.incrementAndGet();
            }
        } else if (type == GETIP_HTTPDNS_NEW) {
            if (isFail) {
                mHdnsNewCount.incrementAndGet();
            } else {
                mHdnsNewSuc.incrementAndGet();
            }
        } else if (type == GETIP_HTTPDNS_OLD) {
            if (isFail) {
                mHdnsOldCount.incrementAndGet();
            } else {
                mHdnsOldSuc.incrementAndGet();
            }
        } else if (type == GETIP_AMDC) {
            if (isFail) {
                mAmdcCount.incrementAndGet();
            } else {
                mAmdcSuc.incrementAndGet();
            }
        }
        
        // Per-domain bookkeeping is skipped for an empty domain; a missing entry is created and
        // stored before it is incremented.
        if (!TextUtils.isEmpty(domain)) {
            ChangeIpSuc ci = mChangeIpSuc.get(domain);
            if (ci == null) {
                ci = new ChangeIpSuc();
                mChangeIpSuc.put(domain, ci);
            }
            if (type == GETIP_RETRY) {
                if (isFail) {
                    ci.mChangeCount.incrementAndGet();
                } else {
                    ci.mChangeSuc.incrementAndGet();
                }
            } else if (type == GETIP_HTTPDNS_NEW) {
                if (isFail) {
                    ci.mHdnsNewCount.incrementAndGet();
                } else {
                    ci.mHdnsNewSuc.incrementAndGet();
                }
            } else if (type == GETIP_HTTPDNS_OLD) {
                if (isFail) {
                    ci.mHdnsOldCount.incrementAndGet();
                } else {
                    ci.mHdnsOldSuc.incrementAndGet();
                }
            } else if (type == GETIP_AMDC) {
                if (isFail) {
                    ci.mAmdcCount.incrementAndGet();
                } else {
                    ci.mAmdcSuc.incrementAndGet();
                }
            }
        }
        
    }
    
    /**
     * Reads and resets each counter with getAndSet(0), so a call reports only what happened since
     * the previous call. The eight totals go in under play_ keys, and the per-domain values are
     * nested as one JSON object per domain and stored as a single string under play_domains. An
     * exception yields null rather than a partial map, and counters already reset stay reset.
     */
    static public HashMap<String,String> getDnsSucCount(){
        HashMap<String, String> ret = null;
        try {
            long changeTotal = mChangeCount.getAndSet(0);
            long changeSuc = mChangeSuc.getAndSet(0);
            long hdnsNew = mHdnsNewCount.getAndSet(0);
            long hdnsNewSuc = mHdnsNewSuc.getAndSet(0);
            long hdnsOld = mHdnsOldCount.getAndSet(0);
            long hdnsOldSuc = mHdnsOldSuc.getAndSet(0);
            long amdcCount = mAmdcCount.getAndSet(0);
            long amdcSuc = mAmdcSuc.getAndSet(0);
            
            ret = new HashMap<String, String>();
            
            ret.put("play_changeCount", String.valueOf(changeTotal));
            ret.put("play_changeSuc", String.valueOf(changeSuc));
            ret.put("play_hdnsNewCount", String.valueOf(hdnsNew));
            ret.put("play_hdnsNewSuc", String.valueOf(hdnsNewSuc));
            ret.put("play_hdnsOldCount", String.valueOf(hdnsOld));
            ret.put("play_hdnsOldSuc", String.valueOf(hdnsOldSuc));
            ret.put("play_amdcCount", String.valueOf(amdcCount));
            ret.put("play_amdcSuc", String.valueOf(amdcSuc));
            
            JSONObject json = new JSONObject();
            for (Entry<String,ChangeIpSuc> entry : mChangeIpSuc.entrySet()) {
                String key = entry.getKey();
                ChangeIpSuc value = entry.getValue();
                
                if (value != null) {
                    // The local variables are reused for each domain; the process-wide totals were
                    // already put into ret above, so overwriting them here does not change those
                    // entries.
                    changeTotal = value.mChangeCount.getAndSet(0);
                    changeSuc = value.mChangeSuc.getAndSet(0);
                    hdnsNew = value.mHdnsNewCount.getAndSet(0);
                    hdnsNewSuc = value.mHdnsNewSuc.getAndSet(0);
                    hdnsOld = value.mHdnsOldCount.getAndSet(0);
                    hdnsOldSuc = value.mHdnsOldSuc.getAndSet(0);
                    amdcCount = value.mAmdcCount.getAndSet(0);
                    amdcSuc = value.mAmdcSuc.getAndSet(0);
                    
                    JSONObject item = new JSONObject();
                    item.put("changeCount", changeTotal);
                    item.put("changeSuc", changeSuc);
                    item.put("hdnsNewCount", hdnsNew);
                    item.put("hdnsNewSuc", hdnsNewSuc);
                    item.put("hdnsOldCount", hdnsOld);
                    item.put("hdnsOldSuc", hdnsOldSuc);
                    item.put("amdcCount", amdcCount);
                    item.put("amdcSuc", amdcSuc);
                    // A domain with no activity since the last call still appears, with all eight
                    // values zero, because entries stay in the map.
                    json.put(key, item);
                }
            }
            ret.put("play_domains", json.toString());
        } catch (Throwable e) {
            ret = null;
        }      
        return ret;
    } 

    /**
     * 一次http请求的结果
     */
    public static class HttpWrapper {
        /**
         * netType tells which response field is filled: OKHTTP_TYPE uses okResponse and ANET_TYPE
         * uses anetResponse. Every reader helper at the bottom of the class switches on it and
         * treats any other value as having no response.
         */
        public static final int OKHTTP_TYPE = 1;
        public static final int ANET_TYPE = 2;

        int netType;
        String requestUrl;
        /**
         * Defaults describe a request that used httpdns with no known address and no backup URL.
         * sendMultiRequest overwrites dnstype, bkUrl and the address; sendHttpRequest only
         * overwrites the address.
         */
        String dnstype = "httpdns";
        /**
         * getIP treats this placeholder as unknown and falls back to the shared sIP.
         */
        String dnsIp = "0.0.0.0";
        /**
         * A string rather than a flag; the values set in this class are "true", "false" and
         * "pcdn".
         */
        String bkUrl = "false";
        boolean isyoukusrc = true;
        /**
         * success and useTime are set only by sendRequest and sendMultiRequest, and only on a
         * successful response. useTime stays -1 otherwise, and MultiHttpWrapper orders its entries
         * by it.
         */
        boolean success = false;
        long useTime = -1;

        int responseCode;
        Response okResponse;
        i anetResponse;
        /**
         * Location of the last redirect the interceptor saw during the request, or null when there
         * was none.
         */
        String redirectUrl;
        String message;

        /**
         * success, dnstype, dnsIp, bkUrl and useTime keep their field defaults; callers set them
         * afterwards.
         */
        public HttpWrapper(int netType, String requestUrl, Response okResponse, i anetResponse, int responseCode,
                String message) {
            super();
            this.netType = netType;
            this.requestUrl = requestUrl;
            this.okResponse = okResponse;
            this.anetResponse = anetResponse;
            this.responseCode = responseCode;
            this.message = message;
        }

        public int getResponseCode() {
            return responseCode;

        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public Response getOkResponse() {
            return okResponse;
        }

        public void setOkResponse(Response okResponse) {
            this.okResponse = okResponse;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public i getAnetResponse() {
            return anetResponse;
        }

        public void setAnetResponse(i anetResponse) {
            this.anetResponse = anetResponse;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public void setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public int getNetType() {
            return netType;
        }

        public void setNetType(int netType) {
            this.netType = netType;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public long getUseTime() {
            return useTime;
        }

        public void setUseTime(long useTime) {
            this.useTime = useTime;
        }

        public String getDnsIp() {
            return dnsIp;
        }

        public void setDnsIp(String dnsIp) {
            this.dnsIp = dnsIp;
        }

        public void setDnstype(String dnstype) {
            this.dnstype = dnstype;
        }

        public String getDnstype() {
            return dnstype;
        }

        public String getBkUrl() {
            return bkUrl;
        }

        public void setBkUrl(String bkUrl) {
            this.bkUrl = bkUrl;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isIsyoukusrc() {
            return isyoukusrc;
        }

        public void setIsyoukusrc(boolean isyoukusrc) {
            this.isyoukusrc = isyoukusrc;
        }

    }

    /**
     * 多路请求的结果，按耗时排序，最多保留6个，对外表现为第一个结果
     */
    public static class MultiHttpWrapper extends HttpWrapper {
        /**
         * Results ordered by useTime, fastest first, with at most six kept. The overridden getters
         * read index 0, so this object reports the fastest kept result. The setters here write
         * this object's own fields, which those getters do not read.
         */
        ArrayList<HttpWrapper> mWrappers = new ArrayList<HttpWrapper>();

        /**
         * Starts the list with the given wrapper. The superclass fields copy only type, URL,
         * responses, code and message, so isSuccess on this object itself stays false; callers
         * check getHttpWrapper(0).isSuccess() instead.
         */
        public MultiHttpWrapper(HttpWrapper wrapper) {
            super(wrapper.getNetType(), wrapper.getRequestUrl(), wrapper.getOkResponse(), wrapper.getAnetResponse(),
                    wrapper.getResponseCode(), wrapper.getMessage());
            mWrappers.add(wrapper);
        }

        /**
         * Inserts before the first entry that took longer, so equal times keep their arrival
         * order. Example: times [40, 90, 120] and a new 100 give index 2 and [40, 90, 100, 120]. A
         * result slower than all entries is appended only while fewer than six are held, and an
         * insertion that makes seven drops the slowest.
         */
        public void addHttpWrapper(HttpWrapper wrapper) {
            if (mWrappers.size() != 0) {
                int index = -1;
                int j = 0;
                for (HttpWrapper wp : mWrappers) {
                    if (wp.getUseTime() > wrapper.getUseTime()) {
                        index = j;
                        break;
                    }
                    j++;
                }

                if (index >= 0) {
                    mWrappers.add(index, wrapper);
                } else {
                    if (mWrappers.size() < 6) {
                        mWrappers.add(wrapper);
                    }
                }
                if (mWrappers.size() > 6) {
                    mWrappers.remove(mWrappers.size() - 1);
                } else if (mWrappers.size() == 0) {
                    mWrappers.add(wrapper);
                }
            } else {
                mWrappers.add(wrapper);
            }
        }

        /**
         * Returns null for an index outside the list, so callers test index 0 for null instead of
         * checking the size.
         */
        public HttpWrapper getHttpWrapper(int index) {
            if (index >= 0 && index < mWrappers.size()) {
                return mWrappers.get(index);
            }
            return null;
        }

        public ArrayList<HttpWrapper> getmWrappers() {
            return mWrappers;
        }

        /**
         * Each overridden getter below reads the entry at index 0 and returns 0, null or an empty
         * string when the list is empty; getRedirectUrl gives an empty string rather than null in
         * that case.
         */
        public int getResponseCode() {
            return mWrappers.size() > 0 ? mWrappers.get(0).responseCode : 0;
        }

        /**
         * Writes this object's own field, which getResponseCode above does not read.
         */
        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public Response getOkResponse() {
            return mWrappers.size() > 0 ? mWrappers.get(0).okResponse : null;
        }

        public void setOkResponse(Response okResponse) {
            this.okResponse = okResponse;
        }

        public String getMessage() {
            return mWrappers.size() > 0 ? mWrappers.get(0).message : "";
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public i getAnetResponse() {
            return mWrappers.size() > 0 ? mWrappers.get(0).anetResponse : null;
        }

        public void setAnetResponse(i anetResponse) {
            this.anetResponse = anetResponse;
        }

        public String getRequestUrl() {
            return mWrappers.size() > 0 ? mWrappers.get(0).requestUrl : "";
        }

        public void setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
        }

        public int getNetType() {
            return mWrappers.size() > 0 ? mWrappers.get(0).netType : 0;
        }

        public void setNetType(int netType) {
            this.netType = netType;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getRedirectUrl() {
            return mWrappers.size() > 0 ? mWrappers.get(0).redirectUrl : "";
        }

        /**
         * Lists each kept entry with its index, time, success flag, address, backup flag and DNS
         * type for the sendMultiHttpRequest log line; each item ends with a comma, including the
         * last.
         */
        @Override
        public String toString() {
            String value = "[";
            int index = 0;
            for (HttpWrapper hw : mWrappers) {
                String item = "{index = " + index + ", useTime = " + hw.useTime + ", success = " + hw.success + ", ip="
                        + hw.dnsIp + ", useBackup = " + hw.getBkUrl() + ", dnstype = " + hw.getDnstype() + "},";
                index++;
                value = value + item;
            }
            value += "]";
            return value;
        }

    }

    /**
     * One sample per address: mSpeed as given to putHttpSpeedIP, or 0 for redirect entries, and
     * mUpdate as a System.nanoTime() value that the timeout checks compare against.
     */
    private static class SpeedInfo {
        private float mSpeed;
        private long mUpdate;

        private SpeedInfo(float speed, long time) {
            mSpeed = speed;
            mUpdate = time;
        }

        @Override
        public String toString() {
            return "[" + mSpeed + ", " + mUpdate + "]";
        }
    }

    /**
     * Description of the last redirect response, built by the interceptor and reset to empty by
     * sendHttpRequestIP and cancel. It is one static field for all requests, so concurrent
     * requests overwrite each other's value.
     */
    public static String HTTP302Header = "";
    /**
     * Address most recently chosen by any resolver or substitution method. The request paths copy
     * it into the wrapper with setDnsIp after sending; as shared static state, it holds whatever
     * any thread wrote last.
     */
    private static String sIP;
    /**
     * Domain passed to the last getIpFromDomainNameByHttpdns call; getDomain returns it, or "none"
     * when it is empty.
     */
    private static String sDomain;
    /**
     * Read once at class load; when the property is "1", changeIPAddress and changeIPFromHost
     * return URLs unchanged.
     */
    private static final boolean DEBUGHTTPDNS = "1".equals(SysProp.get("debug.proxy.httpdns", "0"));
    /**
     * When this property is "true", getIpFromDomainName first looks the domain up in
     * HttpDnsLookupHelper.c and then in a system property named after the domain.
     */
    private static final boolean DEBUG_DNS2 = "true".equals(SysProp.get("debug.ottsdk.dns_host", "false"));
    


    /**
     * -1 leaves the resolver choice to runtime config and TTID patterns. 0 forces system DNS, 1
     * httpdns and 2 the AMDC path in getIpFromDomainName. Any value other than -1 also changes
     * which branch sendMultiRequest and sendMultiHttpRequest take.
     */
    public static int HTTP_NET_TOOL_REQUEST_TYPE = -1;

    /**
     * Speed tables keyed by IPv4 address. putHttpSpeedIP puts addresses for dynamic TS domains and
     * isAliIp hosts in the dynamic table and addresses for static TS domains in the static one.
     * Reads and writes in this class lock on the map itself.
     */
    public static HashMap<String, SpeedInfo> IP_SPEED_LIST_DYNAMIC = new HashMap<String, SpeedInfo>();
    public static HashMap<String, SpeedInfo> IP_SPEED_LIST_STATIC = new HashMap<String, SpeedInfo>();
    /**
     * Redirect target addresses seen with the query parameter ali_redirect_ex_ra=1; a value of 2
     * clears the table. convertRedirect302IpToString joins its keys for the Cdnra header.
     */
    public static HashMap<String, SpeedInfo> IP_FOR_302_ALI_REDIRECT_EX_RA_1 = new HashMap<String, SpeedInfo>();
    /**
     * Set lazily by getSpeedIpTimeout; -1 means not read yet, and after the first read it holds
     * nanoseconds.
     */
    private static long IP_TIMEOUT = -1;
    /**
     * Default lifetime of redirect entries in seconds, used when the cloud config key is absent.
     */
    private static long IP_302TIME_OUT = 2 * 60;
    /**
     * nanoTime of the last restore. Only restoreSpeedIp writes these, so the interval check in
     * saveSpeedIp measures time since the restore.
     */
    private static long DYNAMIC_LAST_SAVE_TIME = 0;
    private static long STATIC_LAST_SAVE_TIME = 0;
    /**
     * Timeout count per address, raised by notifySlowIp and cleared by removeSlowIp; once a count
     * exceeds NET_TOOL_HTTPDNS_RETRY_COUNT the address joins EXCLUDE_IP.
     */
    public static ConcurrentHashMap<String, AtomicInteger> SLOW_IP = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * IPv4 hosts that answered with a redirect. getHttpSpeedIP searches the table for one of these
     * even when the address itself is not in the table.
     */
    private static HashSet<String> IP_OF_302_SERVER = new HashSet<String>();
    /**
     * Set once any YOUKU-source request gets a redirect and not cleared in this class. Together
     * with NET_TOOL_USE_BKUP_TS_DOMAIN it enables the backup TS domain fallback in changeIPAddress
     * and changeIPFromHost.
     */
    private static boolean YK_HAS_302 = false;
    /**
     * Addresses that resolvers skip when another candidate exists, and that speed-table picks do
     * not return.
     */
    private static HashSet<String> EXCLUDE_IP = new HashSet<String>();
    /**
     * Last non-negative tcount given to notifySlowIp; the fallback paths switch addresses only
     * when it exceeds NET_TOOL_HTTPDNS_RETRY_COUNT.
     */
    private static int LOADING_COUNT = 0;
    /**
     * Monitor shared by every sendMultiHttpRequest call and detection: detections notify it when
     * done and callers wait on it with a timeout. sendRequest also uses it for a 1 ms pause
     * between attempts.
     */
    final static Object lockObj = new Object();



    /**
     * Built once by getDefaultHttpClient; each request derives its own builder from it.
     */
    private static OkHttpClient DEFAULT_HTTP_CLIENT = null;
    /**
     * -1 until the debug.nettool.oldclient property has been read, then 1 or 0.
     */
    private static int DEBUG_USE_OLD_CLIENT = -1;
    /**
     * Assigned from DnsUtils.a(ProxyConfig.sContext) the first time the USE_ALIYUN_DNSSDK path
     * runs.
     */
    private static c HTTP_DNS_CLIENT = null;

    /**
     * Addresses stored by the background refreshes of the async lookup modes, one map per
     * resolver. A foreground call reads its map first and schedules a refresh, so the value it
     * returns can come from an earlier lookup.
     */
    static ConcurrentHashMap<String, String> sHttpDnsDomIPMap = new ConcurrentHashMap<String, String>();
    static ConcurrentHashMap<String, String> sNetworkDomIPMap = new ConcurrentHashMap<String, String>();
    static ConcurrentHashMap<String, String> sLocalDomIPMap = new ConcurrentHashMap<String, String>();
    
    /**
     * Debug address rotation: getDebugCatonIP takes from UNUSED and records in USED, and moves
     * USED back into UNUSED once UNUSED runs dry.
     */
    public static ArrayList<String> DEBUG_CATON_IP_UNUSED = new ArrayList<String>();
    public static ArrayList<String> DEBUG_CATON_IP_USED= new ArrayList<String>();

    /**
     * Ignores empty, 0.0-prefixed and non-IPv4 addresses. The domain, not the address, chooses the
     * table: dynamic TS domains and isAliIp hosts go to the dynamic table, static TS domains to
     * the static one, and any other domain records nothing. A save is scheduled only when
     * putSpeedIp changed the table.
     */
    public static void putHttpSpeedIP(String domain, String ip, float speed) {
        if (PLg.isEnable()) {
            PLg.d(TAG, "putHttpSpeedIP host=" + domain + "; ip=" + ip + "; speed=" + speed);
        }
        if (TextUtils.isEmpty(ip) || ip.startsWith("0.0")) {
            return;
        }
        if (!isIPV4(ip)) {
            return;
        }
        // 动态ts域名或阿里ip放进动态列表，静态ts域名放进静态列表
        if (TextUtils.isEmpty(RuntimeConfig.getNextDynamicTsDomain(domain))
                && !RuntimeConfig.isAliIp(domain)) {
            if (!TextUtils.isEmpty(RuntimeConfig.getNextStaticTsDomain(domain))) {
                if (putSpeedIp(IP_SPEED_LIST_STATIC, ip, speed)) {
                    saveSpeedIp(false);
                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "putHttpSpeedIP static=" + IP_SPEED_LIST_STATIC);
                }
            }
            
        } else {
            if (putSpeedIp(IP_SPEED_LIST_DYNAMIC, ip, speed)) {
                saveSpeedIp(true);
            }
            if (PLg.isEnable()) {
                PLg.d(TAG, "putHttpSpeedIP dynamic=" + IP_SPEED_LIST_DYNAMIC);
            }
        }
    }

    /**
     * A negative tcount leaves LOADING_COUNT unchanged, which is how sendHttpRequestIP calls this.
     * Example with NET_TOOL_HTTPDNS_RETRY_COUNT at 2: the third report for one address raises its
     * count to 3 and adds it to EXCLUDE_IP. Input that is not IPv4, such as a host name, only
     * updates LOADING_COUNT.
     */
    public static void notifySlowIp(String ip, int tcount) {
        try {
            if (tcount >= 0) {
                LOADING_COUNT = tcount;
            }
            if (isIPV4(ip)) {
                AtomicInteger ai = SLOW_IP.get(ip);
                if (ai == null) {
                    ai = new AtomicInteger(1);
                    SLOW_IP.put(ip, ai);
                } else {
                    ai.incrementAndGet();
                }
                if (ai.get() > RuntimeConfig.NET_TOOL_HTTPDNS_RETRY_COUNT) {
                    EXCLUDE_IP.add(ip);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 从 slow ip和 exclude ip列表中删除该ip
     * 
     * @param ip
     */
    public static void removeSlowIp(String ip) {
        // After removal the next notifySlowIp for this address starts again at 1.
        SLOW_IP.remove(ip);
        EXCLUDE_IP.remove(ip);
    }

    /**
     * Reads the lifetime in seconds once and caches it, so later config changes are not picked up.
     * After the floor is applied, the value is multiplied by 10^9 to match System.nanoTime(); for
     * example, 7200 seconds becomes 7,200,000,000,000 ns.
     */
    private static long getSpeedIpTimeout() {
        if (IP_TIMEOUT < 0) {
            // 默认timeout为5个小时
            IP_TIMEOUT = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.speed.ip.timeout", 5 * 60 * 60);
            if (IP_TIMEOUT < 60 * 60) {// 下限1小时
                IP_TIMEOUT = 1 * 60 * 60;
            }
            IP_TIMEOUT = IP_TIMEOUT * 1000 * 1000000;
        }
        return IP_TIMEOUT;
    }

    /**
     * Unlike the speed timeout, this value is read from config on each call. The seconds value,
     * floored at two minutes, is converted to nanoseconds: the default 120 gives 120,000,000,000
     * ns.
     */
    private static long getRedirect302IpTimeout() {
        long timeout = CloudConfigWrapper.getConfigLongValue("sysplayer.proxy.ip302.timeout", IP_302TIME_OUT);
        if (timeout < 2 * 60) {// 下限2分钟
            timeout = 2 * 60;
        }
        return timeout * 1000 * 1000000;
    }

    /**
     * An address already in the table is overwritten with the new speed and time. For a new
     * address into a full table, the scan stops at the first expired entry and evicts it;
     * otherwise it evicts the slowest entry that is strictly slower than the new speed. If none is
     * slower, nothing is added and false is returned. Example: with a slowest entry of 3.0, a new
     * 2.5 is dropped, but a new 4.0 replaces the 3.0 entry.
     */
    private static boolean putSpeedIp(HashMap<String, SpeedInfo> map, String ip, float speed) {
        boolean update = false;
        long current_time = System.nanoTime();
        synchronized (map) {
            if (map.size() > IP_COUNT && !map.containsKey(ip)) {// 超过10个ip，删除一个过期或速度最慢的ip
                String minip = null;
                float minspeed = speed;
                Iterator<Entry<String, SpeedInfo>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<String, SpeedInfo> entry = it.next();
                    SpeedInfo si = entry.getValue();
                    float entryspeed = si.mSpeed;
                    if (entry.getValue().mUpdate + getSpeedIpTimeout() < current_time) {
                        // 发现已经过期的ip，直接删除
                        minip = entry.getKey();
                        break;
                    } else if (entryspeed < minspeed) {
                        minspeed = entryspeed;
                        minip = entry.getKey();
                    }
                }
                if (minip != null) {
                    map.remove(minip);
                } else {
                    return update; // 目前没有更慢的ip地址，所以不加进去了
                }
            }
            map.put(ip, new SpeedInfo(speed, current_time));
            update = true;
        }
        return update;
    }

    /**
     * If any stored entry is older than the redirect timeout, the whole table is cleared before
     * adding, so the table only holds addresses from the current window. It always returns true.
     */
    private static boolean putRedirect302Ip(HashMap<String, SpeedInfo> map, String ip) {
        boolean update = false;
        long current_time = System.nanoTime();
        synchronized (map) {
            boolean isTimeout = false;
            Iterator<Entry<String, SpeedInfo>> it = map.entrySet().iterator();
            long timeout = getRedirect302IpTimeout();
            while (it.hasNext()) {
                Entry<String, SpeedInfo> entry = it.next();
                if (entry.getValue().mUpdate + timeout < current_time) {
                    isTimeout = true;
                    break;
                }
            }
            if (isTimeout) {
                map.clear();
            }
            map.put(ip, new SpeedInfo(0, current_time));
            update = true;
        }
        return update;
    }

    /**
     * Does nothing unless STORE_SPEED_IP is on and at least STORE_SPEED_IP_INTERVAL seconds have
     * passed since the restore. The write runs on ThreadPool from a copy of the table, replaces
     * the whole preference file, and stores each entry as "ip,speed" without its update time.
     */
    private static void saveSpeedIp(final boolean dynamic) {
        boolean save = RuntimeConfig.STORE_SPEED_IP;
        long cur_time = System.nanoTime();
        long last_time = dynamic ? DYNAMIC_LAST_SAVE_TIME : STATIC_LAST_SAVE_TIME;
        if (!save) {
            return;
        }
        if (cur_time - last_time < RuntimeConfig.STORE_SPEED_IP_INTERVAL * 1000000000l) {
            return;
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, SpeedInfo> map = dynamic ? new HashMap<String, SpeedInfo>(IP_SPEED_LIST_DYNAMIC)
                            : new HashMap<String, SpeedInfo>(IP_SPEED_LIST_STATIC);
                    SharedPreferences preferences = ProxyConfig.sContext.getSharedPreferences(dynamic ? "dynamic_ip"
                            : "static_ip", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    // Clearing first drops entries evicted since the last save, so the file
                    // mirrors the copied table.
                    edit.clear();
                    int index = 0;
                    Iterator<Entry<String, SpeedInfo>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<String, SpeedInfo> entry = it.next();
                        String content = entry.getKey() + "," + entry.getValue().mSpeed;
                        // Keys run 0, 1, 2 and so on, because restoreSpeedIp stops reading at the
                        // first missing key.
                        edit.putString("" + index++, content);
                    }
                    edit.commit();
                } catch (Throwable t) {

                }

            }
        });
    }

    /**
     * 从SharedPreferences恢复ip测速列表
     */
    public static void restoreSpeedIp() {
        // The worker checks the save time again and sets both save times before reading, so a call
        // that arrives after that point does nothing. Each stored address must pass
        // testIpReachable before it goes back into its table, and restored entries get the current
        // time, not their original one.
        if (DYNAMIC_LAST_SAVE_TIME <= 0 && RuntimeConfig.STORE_SPEED_IP) {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "restore: last save time=" + DYNAMIC_LAST_SAVE_TIME);
                    }
                    if (DYNAMIC_LAST_SAVE_TIME <= 0) {
                        DYNAMIC_LAST_SAVE_TIME = STATIC_LAST_SAVE_TIME = System.nanoTime();
                        // Reads keys 0 through 9 of each file and stops at the first empty one.
                        int max = 10;
                        for (int j = 0; j < 2; j++) {
                            try {
                                SharedPreferences preferences = ProxyConfig.sContext.getSharedPreferences(
                                        j == 0 ? "dynamic_ip" : "static_ip", Context.MODE_PRIVATE);
                                for (int i = 0; i < max; i++) {
                                    String content = preferences.getString(i + "", "");
                                    if (TextUtils.isEmpty(content)) {
                                        break;
                                    }
                                    // An entry that does not split into exactly two parts is
                                    // skipped, and a bad number is caught below and logged; either
                                    // way the loop goes on to the next key.
                                    String[] strings = content.split(",");
                                    if (strings == null || strings.length != 2) {
                                        continue;
                                    }
                                    String ip = strings[0];
                                    try {
                                        float speed = Float.parseFloat(strings[1]);
                                        if (PLg.isEnable()) {
                                            PLg.d(TAG, "restore: ip=" + ip + "; speed=" + speed);
                                        }
                                        // Each check can block for up to 100 ms, so twenty entries
                                        // can take about two seconds; the whole restore runs on
                                        // ThreadPool, off the caller's thread.
                                        if (testIpReachable(ip)) {
                                            putSpeedIp(j == 0 ? IP_SPEED_LIST_DYNAMIC : IP_SPEED_LIST_STATIC, ip, speed);
                                        } else {
                                            PLg.e(TAG, "restore: not reachable ip=" + ip);
                                        }
                                    } catch (Throwable e) {
                                        if (PLg.isEnable()) {
                                            PLg.d(TAG, "restore error 2", e);
                                        }
                                    }
                                }
                                if (j == 0) {
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "after restore, dynamic ip=" + IP_SPEED_LIST_DYNAMIC);
                                    }
                                } else {
                                    if (PLg.isEnable()) {
                                        PLg.d(TAG, "after restore, static ip=" + IP_SPEED_LIST_STATIC);
                                    }
                                }
                            } catch (Throwable t) {
                                PLg.e(TAG, "error restore", t);
                            }
                        }
                    }
                }
            });
        } else {
            if (PLg.isEnable()) {
                PLg.d(TAG, "fail to restore");
            }
        }
    }

    /**
     * Tries a plain TCP connect to port 80 with a 100 ms timeout and reports whether it connected.
     * Any failure, including a malformed address, yields false, and the socket is closed in
     * finally.
     */
    public static boolean testIpReachable(String ip) {
        Socket s = null;
        boolean reachable = false;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(ip, 80), 100);
            reachable = s.isConnected();
        } catch (Throwable t) {
            if (PLg.isEnable()) {
                PLg.d(TAG, "error testIpReachable", t);
            }
        } finally {
            try {
                s.close();
            } catch (Throwable t) {
                // ignore
            }
        }

        return reachable;
    }

    /**
     * Returns defaultIP unless it is in the table itself or is a known redirect server. In that
     * case entries are sorted fastest first, and the first one that is unexpired, non-empty,
     * different from defaultIP and not in exclude wins. Example: table {A: 5, B: 8, C: 2},
     * defaultIP A and exclude {B} give C. A null exclude set excludes nothing.
     */
    public static String getHttpSpeedIP(HashMap<String, SpeedInfo> map, String defaultIP, HashSet<String> exclude) {
        String max = defaultIP;
        long current_time = System.nanoTime();
        synchronized (map) {
            if (map.containsKey(defaultIP) || IP_OF_302_SERVER.contains(defaultIP)) {
                try {
                    List<Map.Entry<String, SpeedInfo>> infoIds = new ArrayList<Map.Entry<String, SpeedInfo>>(
                            map.entrySet());
                    Collections.sort(infoIds, new Comparator<Map.Entry<String, SpeedInfo>>() {
                        public int compare(Map.Entry<String, SpeedInfo> o1, Map.Entry<String, SpeedInfo> o2) {
                            return (o1.getValue().mSpeed < o2.getValue().mSpeed) ? 1 : (o1.getValue().mSpeed > o2
                                    .getValue().mSpeed) ? -1 : 0;
                        }
                    });

                    for (int i = 0; i < infoIds.size(); i++) {
                        Entry<String, SpeedInfo> maxEntry = infoIds.get(i);
                        if (maxEntry != null
                                && maxEntry.getValue().mUpdate + getSpeedIpTimeout() > current_time
                                && !TextUtils.isEmpty(maxEntry.getKey())
                                && !defaultIP.equals(maxEntry.getKey())
                                && (exclude == null || !exclude.contains(maxEntry.getKey()))) {
                            max = maxEntry.getKey();
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "getHttpSpeedIP  findSpeedIP : " + max + " with exclude=" + exclude);
                            }
                            break;
                        }
                    } /* End for */
                } catch (Throwable t) {

                } /* End try/catch */
            } else {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "getHttpSpeedIP no Contains.");
                }
            }
        }
        return max;
    }

    /**
     * The caller's change flag goes into the retry slot, and the ANet fallback flag is fixed at
     * true.
     */
    public static HttpWrapper sendHttpRequest(String reqUrl, Map<String, String> requestParams, boolean change,
            final SRC_TYPE srcType) {
        return sendHttpRequest(reqUrl, requestParams, true, Method.GET, change, null, srcType);
    }

    /**
     * Listener overload: GET, with ANet fallback on and retry off.
     */
    public static HttpWrapper sendHttpRequest(String reqUrl, Map<String, String> requestParams, netToolListener listener,
            final SRC_TYPE srcType) {
        return sendHttpRequest(reqUrl, requestParams, true, Method.GET, false, listener, srcType);
    }

    /**
     * Same defaults for the parallel path: GET, fallback flag true, m3u8 false.
     */
    public static MultiHttpWrapper sendMultiHttpRequest(String reqUrl, Map<String, String> requestParams,
            multiNnetToolListener listener, SRC_TYPE srcType) {
        return sendMultiHttpRequest(reqUrl, requestParams, true, Method.GET, false, listener, srcType);
    }

    /**
     * changeIP becomes the ANet fallback flag and m3u8 becomes retry. The source type is UNDEFINE,
     * so host substitution still runs but isYoukuSrc is false.
     */
    public static HttpWrapper sendHttpRequest(String reqUrl, Map<String, String> requestParams, boolean changeIP,
            Method method, boolean m3u8) {
        return sendHttpRequest(reqUrl, requestParams, changeIP, method, m3u8, null, SRC_TYPE.UNDEFINE);
    }

    /**
     * Makes up to three attempts for remote, non-OTHER requests (two when the listener's request
     * index is above 0) and one otherwise, stopping at the first success. Each attempt copies the
     * headers, rewrites the URL with changeIPAddress or changeHostAddress according to the index
     * and attempt number, and sends it. On failure with change set, the attempt is repeated once
     * through the ANet path. The last wrapper is returned.
     */
    public static HttpWrapper sendHttpRequest(final String reqUrl, Map<String, String> requestParams, boolean change,
            Method method, boolean retry, netToolListener listener, final SRC_TYPE srcType) {
        int requestIndex = listener != null ? listener.getRequestIndex() : 0;
        // tryOther makes changeIPAddress look for a better address in the speed tables. It starts
        // true for a later request index (above 0 with NET_TOOL_SPEED_IP_FIRST on, above 1
        // otherwise) unless retry is set, and becomes true after any failed attempt when retry is
        // false.
        boolean tryOther = requestIndex > (RuntimeConfig.NET_TOOL_SPEED_IP_FIRST ? 0 : 1) && !retry;
        String forceLocal = listener != null ? listener.getValueByKey(HTTP_REQUEST_FORCE_LOACL) : null;
        boolean isForceLoacl = "true".equals(forceLocal);
        // System DNS is forced only when the listener asks for it,
        // PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS is on and this is not a retry;
        // getIpFromDomainName honours the flag only while the request type is unset.
        boolean forceLocalDns = isForceLoacl && RuntimeConfig.PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS && !retry;
        if(PLg.isEnable()) {
            PLg.d(TAG, "sendHttpRequest SRC_TYPE " + srcType + " ,forceUsedLocalDns : " + forceLocalDns + " ,isM3U8Request : " + retry);
        }
        
        // Requests already aimed at the loopback proxy are sent once and never rewritten.
        boolean isLocal = reqUrl != null && reqUrl.startsWith("http://127.0.0.1:");
        // Example: request index 0 gives three attempts, index 1 or higher gives two.
        int tryTime = (!isLocal && srcType != SRC_TYPE.OTHER) ? (requestIndex > 0 ? 2 : 3)
                : 1;


        boolean isYoukuSrc = srcType == SRC_TYPE.YOUKU;
        // A caller-supplied Fun-X-Proto-Info header is kept on the first attempt and replaced on
        // later attempts only when TsMemoryManager provides a value.
        String originFunXProto = requestParams != null ? requestParams.get("Fun-X-Proto-Info") : null;

        // Computed once from the original URL and passed to TsMemoryManager.getFun_X_Proto_Info
        // with each attempt's index.
        int m3u8Key = LocalServerHelp.findM3u8KeyFromLocalUri(reqUrl, retry);

        HttpWrapper res = null;

        for (int i = 0; i < tryTime; i++) {
            // A fresh copy each attempt keeps the Host or proto header of one attempt out of the
            // next and leaves the caller's map untouched.
            Map newRequestParams = new HashMap(requestParams);
            // Closes the previous attempt's body before res is reused; on the first pass res is
            // null, which cancel accepts.
            cancel(res);
            // With the redirect scheduler in use, each attempt carries Fun-X-Proto-Info for its
            // attempt index and, when redirect addresses are known, a Cdnra header holding them
            // comma-joined.
            if (TsMemoryManager.use302SchedulerIfNeed()) {
                if (newRequestParams != null && originFunXProto == null) {
                    newRequestParams.put("Fun-X-Proto-Info", TsMemoryManager.getFun_X_Proto_Info(m3u8Key, i));
                    String cdnra = convertRedirect302IpToString();
                    if (!TextUtils.isEmpty(cdnra)) {
                        newRequestParams.put("Cdnra", cdnra);
                    }
                } else if (originFunXProto != null && newRequestParams != null && i > 0) {
                    String protoInfo = TsMemoryManager.getFun_X_Proto_Info(m3u8Key, i);
                    if (protoInfo != null) {
                        newRequestParams.put("Fun-X-Proto-Info", protoInfo);
                        String cdnra = convertRedirect302IpToString();
                        if (!TextUtils.isEmpty(cdnra)) {
                            newRequestParams.put("Cdnra", cdnra);
                        }
                    }
                }
            }
            // 修改ip， 直接修正域名方式；OTHER来源不替换
            String currentUrl = reqUrl;
            if (!isLocal) {
                if (srcType != SRC_TYPE.OTHER) {
                    // Schedule with NET_TOOL_SPEED_IP_FIRST off: index 0 tries IP, host, IP for
                    // attempts 0 to 2; index 1 tries host, then IP; index 2 starts with
                    // changeIPAddress(retryChangeIP false, retryChangeHost true), then host;
                    // higher indexes try IP, then host. With it on, index 0 switches host on
                    // attempt 2, index 1 on attempt 1, and index 2 switches host on both attempts.
                    if (requestIndex == 0) {
                        if (i == (RuntimeConfig.NET_TOOL_SPEED_IP_FIRST ? 2 : 1)) {
                            currentUrl = changeHostAddress(reqUrl, newRequestParams, retry, isYoukuSrc);
                        } else {
                            currentUrl = changeIPAddress(reqUrl, newRequestParams, tryOther, false, isYoukuSrc,
                                    forceLocalDns,listener);
                        }
                    } else if (requestIndex == 1) {
                        if (i == (RuntimeConfig.NET_TOOL_SPEED_IP_FIRST ? 1 : 0)) {
                            currentUrl = changeHostAddress(reqUrl, newRequestParams, retry, isYoukuSrc);
                        } else {
                            currentUrl = changeIPAddress(reqUrl, newRequestParams, tryOther, false, isYoukuSrc,
                                    forceLocalDns,listener);
                        }
                    } else if (requestIndex == 2 && i == 0 && RuntimeConfig.NET_TOOL_SPEED_IP_FIRST) {
                        currentUrl = changeHostAddress(reqUrl, newRequestParams, retry, isYoukuSrc);
                    } else if (requestIndex == 2 && i == 0) {
                        currentUrl = changeIPAddress(reqUrl, newRequestParams, false, true,isYoukuSrc,forceLocalDns,listener);
                    } else {
                        if (i == 1) {
                            currentUrl = changeHostAddress(reqUrl, newRequestParams, retry, isYoukuSrc);
                        } else {
                            currentUrl = changeIPAddress(reqUrl, newRequestParams, tryOther, false, isYoukuSrc,
                                    forceLocalDns,listener);
                        }
                    }
                }
            }

            try {
                // Each attempt counts as a substitution try for the original domain, and as a
                // success when the rewritten URL's host is an address, which the listener then
                // receives. A malformed URL skips the counters without notice.
                String domain = new URL(reqUrl).getHost();
                String dns = new URL(currentUrl).getHost();
                increaseIpCount(domain, true, GETIP_RETRY);
                if (isIP(dns)) {
                    increaseIpCount(domain, false, GETIP_RETRY);
                    if (listener != null) {
                        listener.onIpObtain(dns);
                    }
                }
            }catch(Throwable e){
                
            }

            // Cancel is checked before each send. A cancelled call returns a fresh wrapper with
            // ERROR_CONN_ASYNC_SWITCHED and no response; the previous attempt's body was already
            // closed above.
            if (listener != null && listener.isCancel()) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "cancel current download due to timeout, sIP=" + sIP + "; url=" + reqUrl);
                }
                return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, reqUrl, null, null, ERROR_CONN_ASYNC_SWITCHED,
                        "switched by async download");
            }

            res = sendHttpRequestIP(currentUrl, newRequestParams, method, retry, listener, isYoukuSrc);
            // The ANet retry uses the original reqUrl rather than the rewritten one, and clearing
            // change limits it to one per call.
            if (!connIsSuccessful(res) && change && !isLocal) { // 非本地地址且okhttp访问失败时，改用ANet
                cancel(res);
                res = NetworkSDKUtils.sendHttpRequestANet(reqUrl, newRequestParams);
                change = false;
            }
            // Both OkHttp and ANet wrappers are stamped with the original URL and the current sIP.
            res.setRequestUrl(reqUrl);
            res.setDnsIp(sIP);
            if (connIsSuccessful(res)) {
                break;
            } else { 
                // With retry false, a failure turns on speed-table selection for the remaining
                // attempts.
                if (!retry) {
                    tryOther = true;
                }
            }
        }
        return res;
    }
    
    /**
     * Turns any Exception from sendRequest into a null result, so callers must handle null as well
     * as error codes.
     */
    public static HttpWrapper sendRequestHttp(String reqUrl, Map<String, String> requestParams,
            netToolListener listener, boolean httpdns, boolean isYoukuSrc) {
        HttpWrapper wrapper = null;
        try {
            wrapper = sendRequest(reqUrl, requestParams, listener, httpdns, isYoukuSrc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wrapper;

    }
    
    /**
     * 发送一个域名的http请求，有httpdns和localdns两种模式
     * @param reqUrl
     * @param requestParams
     * @param listener
     * @param httpdns true使用httpdns，false使用localdns
     * @param isYoukuSrc
     * @return
     */
    private static HttpWrapper sendRequest(final String reqUrl, Map<String, String> requestParams,
            netToolListener listener, boolean httpdns, boolean isYoukuSrc) {
        // useTime counts from here, so it includes name resolution as well as up to three sends.
        // The address is resolved once, and every attempt reuses the same rewritten URL and
        // headers, with a 1 ms wait on lockObj after each failure.
        long start = System.currentTimeMillis();
        boolean isLocal = reqUrl != null && reqUrl.startsWith("http://127.0.0.1:");
        
        // The copy receives the Host header that changeIPFromHost adds, leaving the caller's map
        // unchanged.
        Map newRequestParams = new HashMap(requestParams);
        
        String currentUrl = null;
        String dnsType = "httpdns";
        if(!isLocal) {
            // 修改ip， 直接修正域名方式：0为httpdns，2为localdns
            
            if(httpdns) {
                // changeIPFromHost with type 0 asks httpdns and with type 2 asks system DNS; it
                // adds a Host header with the original domain whenever it rewrote the URL.
                currentUrl = changeIPFromHost(reqUrl, newRequestParams, true, 0, listener);
                dnsType = "httpdns";
            }else {
                currentUrl = changeIPFromHost(reqUrl, newRequestParams, true, 2, listener);
                dnsType = "localdns";
            }
            
            
        }else {
            currentUrl = reqUrl;
        }

        HttpWrapper res = null;
        
        for (int i = 0; i < 3; i++) {

            res = sendHttpRequestIP(currentUrl, newRequestParams, Method.GET, false, listener, isYoukuSrc);
            // Unlike sendHttpRequest, the wrapper records the rewritten URL, and isyoukusrc is set
            // to true whatever isYoukuSrc was.
            res.setRequestUrl(currentUrl);
            res.setDnstype(dnsType);
            res.setIsyoukusrc(true);
            res.setDnsIp(sIP);
            
            if (connIsSuccessful(res)) {
                res.setSuccess(true);
                res.setUseTime(System.currentTimeMillis() - start);
                break;
            }else {
                try {
                    synchronized (lockObj) {
                        lockObj.wait(1);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
        }
        return res;
    } 
    
    /**
     * One detection: chooses a target URL and resolver from retryType, the global request type and
     * whether the URL is local, then sends up to three times to that same target, stopping on
     * success. dnstype and bkUrl label the choice and are copied into every wrapper, and useTime
     * counts from entry. In general retryType 0 is the plain attempt and later values move to the
     * backup URL, the CDN URL or another resolver.
     */
    public static HttpWrapper sendMultiRequest(String reqUrl, Map<String, String> requestParams, boolean change,
            Method method, boolean m3u8, multiNnetToolListener listener, final SRC_TYPE srcType, int retryType) {
        String	bkUrl = "false";//string类型，（true，used_local_dns）备用域名，false
        String dnstype = "httpdns";//string类型，httpdns/network/localdns
        long start = System.currentTimeMillis();
        boolean isLocal = reqUrl != null && reqUrl.startsWith("http://127.0.0.1:");
        boolean isYoukuSrc = srcType == SRC_TYPE.YOUKU;
        String currentUrl = reqUrl;
        Map newRequestParams = new HashMap(requestParams);
        // 修改ip， 直接修正域名方式；changeIPFromHost的类型：0为httpdns，1为network，2为localdns
        if (!isLocal && srcType != SRC_TYPE.OTHER){
            // Request type unset: retryType 1 resolves the listener's backup URL, through system
            // DNS when PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS is on and through httpdns
            // otherwise; 2 or more uses the AMDC path on the original URL; 0 uses httpdns. Without
            // a backup URL, retryType 1 sends the original URL unchanged.
            if (HTTP_NET_TOOL_REQUEST_TYPE == -1) {
                if (retryType == 1) {
                    String backUrl = listener.getBackUpUrl();
                    if(backUrl != null && backUrl.length()>0){
                        if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS) {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 2, listener);
                            dnstype = "localdns";
                            bkUrl = "true";
                        } else {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 0, listener);
                            dnstype = "httpdns";
                            bkUrl = "false";
                        }
                    }else {
                        dnstype = "httpdns";
                    }
                } else if (retryType >= 2){
                    // retryType is rewritten to 1 so changeIPFromHost takes its AMDC branch; this
                    // also makes the proto-info index below equal 1.
                    retryType = 1;
                    dnstype = "network";
                    bkUrl = "false";
                    currentUrl = changeIPFromHost(reqUrl, newRequestParams, isYoukuSrc, retryType, listener);
                } else {
                    currentUrl = changeIPFromHost(reqUrl, newRequestParams, isYoukuSrc, retryType, listener);
                    bkUrl = "false";
                }
            } else {
                // Request type fixed: retryType 0 resolves through changeIPAddress, whose
                // getIpFromDomainName follows the fixed type, and the label follows that type. A
                // later retryType uses the backup URL as above and also makes it the reqUrl used
                // for the m3u8 key.
                if (retryType == 0) {
                    currentUrl = changeIPAddress(reqUrl, newRequestParams, false, false, isYoukuSrc, false, listener);
                    if(HTTP_NET_TOOL_REQUEST_TYPE == 0){
                        dnstype = "localdns";
                        bkUrl = "false";
                    }else if(HTTP_NET_TOOL_REQUEST_TYPE == 1){
                        dnstype = "httpdns";
                        bkUrl = "false";
                    }else if(HTTP_NET_TOOL_REQUEST_TYPE == 2){
                        dnstype = "network";
                        bkUrl = "false";
                    }else{
                        dnstype = "httpdns";
                        bkUrl = "false";
                    }
                } else if (retryType >= 1) {
                    String backUrl = listener.getBackUpUrl();
                    if(backUrl != null && backUrl.length()>0){
                        if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS) {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 2, listener);
                            dnstype = "localdns";
                            bkUrl = "true";
                        } else {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 0, listener);
                            dnstype = "httpdns";
                            bkUrl = "false";
                        }
                        reqUrl = backUrl;
                    }else {
                        dnstype = "httpdns";
                        bkUrl = "false";
                    }
                }
            }
        } else {
            // Loopback or OTHER URLs: only a loopback YOUKU request with a listener is redirected.
            // retryType 1 goes to the listener's CDN URL resolved through AMDC, retryType 2 to the
            // backup URL, and retryType 0 keeps the loopback URL, labelled pcdn. Anything else is
            // sent as given and labelled localorother.
            dnstype = "localorother";
            if (isLocal && isYoukuSrc && listener != null) {
                if (retryType == 1) {
                    String cdnUrl = listener.getCdnUrl();
                    if (cdnUrl != null && cdnUrl.length() > 0) {
                        currentUrl = changeIPFromHost(cdnUrl, newRequestParams, isYoukuSrc, retryType, listener);
                        dnstype = "network";
                        bkUrl = "false";
                        reqUrl = cdnUrl;
                    } else {
                        dnstype = "localorother";
                    }
                } else if (retryType == 2) {
                    String backUrl = listener.getBackUpUrl();
                    if (backUrl != null && backUrl.length() > 0) {
                        if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_BACKUP_URL_LOCAL_DNS) {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 2, listener);
                            dnstype = "localdns";
                            bkUrl = "true";
                        } else {
                            currentUrl = changeIPFromHost(backUrl, newRequestParams, isYoukuSrc, 0, listener);
                            dnstype = "httpdns";
                            bkUrl = "false";
                        }
                        reqUrl = backUrl;
                    } else {
                        dnstype = "localorother";
                    }
               } else if (retryType == 0){
                   bkUrl = "pcdn";
               }
            }
        }
        // reqUrl may now be the backup or CDN URL chosen above, which changes the key found.
        int m3u8Key = LocalServerHelp.findM3u8KeyFromLocalUri(reqUrl, m3u8);

        HttpWrapper res = null;

        for (int i = 0; i < 3; i++) {
            // The plain attempt sends proto-info index 0 and every later detection index 1; the
            // header is written into the same per-call map on each pass.
            if (TsMemoryManager.use302SchedulerIfNeed()) {
                int protoInfoIndex = 0;
                if (retryType > 0) {
                    protoInfoIndex = 1;
                }
                newRequestParams.put("Fun-X-Proto-Info", TsMemoryManager.getFun_X_Proto_Info(m3u8Key, protoInfoIndex));
            }
            
            try {
               res = sendHttpRequestIP(currentUrl, newRequestParams, method, m3u8, listener, isYoukuSrc);
            } catch (Exception e) {
                if (res != null) {
                    cancel(res);
                    continue;
                }
            }

            // The labels go on every attempt's wrapper, but success and useTime only on a
            // successful one, and startCdnDetection checks success.
            res.setRequestUrl(currentUrl);
            res.setBkUrl(bkUrl);
            res.setDnstype(dnstype);
            res.setIsyoukusrc(isYoukuSrc);
            res.setDnsIp(sIP);

            if (connIsSuccessful(res)) {
                res.setSuccess(true);
                res.setUseTime(System.currentTimeMillis() - start);
                break;
            }else {
                // A failed attempt's body is closed before the next one, so after three failures
                // the returned wrapper's body is already closed.
                if(res != null) {
                    try{
                        cancel(res);
                    }catch(Exception e){
                        
                    }
                }
            }
        }
        return res;
    }

    /**
     * result is the caller's one-element holder; locking on it pairs with the synchronized trim at
     * the end of sendMultiHttpRequest. An exception inside sendMultiRequest is printed, and the
     * notify below still runs.
     */
    private static void startCdnDetection(final String reqUrl, final Map requestParams, final boolean change, final Method method,
            final boolean m3u8, final multiNnetToolListener listener, final SRC_TYPE srcType, final int retryType,
            final MultiHttpWrapper[] result) {
        // Each detection runs on the pool and publishes into the result of the call that started it.
        // Only successful results are added. notify then wakes the waiting sendMultiHttpRequest
        // early, whatever the outcome.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpWrapper httpWrapper = sendMultiRequest(reqUrl, requestParams, change, method,
                            m3u8, listener, srcType, retryType);
                    if (httpWrapper.isSuccess()) {
                        synchronized (result) {
                            // The first success creates the holder; later ones are inserted by
                            // useTime through addHttpWrapper, which keeps at most six.
                            if (result[0] == null) {
                                result[0] = new MultiHttpWrapper(httpWrapper);
                            }else {
                                result[0].addHttpWrapper(httpWrapper);
                            }
                        }
                        
                    } else {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "startCdnDetection connect faild isBackupUrl" + httpWrapper.getBkUrl()
                                    + ", sIP = " + sIP + ", requestUrl=" + httpWrapper.getRequestUrl());
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                try{
                    synchronized (lockObj) {
                        lockObj.notify();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    
    /**
     * Runs in three phases, all timed from startTime. Phase one launches detections with retryType
     * 0, 1, 2 and so on, one per wait, until a success lands, the source rules stop it, or
     * CDN_SNIFF_TIMEOUT_FIRSTRING passes. Phase two waits up to CDN_SNIFF_TIMEOUT_MAX and launches
     * one extra detection. Phase three, up to twice that limit, keeps launching plain detections
     * while nothing has succeeded. Extra results are then closed so that only the fastest remains.
     */
    public static MultiHttpWrapper sendMultiHttpRequest(String reqUrl, Map<String, String> requestParams,
            boolean change, Method method, boolean m3u8, multiNnetToolListener listener, SRC_TYPE srcType) {
        int retryType = 0;
        boolean isLocal = reqUrl != null && reqUrl.startsWith("http://127.0.0.1:");
        boolean isYoukuSrc = srcType == SRC_TYPE.YOUKU;
        
        long startTime = System.currentTimeMillis();
        // Each call has its own result, which only the detections it starts fill.
        final MultiHttpWrapper[] result = new MultiHttpWrapper[1];

        while (System.currentTimeMillis() - startTime <= RuntimeConfig.CDN_SNIFF_TIMEOUT_FIRSTRING) {

            try {
                startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, retryType, result);

                // The first detection waits up to FIRSTREQ and later ones NEXTREQ. The wait also
                // ends early when any detection, including one launched earlier or by another
                // call, notifies lockObj.
                try {
                    synchronized (lockObj) {
                        if (retryType > 0) {
                            lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_NEXTREQ);
                        } else {
                            lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_FIRSTREQ);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After the increment, retryType equals the number of detections launched so far.
                retryType++;

                // Stop rules when no success has landed: OTHER sources stop after one detection.
                // With a non-negative fixed request type on a remote URL, non-YOUKU sources stop
                // after one and YOUKU after two; otherwise non-YOUKU stops after one and YOUKU
                // after four. Example: unset type, YOUKU, remote URL runs retryType 0, 1, 2 and 3
                // before falling through.
                if (result[0] == null || result[0].getHttpWrapper(0) == null
                        || !result[0].getHttpWrapper(0).isSuccess()) {
                    if (srcType == SRC_TYPE.OTHER) {
                        break;//非优酷域名，重试不需要替换域名
                    } else if (HTTP_NET_TOOL_REQUEST_TYPE != -1 && !isLocal) {
                        if (HTTP_NET_TOOL_REQUEST_TYPE >= 0) {// 指定了httpdns还是localdns
                            if (!isYoukuSrc || (isYoukuSrc && retryType >= 2)) { //非youku域名，仅请求一次
                                break;
                            }
                        }
                    } else {//没有指定时
                        if (!isYoukuSrc || (isYoukuSrc && retryType >= 4)) { //非youku域名，仅请求一次
                            break;
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A cancelled listener gets whatever has landed so far, possibly null, and extra
            // results are not trimmed on this path.
            if (listener != null && listener.isCancel()) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendMultiHttpRequest cancel download due to timeout, sIP1=" + sIP + "; url=" + reqUrl);
                }
                return result[0];
            }
        }
        
        // isRequestCdn records that phase two launched its single extra detection; lastCount
        // counts the NEXTREQ waits after that and ends the phase after four.
        boolean isRequestCdn = false;
        int lastCount = 0; 
        // 判断是否需要发送CDN请求
        while (System.currentTimeMillis() - startTime <= RuntimeConfig.CDN_SNIFF_TIMEOUT_MAX) {
            try {
                if (result[0] != null && result[0].getmWrappers().size() > 0
                        && result[0].getHttpWrapper(0) != null) {
                    if (result[0].getHttpWrapper(0).isSuccess()) {
                        break;
                    }
                    if (isRequestCdn) {
                        lastCount++;
                        try {
                            synchronized (lockObj) {
                                lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_NEXTREQ);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (lastCount > 3) {
                            break;
                        }
                    }
                } else {
                    // Nothing has landed yet: wait FIRSTREQ if phase one launched at most one
                    // detection, NEXTREQ otherwise.
                    try {
                        synchronized (lockObj) {
                            if (retryType > 1) {
                                lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_NEXTREQ);
                            } else {
                                lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_FIRSTREQ);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The extra detection: loopback YOUKU uses retryType 2 (backup URL), remote YOUKU
                // uses retryType 1, and other sources the plain retryType 0. Both branches of the
                // request-type test launch the same call.
                if (!isRequestCdn) {
                    isRequestCdn = true;
                    if (isYoukuSrc) {
                        if (isLocal) {//如果参数是localhost，直接利用cdn地址尝试
                            startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, 2, result);
                        }else {
                            if (HTTP_NET_TOOL_REQUEST_TYPE == -1) {
                                startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, 1, result);
                            }else {
                                startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, 1, result);
                            }
                        }
                    }else {
                        startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, 0, result);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null && listener.isCancel()) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendMultiHttpRequest cancel download due to timeout, sIP2=" + sIP + "; url=" + reqUrl);
                }
                return result[0];
            }
        }

        // Captured for the log line below before phase three can add results.
        int nodeSize = result[0] != null ? result[0].getmWrappers().size() : 0;
        String firstUrl = result[0] != null && result[0].getHttpWrapper(0) != null
                ? result[0].getHttpWrapper(0).getRequestUrl() : "";

        // Until a result lands or twice CDN_SNIFF_TIMEOUT_MAX passes, each NEXTREQ wait is
        // followed by another plain detection.
        while (System.currentTimeMillis() - startTime <= RuntimeConfig.CDN_SNIFF_TIMEOUT_MAX * 2) {
            if (listener != null && listener.isCancel()) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendMultiHttpRequest cancel download due to timeout, sIP3=" + sIP + "; url=" + reqUrl);
                }
                return result[0];
            }

            if (result[0] != null) {
                break;
            } else {
                try {
                    synchronized (lockObj) {
                        lockObj.wait(RuntimeConfig.CDN_SNIFF_TIMEOUT_NEXTREQ);
                        startCdnDetection(reqUrl, requestParams, change, method, m3u8, listener, srcType, 0, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (PLg.isEnable()) {
            PLg.d(TAG, "sendMultiHttpRequest  nodeSize =" + nodeSize + ", lastCount = " + lastCount
                    + ", lastSend = " + isRequestCdn + ", url=" + firstUrl + ", cost = "
                    + (System.currentTimeMillis() - startTime) + ", wrappers = " + String.valueOf(result[0]));
        }

        // Trimming under the result lock keeps a finishing detection from adding between the close
        // loop and the clear; a result that lands after this still goes into the returned object.
        synchronized (result) {
            cancalExtraNode(result[0]);
        }

        // Reports the kept address and its DNS type to the listener as one string.
        if (listener != null && result[0] != null && result[0].getHttpWrapper(0) != null) {
            listener.onIpObtain(result[0].getHttpWrapper(0).dnsIp + ", dnsType = "
                    + result[0].getHttpWrapper(0).dnstype);
        }

        return result[0];
    }
    
    /**
     * 取消多余的node,默认第一个有能力就返回，则只保留第一个,其余停止,至少有1个
     */
    private static void cancalExtraNode(MultiHttpWrapper multiHttpWrapper){
        // Keeps index 0, the fastest, and closes the bodies of the rest; a null or single-entry
        // holder is left alone.
        if (multiHttpWrapper != null && multiHttpWrapper.getmWrappers().size() > 1) {
            ArrayList<HttpWrapper> wrappers = multiHttpWrapper.getmWrappers();

            HttpWrapper first = wrappers.get(0);
            for (int i = 1, size = multiHttpWrapper.getmWrappers().size(); i < size; i++) {
                if(multiHttpWrapper.getHttpWrapper(i) == null) {
                    continue;
                }
                cancel(multiHttpWrapper.getHttpWrapper(i));
            }
            wrappers.clear();
            wrappers.add(first);
        }
    }

    /**
     * Swaps the URL's host for another configured domain rather than an address, and only when the
     * ottsdk_retry_change_host cloud flag is on; otherwise the URL comes back unchanged. M3U8
     * requests move to RuntimeConfig.getNextM3u8Domain. TS requests on an address host move to a
     * fixed domain chosen by license, and TS requests on a domain move to the next dynamic, or
     * else static, TS domain.
     */
    public static String changeHostAddress(String url, Map<String, String> requestParams, boolean isM3u8Request, boolean isYoukuSrc1) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http://127.0.0.1")) {
            return url;
        }
        String changeHostUrl = url;
        boolean retryChangeHost = CloudConfigWrapper.getConfigBoolValue("ottsdk_retry_change_host", false);



        if (PLg.isEnable()) {
            PLg.d(TAG, "changeHostAddress  retryChangeHost : " + retryChangeHost + " ,reqUrl : " + changeHostUrl);
        }

        if (retryChangeHost) {
            if (isM3u8Request) {// M3U8的域名，替换成下一个m3u8域名
                try {
                    String domain = new URL(changeHostUrl).getHost();
                    String nextDomain = RuntimeConfig.getNextM3u8Domain(domain);

                    if (!TextUtils.isEmpty(nextDomain)) {
                        // String.replaceFirst treats the old domain as a regular expression, so
                        // the dots in it match any character.
                        changeHostUrl = changeHostUrl.replaceFirst(domain, nextDomain);
                    }

                    if (PLg.isEnable()) {
                        PLg.d(TAG, "changeHostAddress  M3U8 changeHostURL : " + changeHostUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "changeHostAddress  M3U8 changeHostURL originURl: " + url);
                    }
                }
            } else {
                try {
                    String domain = new URL(changeHostUrl).getHost();

                    boolean isIP = isIP(domain);
                    //判断是否为ip或者阿里的串号数据
                    if (isIP && (isYoukuSrc1 || RuntimeConfig.isAliIp(domain))) {
                        //因为是ip，按license直接替换成对应域名
                        if (ConstantWrapper.OTTPlayer.getLicense() == 7) {
                            changeHostUrl = changeHostUrl.replaceFirst(domain, "vali.cp12.wasu.tv");
                        } else if (ConstantWrapper.OTTPlayer.getLicense() == 1) {
                            changeHostUrl = changeHostUrl.replaceFirst(domain, "vali.cp31.ott.cibntv.net");
                        } else if (ConstantWrapper.OTTPlayer.getLicense() == 0) {
                            changeHostUrl = changeHostUrl.replaceFirst(domain, "vali.cp31.ott.cibntv.net");
                        }

                        if (PLg.isEnable()) {
                            PLg.d(TAG, "changeHostAddress  TS changeHostURL: " + changeHostUrl);
                        }
                        return changeHostUrl;
                    } else if (!isIP) {
                        //非ip的先看看域名能否在列表中匹配，并刷新为新的域名
                        String newDomain = RuntimeConfig.getNextDynamicTsDomain(domain);
                        // The dynamic list is checked first, and the static list only when the
                        // domain has no dynamic successor.
                        if (TextUtils.isEmpty(newDomain)) {
                            newDomain = RuntimeConfig.getNextStaticTsDomain(domain);
                        }

                        if (!TextUtils.isEmpty(newDomain)) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "changeHostAddress  TS changeHostURL2: " + changeHostUrl);
                            }
                            changeHostUrl = changeHostUrl.replaceFirst(domain, newDomain);
                            return changeHostUrl;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "changeHostAddress  TS changeHostURL originURl: " + url);
                }
            }

        }
        return changeHostUrl;
    }

    /**
     * 传入一个URL进来，返回一个CDN替换后的
     * 
     * @param url
     * @return
     */
    public static String changeIPAddress(String url, Map<String, String> requestParams, boolean retryChangeIP,
            boolean retryChangeHost, boolean isYoukuSrc, boolean forceLocalDns,Object listener) {
        // Returns the URL with its host replaced by a chosen address, records that address in sIP,
        // and adds a Host header with the host whenever the result differs from the input.
        // Loopback URLs, the debug flag and hosts marked by RuntimeConfig.getUsedOriginUrl keep
        // the original URL.
        if (!TextUtils.isEmpty(url) && url.startsWith("http://127.0.0.1")) {// 如果已经是localport了，就直接返回吧
            return url;
        }

		if (DEBUGHTTPDNS) {// 为了方便直接测试ip服务
			if (PLg.isEnable()) {
				PLg.d(TAG, "changeIPAddress debug httpdns");
			}
			return url;
		}

        String reDirectUrl = url;
        if (PLg.isEnable()) {
            PLg.d(TAG, "changeIPAddress origin : " + url);
        }
        URL myUrl = null;
        String host = null;
        try {
            myUrl = new URL(url);
            host = myUrl.getHost();
            

            // 原始url
            if (RuntimeConfig.getUsedOriginUrl(host)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "changeIPAddress no change origin : " + url);
                }
                return url;
            }
            // An address host is kept as is for sources that are neither YOUKU nor isAliIp.
            // Otherwise it becomes sIP, and when either retry flag is set the dynamic table may
            // offer a faster, non-excluded address; the static table is not consulted for address
            // hosts.
            if (isIP(host)) {
                //判断是否为ip或者阿里的串号数据
                if (!isYoukuSrc && !RuntimeConfig.isAliIp(host)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "changeIPAddress not youku ip:" + host);
                    }
                    return url;
                }
                sIP = host;
                if (retryChangeIP || retryChangeHost) {
                    // 如果重试，且为ip，则替换成最优的ip
                    String newIp = getHttpSpeedIP(IP_SPEED_LIST_DYNAMIC, host, EXCLUDE_IP);
                    if (!host.equals(newIp) && !TextUtils.isEmpty(newIp)) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "changeIPAddress changeSpeedIP : " + newIp);
                        }
                        reDirectUrl = url.replaceFirst(host, newIp);
                        sIP = newIp;
                    }
                }
            } else {

                // 判断解析域名
                HashMap<String, SpeedInfo> speedIpList = null;

                // With retryChangeIP the host must be a listed TS domain, which also selects the
                // speed table; unlisted domains return unchanged. When retryChangeHost survives
                // the cloud-flag check, resolution uses the next listed domain and the Host header
                // later carries that domain. Without retryChangeIP, speedIpList stays null.
                if (retryChangeIP) {
                    String newDomain;
                    if (retryChangeHost) {// 如果是直接查找最优的，则优先判断cloudconfig是否配好
                        retryChangeHost = CloudConfigWrapper.getConfigBoolValue("ottsdk_retry_change_host", false);
                    }

                    // 如果是动态ts， 使用列表IP_SPEED_LIST_DYNAMIC
                    newDomain = RuntimeConfig.getNextDynamicTsDomain(host);
                    if (!TextUtils.isEmpty(newDomain)) {
                        speedIpList = IP_SPEED_LIST_DYNAMIC;
                        if (retryChangeHost) {// 使用下一个域名
                            host = newDomain;
                        }
                    } else {
                        // 如果是静态ts， 使用列表IP_SPEED_LIST_STATIC
                        newDomain = RuntimeConfig.getNextStaticTsDomain(host);
                        if (!TextUtils.isEmpty(newDomain)) {
                            speedIpList = IP_SPEED_LIST_STATIC;
                            if (retryChangeHost) {// 使用下一个域名
                                host = newDomain;
                            }
                        } else {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "changeIPAddress not youku url:" + url);
                            }
                            return url;// 如果非优酷，直接返回
                        }
                    }
                }

                // 解析域名得到ip
                String changeIpUrl = "";
                if (ProxyInnerConfig.DEBUG_CDN_IP_CATON && !url.contains("m3u8?")) {// debug模式下使用卡顿ip列表，m3u8地址跳过
                    changeIpUrl = getDebugCatonIPFromCationList();
                } else {
                    changeIpUrl = getIpFromDomainName(host, forceLocalDns,listener);
                }
                // 用于替换的ip
                String newUrl = "";
                try {
                    // Backup domain fallback applies only after a YOUKU-source redirect has been
                    // seen, the config allows it, and the resolved address is missing or excluded.
                    // The backup domain is resolved normally, then with forceLocalDns set, and
                    // dropped if both results are excluded.
                    if (YK_HAS_302 && RuntimeConfig.NET_TOOL_USE_BKUP_TS_DOMAIN
                            && (EXCLUDE_IP.contains(changeIpUrl) || TextUtils.isEmpty(changeIpUrl))) {
                        String back = RuntimeConfig.getBackupTsDomain(host);
                        if (!TextUtils.isEmpty(back)) {
                            newUrl = getIpFromDomainName(back, false, listener);
                            if (EXCLUDE_IP.contains(newUrl)) {
                                newUrl = getIpFromDomainName(back, true,listener);
                                if (EXCLUDE_IP.contains(newUrl)) {
                                    newUrl = "";
                                }
                            }
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "changeIpAddredd try to use backup domain:" + back +
                                        "; newIp=" + newUrl + "; old domain=" + host + "; exclude=" + EXCLUDE_IP);
                            }
                        }
                    }
                    // Next fallback, once LOADING_COUNT exceeds the retry count: a forced CDN
                    // address from RuntimeConfig.hasForceCdnip, then the best speed-table address.
                    // The speed pick uses the resolved address as its default, so it changes the
                    // answer only when that address is in the table or is a redirect server.
                    if (TextUtils.isEmpty(newUrl) && LOADING_COUNT > RuntimeConfig.NET_TOOL_HTTPDNS_RETRY_COUNT
                            && (EXCLUDE_IP.contains(changeIpUrl) || TextUtils.isEmpty(changeIpUrl))) {
                        if (RuntimeConfig.NET_TOOL_REPLACE_HTTPDNS_ACCS) {
                            newUrl = RuntimeConfig.hasForceCdnip(host, EXCLUDE_IP);
                        }

                        if(TextUtils.isEmpty(newUrl) && RuntimeConfig.NET_TOOL_REPLACE_HTTPDNS_SPEEDIP){
                            // 从测速列表中选最优ip
                            newUrl = getHttpSpeedIP(speedIpList, changeIpUrl, EXCLUDE_IP);
                        }
                    }
                } catch (Throwable t) {

                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "changeIPAddress changeIpUrl " + changeIpUrl + ", replace=" + newUrl + ", exclude="
                            + RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP + "/" + EXCLUDE_IP);
                }
                
                // Priority: a fallback address, then the resolved address (upgraded from the speed
                // table on retries), then, with the redirect scheduler and retries, an upgrade of
                // the current sIP. When NET_TOOL_USE_HOST_IF_NO_IP is on, an excluded address is
                // not put into the URL and the original host is kept.
                if (!TextUtils.isEmpty(newUrl)) {
                    sIP = newUrl;
                    // The URL's own host is replaced, even when host was switched to the next
                    // domain above.
                    reDirectUrl = url.replaceFirst(myUrl.getHost(), newUrl);
                } else if (!TextUtils.isEmpty(changeIpUrl)) {
                    sIP = changeIpUrl;
                    if (retryChangeIP) {
                        // 重试时检查是否有更优的ip
                        String newIp = getHttpSpeedIP(speedIpList, changeIpUrl, EXCLUDE_IP);
                        if (!changeIpUrl.equals(newIp) && !TextUtils.isEmpty(newIp)) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "changeIPAddress changeSpeedIP 1 : " + newIp);
                            }
                            reDirectUrl = url.replaceFirst(myUrl.getHost(), newIp);
                            sIP = newIp;
                        } else if (!RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP || !EXCLUDE_IP.contains(changeIpUrl)) {
                            reDirectUrl = url.replaceFirst(myUrl.getHost(), changeIpUrl);
                        }
                    } else if (!RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP || !EXCLUDE_IP.contains(changeIpUrl)) {
                        // 如果配置了使用原始域名且排除列表中包含ip，则走原始url请求，否则用ip替换
                        reDirectUrl = url.replaceFirst(myUrl.getHost(), changeIpUrl);
                    }

                } else if (TsMemoryManager.use302SchedulerIfNeed() && retryChangeIP && !TextUtils.isEmpty(sIP)) {
                    // 解析不到ip时，基于上次的ip查找最优ip
                    String newIp = getHttpSpeedIP(speedIpList, sIP, EXCLUDE_IP);
                    if (!sIP.equals(newIp) && !TextUtils.isEmpty(newIp)) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "changeIPAddress changeSpeedIP 2 : " + newIp);
                        }
                        reDirectUrl = url.replaceFirst(myUrl.getHost(), newIp);
                        sIP = newIp;
                    } else if (!RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP || !EXCLUDE_IP.contains(sIP)) {
                        // 如果配置了使用原始域名且排除列表中包含ip，则走原始url请求，否则使用上次的ip
                        reDirectUrl = url.replaceFirst(myUrl.getHost(), sIP);
                    }
                }

            }

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            reDirectUrl = url;
        } catch (Exception e) {
            e.printStackTrace();
            reDirectUrl = url;
        }
        if (PLg.isEnable()) {
            PLg.d(TAG, "changeIPAddress changeIpUrl " + reDirectUrl);
        }
        boolean isContainsCutHost = false;
        isContainsCutHost = url.equals(reDirectUrl);
        // The Host header is added only when the URL changed, and it goes into the map passed in,
        // which the request paths give as their per-attempt copy.
        if (myUrl != null && requestParams != null && host != null && !isContainsCutHost) {
            // 处理原来外部Host传进来的
            requestParams.put("Host", host);
        }
        return reDirectUrl;
    }
    
    /**
     * 修改url的dns解析即cdn访问
     * @param url
     * @param requestParams
     * @param isYoukuSrc
     * @param retryType 0为httpdns，1为network，其他为localdns
     * @param listener
     * @return
     */
    public static String changeIPFromHost(String url, Map<String, String> requestParams, boolean isYoukuSrc,
            int retryType, Object listener){
        
        // Same rewrite contract as changeIPAddress, but retryType fixes the resolver and address
        // hosts get no speed-table upgrade. Each resolution counts as a substitution try for the
        // host, and a success is counted only when a substituted address is applied. Only the
        // httpdns branch reports to the listener through onGetHttpDnsIp.
        if (!TextUtils.isEmpty(url) && url.startsWith("http://127.0.0.1")) {// 如果已经是localport了，就直接返回吧
            return url;
        }

        if (DEBUGHTTPDNS) {// 为了调试时，允许直接使用ip服务
            if (PLg.isEnable()) {
                PLg.d(TAG, "changeIPFromHost debug httpdns");
            }
            return url;
        }

        String changeIpUrl = url;
        if (PLg.isEnable()) {
            PLg.d(TAG, "changeIPFromHost origin : " + url);
        }
        URL myUrl = null;
        String host = null;
        try {
            myUrl = new URL(url);
            host = myUrl.getHost();
            
            
            
            // 原始url
            if (RuntimeConfig.getUsedOriginUrl(host)) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "changeIPFromHost no change origin : " + url);
                }
                return url;
            }
            
            if (isIP(host)) {
                //判断是否为ip或者阿里的串号数据
                if (!isYoukuSrc && !RuntimeConfig.isAliIp(host)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "changeIPFromHost not youku ip:" + host);
                    }
                    return url;
                }

                // An address host is recorded in sIP and the URL is returned unchanged, so no Host
                // header is added.
                sIP = host;// domain,ip
               
            }else{
                increaseIpCount(host,true,GETIP_RETRY);
                String newUrl = "";
                if (ProxyInnerConfig.DEBUG_CDN_IP_CATON && !url.contains("m3u8?")) {// debug模式下使用卡顿ip列表，m3u8地址跳过
                    newUrl = getDebugCatonIPFromCationList();
                } else {
                    if (retryType == 0) {
                        newUrl = getIpFromDomainNameByHttpdns(host);
                        onGetHttpDnsIp(newUrl, listener);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "orange set httpdns, changeIPFromHost HTTPDNS IP>>>:" + newUrl);
                        }
                    } else if (retryType == 1) {
                        newUrl = HttpNetTool.getIpFromDomainNameByAMDC(host);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "orange set network, changeIPFromHost Network IP>>>:" + newUrl);
                        }
                    } else {
                        newUrl = getIpFromSystemDnsLookup(host);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "orange set httpdns, changeIPFromHost Local IP>>>:" + newUrl);
                        }
                    }
                }

                String changeSpeedIP = "";
                // Fallbacks run only for YOUKU sources with NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST
                // on, after LOADING_COUNT exceeds the retry count, and when the resolved address
                // is empty or excluded. They try the backup domain, then a forced CDN address,
                // then the speed table chosen by the host's TS list.
                if (isYoukuSrc && RuntimeConfig.NET_TOOL_REPLACE_HTTPDNS_MULTIREQUEST
                        && LOADING_COUNT > RuntimeConfig.NET_TOOL_HTTPDNS_RETRY_COUNT
                        && (EXCLUDE_IP.contains(newUrl) || TextUtils.isEmpty(newUrl))) {
                    //发生了重试且解析的ip不可用时，尝试备用域名
                    if (YK_HAS_302 && RuntimeConfig.NET_TOOL_USE_BKUP_TS_DOMAIN) {
                        String back = RuntimeConfig.getBackupTsDomain(host);
                        if (!TextUtils.isEmpty(back)) {
                            changeSpeedIP = getIpFromDomainName(back, false,listener);
                            if (EXCLUDE_IP.contains(changeSpeedIP)) {
                                changeSpeedIP = getIpFromDomainName(back, true,listener);
                                if (EXCLUDE_IP.contains(changeSpeedIP)) {
                                    changeSpeedIP = "";
                                }
                            }
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "changeIPFromHost try to use backup domain:" + back +
                                        "; newIp=" + changeSpeedIP + "; old domain=" + host + "; exclude="
                                        + EXCLUDE_IP);
                            }
                        }
                    }

                    if (TextUtils.isEmpty(changeSpeedIP) && RuntimeConfig.NET_TOOL_REPLACE_HTTPDNS_ACCS) {
                        changeSpeedIP = RuntimeConfig.hasForceCdnip(host, EXCLUDE_IP);
                    }

                    if (TextUtils.isEmpty(changeSpeedIP) && RuntimeConfig.NET_TOOL_REPLACE_HTTPDNS_SPEEDIP) {
                        // 从测速列表中选最优ip
                        if (!TextUtils.isEmpty(RuntimeConfig.getNextDynamicTsDomain(host))) {
                            changeSpeedIP = getHttpSpeedIP(IP_SPEED_LIST_DYNAMIC, newUrl, EXCLUDE_IP);
                        } else if (!TextUtils.isEmpty(RuntimeConfig.getNextStaticTsDomain(host))) {
                            changeSpeedIP = getHttpSpeedIP(IP_SPEED_LIST_STATIC, newUrl, EXCLUDE_IP);
                        }
                    }
                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "changeIPFromHost changeIpUrl " + newUrl + " replace=" + changeSpeedIP
                            + " exclude=" + RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP + "/" + EXCLUDE_IP);
                }

                // With no fallback, the resolved value itself is used. A failed system lookup
                // returns the domain name, which then becomes sIP and leaves the URL unchanged.
                if (TextUtils.isEmpty(changeSpeedIP)) {
                    changeSpeedIP = newUrl;
                }
                // The URL is rewritten unless the value is empty, or is excluded while
                // NET_TOOL_USE_HOST_IF_NO_IP is on.
                if (!TextUtils.isEmpty(changeSpeedIP)
                        && (!RuntimeConfig.NET_TOOL_USE_HOST_IF_NO_IP || !EXCLUDE_IP.contains(changeSpeedIP))) {
                    // 替换内容不在ip排除列表中时，用ip替换原始url的host
                    sIP = changeSpeedIP;
                    increaseIpCount(host,false,GETIP_RETRY);
                    changeIpUrl = url.replaceFirst(host, changeSpeedIP);
                }
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            changeIpUrl = url;
        } catch (Exception e) {
            e.printStackTrace();
            changeIpUrl = url;
        }
        
        if (PLg.isEnable()) {
            PLg.d(TAG, "changeIPFromHost changeIpUrl " + changeIpUrl);
        }
        boolean isContainsCutHost = false;
        isContainsCutHost = url.equals(changeIpUrl);
        if (myUrl != null && requestParams != null && host != null && !isContainsCutHost) {
            // 处理原来外部Host传进来的
            requestParams.put("Host", host);
        }
        return changeIpUrl;
    }

    /**
     * 
     * 获取默认的client，去掉其中的OrangeControlRetryOKHttpInterceptor拦截器
     * @return
     */
    private static OkHttpClient getDefaultHttpClient() {
        // Precedence: the debug property (only with DEBUGDLOAD), then the
        // proxy_nettool_use_old_httpclient cloud flag, both returning HttpRequestManager.b()
        // directly; otherwise the cached client. The cache is built once with system DNS. If the
        // named interceptor is not found, or building fails, HttpRequestManager.b() is cached as
        // it is, without the system DNS setting.
        OkHttpClient resClient = null;
        if (ProxyInnerConfig.DEBUGDLOAD) {
            if (DEBUG_USE_OLD_CLIENT == -1) { // 初始变量设置
                DEBUG_USE_OLD_CLIENT = "true".equals(SysProp.get("debug.nettool.oldclient")) ? 1 : 0;
            }
            if (DEBUG_USE_OLD_CLIENT == 1) { // 使用老的客户端
                return HttpRequestManager.b();
            }
        }

        if (CloudConfigWrapper.getConfigBoolValue("proxy_nettool_use_old_httpclient", false)) {
            resClient = HttpRequestManager.b();
        } else {
            if (DEFAULT_HTTP_CLIENT != null) {
                resClient = DEFAULT_HTTP_CLIENT;
            } else {
                try {
                    OkHttpClient.Builder builder = HttpRequestManager.b().newBuilder();
                    builder.dns(Dns.SYSTEM);
                    // OkHttpClient.Builder.interceptors() is the builder's own mutable list, so
                    // removing from it changes what build() produces.
                    List<Interceptor> interceptors = builder.interceptors();
                    for(int i = 0; i < interceptors.size(); ++i){
                        Interceptor interceptor = interceptors.get(i);
                        if("com.yunos.tv.tordatia.boutique.OrangeControlRetryOKHttpInterceptor".equals(interceptor.getClass().getName())){
                            interceptors.remove(i);
                            DEFAULT_HTTP_CLIENT = builder.build();
                            break;
                        }
                    }
                }catch (Throwable e) {
                    PLg.e(TAG, "error Interceptor", e);
                }
                if (DEFAULT_HTTP_CLIENT == null) {
                    DEFAULT_HTTP_CLIENT = HttpRequestManager.b();
                }

                resClient = DEFAULT_HTTP_CLIENT;
            }
        }

        return resClient;
    }

    /**
     * 使用okhttp，发送网络请求，获取网络响应对象
     * 
     * @param url
     * @param requestParams
     * @return 不会返回null，失败时返回带错误码的wrapper
     */
    public static HttpWrapper sendHttpRequestIP(final String url, Map<String, String> requestParams, Method method,
            boolean m3u8, Object listener, boolean isYoukuSrc) {
        // The connection is made to the URL exactly as given; callers do the host substitution and
        // put the Host header in requestParams beforehand. Exceptions are caught and mapped to an
        // error code.
        Response myresponse = null;
        String domain = "";
        try {
            // Cleared first so a redirect header left by an earlier request is not reported for
            // this one.
            HTTP302Header = "";
            // m3u8 selects the M3U8 timeout pair from ProxyConfig, and per-request overrides
            // follow; values are milliseconds.
            int conn_timeout = m3u8 ? ProxyConfig.PROXY_M3U8_CONN_TIMEOUT : ProxyConfig.PROXY_CONN_TIMEOUT;
            int read_timeout = m3u8 ? ProxyConfig.PROXY_M3U8_READ_TIMEOUT : ProxyConfig.PROXY_READ_TIMEOUT;
            if (PLg.isEnable()) {
                PLg.d(TAG, "sendHttpRequestIP connTimeout " + conn_timeout + " ,readTimeout : " + read_timeout + " ,isM3U8Request : " + m3u8);
            }

            if (requestParams != null && requestParams.containsKey(HTTP_CONN_TIME)) {
                conn_timeout = ProxyUtils.strToInt(requestParams.get(HTTP_CONN_TIME), conn_timeout);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendHttpRequestIP custom connTimeout " + conn_timeout);
                }
            }

            if (requestParams != null && requestParams.containsKey(HTTP_READ_TIME)) {
                read_timeout = ProxyUtils.strToInt(requestParams.get(HTTP_READ_TIME), read_timeout);
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendHttpRequestIP custom readTimeout : " + read_timeout);
                }
            }

            if (ProxyConfig.IS_DEBUG) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "requestParams : " + requestParams);
                }
            }

            URL url2 = new URL(url);
            domain = url2.getHost();
            // 设置连接超时
            OkHttpClient.Builder httpclientBuilder = getDefaultHttpClient().newBuilder();
            httpclientBuilder.connectTimeout(conn_timeout, TimeUnit.MILLISECONDS);
            // 设置读取超时
            httpclientBuilder.readTimeout(read_timeout, TimeUnit.MILLISECONDS); 

            Http302OKHttPInterceptor myInterceptor = new Http302OKHttPInterceptor(listener, isYoukuSrc);
            // As a network interceptor it runs once per hop, so each redirect response followed by
            // OkHttp passes through it.
            httpclientBuilder.addNetworkInterceptor(myInterceptor); // 设置302
            
            if(url.startsWith("https")) {
                // When the URL host has been replaced by an address but the original name is in
                // the Host header, the certificate is checked against that name with the platform
                // default verifier; stripHostPort first removes a :port suffix.
                final String originHost = stripHostPort(requestParams != null ? requestParams.get("Host") : null);
                if (!TextUtils.isEmpty(originHost) && !originHost.equalsIgnoreCase(domain)) {
                    // 使用ip访问时，按原始域名校验证书
                    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    httpclientBuilder.hostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "verify host=" + hostname + "; origin host=" + originHost);
                            }
                            return defaultVerifier.verify(originHost, session);
                        }
                    });
                }
            }
            
            OkHttpClient httpclient = httpclientBuilder.build();
            
            Request.Builder requestBuilder = new Request.Builder();
            if(requestParams != null) {
                // Every map entry becomes a header, including the Host header added by the rewrite
                // and the timeout keys.
                requestBuilder.headers(Headers.of(requestParams));
            }
            requestBuilder.url(url);
            if(method == Method.HEAD) {
                requestBuilder.head();
            }else if(method == Method.GET) {
                requestBuilder.get();
            }
            
            
            Request request = requestBuilder.build();
            myresponse = httpclient.newCall(request).execute();
            // 返回结果
            if (myresponse != null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendHttpRequestIP response_code : " + myresponse.code() + " ,message : "
                            + myresponse.message());
                }
                HttpWrapper httpWrapper = new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null,
                        myresponse.code(), "response_" + myresponse.message());
                
                // The last Location the interceptor saw over all hops of this call, or null.
                httpWrapper.setRedirectUrl(myInterceptor.redirect);
                return httpWrapper;
            } else {
                PLg.e(TAG, "sendHttpRequestIP failed");
                return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_NULL, "response_failed");
            }

        } catch (ConnectException e) {
            PLg.e(TAG, "sendHttpRequestIP ConnectException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_EXP) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_EXP, "res code: "
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_EXP) + "msg:" + PLg.getStackTraceString(e));
        } catch (SocketException e) {
            PLg.e(TAG, "sendHttpRequestIP SocketException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_EXP) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_SOCKET_EXP, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_EXP) + "msg:" + PLg.getStackTraceString(e));
        } catch (SocketTimeoutException s) {
            PLg.e(TAG, "sendHttpRequestIP SocketTimeoutException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_TIMEOUT) + " ,msg : "
                    + PLg.getStackTraceString(s));
            // Timeouts report the request host as slow; notifySlowIp counts it only when that host
            // is an IPv4 address, as it is after substitution.
            notifySlowIp(domain, -1);
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_SOCKET_TIMEOUT, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_TIMEOUT) + "msg:" + PLg.getStackTraceString(s));
        } catch (ConnectTimeoutException e1) {
            PLg.e(TAG, "sendHttpRequestIP ConnectTimeoutException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_TIMEOUT) + " ,msg : "
                    + PLg.getStackTraceString(e1));
            notifySlowIp(domain, -1);
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_TIMEOUT, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_TIMEOUT) + "msg:" + PLg.getStackTraceString(e1));
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "sendHttpRequestIP IOException response_code: " + (myresponse != null ? myresponse.code() : ERROR_CONN_IO_EXCEPTION) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_CONN_IO_EXCEPTION, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_CONN_IO_EXCEPTION) + "msg:" + PLg.getStackTraceString(e));
        }

    }
    
    /**
     * Drops a port only when the value holds exactly one colon, so an IPv6 literal with several
     * colons stays whole. Example: name:443 gives name; a value starting with a colon is returned
     * unchanged.
     */
    private static String stripHostPort(String host) {
        if (TextUtils.isEmpty(host)) {
            return host;
        }
        host = host.trim();
        int idx = host.lastIndexOf(':');
        if (idx > 0 && host.indexOf(':') == idx) {
            return host.substring(0, idx);
        }
        return host;
    }

    /**
     * Uses the fixed default timeouts, headers from getRequestHeader and HttpRequestManager.b()
     * directly, so no redirect interceptor is added and HTTP302Header is not touched. A body is
     * posted only when content is non-empty and method is exactly "POST"; every other combination
     * sends GET.
     */
    public static HttpWrapper postHttpRequestIP(final String url, String content, String method) {
        Response myresponse = null;
        try {
            
            int conn_timeout = ProxyConfig.PROXY_CONN_TIMEOUT;
            int read_timeout = ProxyConfig.PROXY_READ_TIMEOUT;

            if (PLg.isEnable()) {
                PLg.d(TAG, "postHttpRequestIP connTimeout " + conn_timeout + " ,readTimeout : " + read_timeout);
            }

            RequestBody encodeBody = null;
            if (!TextUtils.isEmpty(content)) {
                MediaType mediaType = MediaType.parse("charset=utf-8");
                encodeBody = RequestBody.create(mediaType, content);
            }
            // 设置连接超时
            OkHttpClient.Builder httpclientBuilder = HttpRequestManager.b().newBuilder();
            httpclientBuilder.connectTimeout(conn_timeout, TimeUnit.MILLISECONDS);
            // 设置读取超时
            httpclientBuilder.readTimeout(read_timeout, TimeUnit.MILLISECONDS);
            OkHttpClient httpclient = httpclientBuilder.build();
            

            Request.Builder tmpBuilder = new Request.Builder();
            tmpBuilder.headers(Headers.of(getRequestHeader()));
            tmpBuilder.url(url);
            if(encodeBody != null && method.equals("POST")) {
                tmpBuilder.post(encodeBody);
            }else {
                tmpBuilder.get();
            }
            Request request = tmpBuilder.build();
            myresponse = httpclient.newCall(request).execute();
            // 返回结果
            if (myresponse != null) {
                if (PLg.isEnable()) {
                    PLg.d(TAG, "sendHttpRequestIP response_code : " + myresponse.code() + " ,message : "
                            + myresponse.message());
                }
                return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, myresponse.code(),
                        "response_" + myresponse.message());
            } else {
                PLg.e(TAG, "sendHttpRequestIP failed");
                return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_NULL, "response_failed");
            }

        } catch (ConnectException e) {
            PLg.e(TAG, "sendHttpRequestIP ConnectException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_EXP) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_EXP, "res code: "
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_EXP) + "msg:" + PLg.getStackTraceString(e));
        } catch (SocketException e) {
            PLg.e(TAG, "sendHttpRequestIP SocketException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_EXP) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_SOCKET_EXP, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_EXP) + "msg:" + PLg.getStackTraceString(e));
        } catch (SocketTimeoutException s) {
            PLg.e(TAG, "sendHttpRequestIP SocketTimeoutException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_TIMEOUT) + " ,msg : "
                    + PLg.getStackTraceString(s));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_SOCKET_TIMEOUT, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_SOCKET_TIMEOUT) + "msg:" + PLg.getStackTraceString(s));
        } catch (ConnectTimeoutException e1) {
            PLg.e(TAG, "sendHttpRequestIP ConnectTimeoutException response_code: " + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_TIMEOUT) + " ,msg : "
                    + PLg.getStackTraceString(e1));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_OPEN_CONNECTION_TIMEOUT, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_OPEN_CONNECTION_TIMEOUT) + "msg:" + PLg.getStackTraceString(e1));
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "sendHttpRequestIP IOException response_code: " + (myresponse != null ? myresponse.code() : ERROR_CONN_IO_EXCEPTION) + " ,msg : "
                    + PLg.getStackTraceString(e));
            return new HttpWrapper(HttpWrapper.OKHTTP_TYPE, url, myresponse, null, ERROR_CONN_IO_EXCEPTION, "res code:"
                    + (myresponse != null ? myresponse.code() : ERROR_CONN_IO_EXCEPTION) + "msg:" + PLg.getStackTraceString(e));
        }

    }

    /**
     * Builds the default headers fresh on each call. gzip is advertised, so bodies are decoded
     * later with tryunzipHttpResponse.
     */
    public static HashMap<String, String> getRequestHeader() {
        HashMap<String, String> tmp = new HashMap<String, String>();
        try {
            tmp.put("Connection", "Keep-Alive");
            tmp.put("Charset", java.nio.charset.StandardCharsets.UTF_8.toString());
            tmp.put("Accept-Encoding", "gzip");
            tmp.put("User-Agent", getDefaultUserAgent());
        } catch (Exception e) {

        }
        return tmp;
    }

    /**
     * Builds a browser-style user agent in three shapes by API level: below 19 it adds U and zh-cn
     * markers with an older WebKit string, 19 to 21 use a second string, and later levels add the
     * wv marker and a third string. An exception returns an empty string.
     */
    public static String getDefaultUserAgent() {
        String result = "";
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            StringBuffer buffer = new StringBuffer();
            buffer.append("Mozilla/5.0");
            buffer.append(" (Linux;");
            if (sdkVersion < 19/* Build.VERSION_CODES.KITKAT */) {
                buffer.append(" U;");
            }
            buffer.append(" Android " + Build.VERSION.RELEASE + ";");
            if (sdkVersion < 19 /* Build.VERSION_CODES.KITKAT */) {
                buffer.append(" zh-cn;");
            }
            buffer.append(" ");
            buffer.append(Build.MODEL);
            buffer.append(" Build/");
            buffer.append(Build.ID);

            if (sdkVersion < 19 /* Build.VERSION_CODES.KITKAT */) {
                buffer.append(")");
                buffer.append(" AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
            } else if (sdkVersion >= 19 && sdkVersion <= 21/* Build.VERSION_CODES.LOLLIPOP */) {
                buffer.append(")");
                buffer.append(" AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
            } else {
                buffer.append("; wv)");
                buffer.append(" AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
            }
            result = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins the redirect table's addresses with commas in HashMap order for the Cdnra header; an
     * empty table gives an empty string. Example: keys A and B give A,B.
     */
    public static String convertRedirect302IpToString() {
        String result = "";
        if (IP_FOR_302_ALI_REDIRECT_EX_RA_1.size() <= 0) {
            return result;
        }
        Iterator<Entry<String, SpeedInfo>> it = IP_FOR_302_ALI_REDIRECT_EX_RA_1.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (it.hasNext()) {
            Entry<String, SpeedInfo> entry = it.next();
            stringBuilder.append(entry.getKey()).append(",");
        }

        result = stringBuilder.toString();
        // Removes the trailing comma left by the loop.
        if (result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * OkHttp wrappers succeed on any 2xx through Response.isSuccessful, and ANet wrappers only on
     * exactly 200. A null wrapper, a missing response or another netType counts as failure.
     */
    public static boolean connIsSuccessful(HttpWrapper wrapper) {
        boolean suc = false;
        if (wrapper == null) {
            return suc;
        }
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    suc = wrapper.getOkResponse().isSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null) {
                try {
                    if (wrapper.getAnetResponse() != null) {
                        int code = wrapper.getAnetResponse().getStatusCode();
                        suc = code == 200;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return suc;
    }

    /**
     * Returns a map from header name to a list of values, and repeated OkHttp headers collect into
     * one list. When getIP knows an address, a Via header gets it as PCDN[ip]: appended to the
     * value for OkHttp, and added as an extra list element for ANet. Empty names or values are
     * dropped.
     */
    public static Map getConnHeadFields(HttpWrapper wrapper) {
        Map mStrMap = new ConcurrentHashMap<String, List<String>>();
        if (wrapper == null) {
            return mStrMap;
        }

        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    if (wrapper.getOkResponse().headers() != null) {
                        int size = wrapper.getOkResponse().headers().size();
                        String key = "";
                        String value = "";
                        for (int i = 0; i < size; i++) {
                            key = wrapper.getOkResponse().headers().name(i);
                            value = wrapper.getOkResponse().headers().value(i);
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                List<String> list = new ArrayList<String>();
                                if (mStrMap.containsKey(key)) {
                                    list = (List<String>) mStrMap.get(key);
                                    if (list == null) {
                                        list = new ArrayList<String>();
                                    }
                                }
                                // For OkHttp wrappers getIP returns the recorded dnsIp or, when
                                // that is the placeholder, the shared sIP.
                                if (key.equalsIgnoreCase("Via") && !getIP(wrapper).equals("0.0.0.0")) {
                                    value = value + "PCDN[" + getIP(wrapper) + "]";
                                }
                                if (PLg.isEnable()) {
                                    PLg.d("getConnHeadFields okhttp  ", "key : " + key + " ,value : " + value);
                                }
                                list.add(value);
                                mStrMap.put(key, list);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            try {
                if (wrapper.getAnetResponse() != null) {
                    Map mapTmp = wrapper.getAnetResponse().getConnHeadFields();
                    if (mapTmp != null && mapTmp.size() > 0) {
                        Iterator<Entry<String, List<String>>> iter = mapTmp.entrySet().iterator();
                        while (iter.hasNext()) {
                            Entry<String, List<String>> entry = iter.next();
                            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                                if (entry.getKey().equalsIgnoreCase("Via") && !getIP(wrapper).equals("0.0.0.0")) {
                                    entry.getValue().add("PCDN[" + getIP(wrapper) + "]");
                                }
                                if (PLg.isEnable()) {
                                    PLg.d("getConnHeadFields anet ", "key : " + entry.getKey() + " ,value : "
                                            + entry.getValue());
                                }
                                mStrMap.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mStrMap;
    }

    /**
     * For OkHttp the stream comes from HttpRequestManager.c(response, "UTF-8"); for ANet the whole
     * body, already held in memory, is wrapped. Null on failure or an unknown type.
     */
    public static InputStream getInputStream(HttpWrapper wrapper) {
        InputStream in = null;
        if (wrapper == null) {
            return in;
        }
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    in = HttpRequestManager.c(wrapper.getOkResponse(), "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null) {
                try {
                    if (wrapper.getAnetResponse() != null) {
                        in = new BufferedInputStream(new ByteArrayInputStream(wrapper.getAnetResponse().getBytedata()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return in;
    }

    /**
     * 获取响应的字节数据
     * 
     * @param wrapper
     * @return
     */
    public static byte[] getByteData(HttpWrapper wrapper) {
        // Reads the whole OkHttp body into memory, which consumes it, so a second call or a later
        // getInputStream cannot read it again. ANet returns its stored byte array.
        byte[] data = null;

        if (wrapper == null) {
            return data;
        }

        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    data = wrapper.getOkResponse().body().bytes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null) {
                try {
                    if (wrapper.getAnetResponse() != null) {
                        data = wrapper.getAnetResponse().getBytedata();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * OkHttp header lookup ignores case, while the ANet path tries both spellings after
     * convertHeaderInfo; the bytes are then decoded in UTF-8 by tryunzipHttpResponse. Because
     * getByteData consumes the OkHttp body, call this once per wrapper. Null when the wrapper is
     * null or decoding fails.
     */
    public static String getResponseContent(HttpWrapper wrapper) {
        String content = null;

        if (wrapper == null) {
            return content;
        }

        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                Headers headers = null;
                String contentEncode = "";
                Response response = wrapper.getOkResponse();
                if (response != null) {
                    headers = response.headers();
                }
                if (headers != null) {
                    contentEncode = headers.get("Content-Encoding");
                    if (TextUtils.isEmpty(contentEncode)) {
                        contentEncode = headers.get("content-encoding");
                    }
                }
                content = tryunzipHttpResponse(contentEncode, HttpNetTool.getByteData(wrapper), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            try {
                String contentEncode = "";
                Map<String, String> map = new HashMap<String, String>();
                ProxyUtils.convertHeaderInfo(map, HttpNetTool.getConnHeadFields(wrapper), false);
                if (map != null) {
                    contentEncode = map.get("Content-Encoding");
                    if (TextUtils.isEmpty(contentEncode)) {
                        contentEncode = map.get("content-encoding");
                    }
                }
                content = tryunzipHttpResponse(contentEncode, HttpNetTool.getByteData(wrapper), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Uses the Content-Length header, then the body's contentLength when the header is missing or
     * zero; OkHttp gives -1 for an unknown length, and that is returned. ANet gives the stored
     * array length.
     */
    public static int getLengthFromInputStream(HttpWrapper wrapper) {
        int length = 0;

        if (wrapper == null) {
            return length;
        }

        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    length = ProxyUtils.strToInt(wrapper.getOkResponse().header("Content-Length"), 0);
                    if (length == 0 && wrapper.getOkResponse().body() != null) {
                        length = (int) wrapper.getOkResponse().body().contentLength();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null) {
                try {
                    if (wrapper.getAnetResponse() != null) {
                        byte[] data = wrapper.getAnetResponse().getBytedata();
                        if (data != null) {
                            length = data.length;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return length;
    }

    /**
     * Only ANet wrappers carry statistics; OkHttp wrappers give an empty string.
     */
    public static String getResponseInfo(HttpWrapper wrapper) {
        if (wrapper == null) {
            return "";
        }

        String result = "";
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {

        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null && wrapper.getAnetResponse() != null && wrapper.getAnetResponse().getStatisticData() != null) {
                result = wrapper.getAnetResponse().getStatisticData().toString();
            }
        }
        return result;
    }

    /**
     * OkHttp only; ANet wrappers give an empty string, and a missing header gives null.
     */
    public static String getContentType(HttpWrapper wrapper) {
        String result = "";
        if (wrapper == null) {
            return result;
        }

        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            if (wrapper.getOkResponse() != null) {
                result = wrapper.getOkResponse().header("Content-Type");
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {

        }
        return result;
    }

    /**
     * Clears HTTP302Header even for a null wrapper. For OkHttp, closing the body releases the
     * connection; nothing is done for ANet wrappers.
     */
    public static void cancel(HttpWrapper wrapper) {
        HTTP302Header = "";
        if (wrapper == null) {
            return;
        }
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            try {
                if (wrapper != null && wrapper.getOkResponse() != null) {
                    ProxyUtils.safeClose(wrapper.getOkResponse().body());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {

        }
        return;
    }

    public static String getIP(HttpWrapper wrapper) {
        String IP = "0.0.0.0";
        if (wrapper == null) {
            return IP;
        }
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            if (wrapper.getDnsIp() != null && !wrapper.getDnsIp().equals("0.0.0.0")) {
                IP = wrapper.getDnsIp();
            } else if (!TextUtils.isEmpty(sIP)) {
                IP = sIP;
            }
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            if (wrapper != null && wrapper.getAnetResponse() != null) {
                if (wrapper.getAnetResponse().getStatisticData() != null) {
                    String ipString = wrapper.getAnetResponse().getStatisticData().ip_port;
                    if (isIP(ipString)) {
                        IP = ipString;
                    } else {
                        String ipString2 = wrapper.getAnetResponse().getStatisticData().host;
                        if (isIP(ipString2)) {
                            IP = ipString2;
                        }
                    }
                }
            }
        }
        return IP;
    }

    /**
     * Both types return the stored message; a null wrapper or unknown type gives an empty string.
     */
    public static String getHttpReqMessage(HttpWrapper wrapper) {
        String message = "";
        if (wrapper == null) {
            return message;
        }
        if (wrapper.getNetType() == HttpWrapper.OKHTTP_TYPE) {
            message = wrapper.getMessage();
        } else if (wrapper.getNetType() == HttpWrapper.ANET_TYPE) {
            message = wrapper.getMessage();
        }
        return message;
    }

    /**
     * Ignores the wrapper and returns the last domain passed to the httpdns lookup, which all
     * requests share.
     */
    public static String getDomain(HttpWrapper wrapper) {
        if (!TextUtils.isEmpty(sDomain)) {
            return sDomain;
        }
        return "none";
    }

    /**
     * A null wrapper maps to ERROR_CONN_WRAPPER_IS_NULL rather than to 0.
     */
    public static int getResponseCode(HttpWrapper wrapper) {
        return wrapper != null ? wrapper.getResponseCode() : ERROR_CONN_WRAPPER_IS_NULL;

    }

    /**
     * Resolves a domain to one address and stores it in sIP. With the request type unset, debug
     * overrides come first, then forced system DNS, then the first matching TTID pattern picks one
     * resolver, else httpdns or AMDC per PROXY_HTTP_CHANGE_IP_HDNS with system DNS as fallback. A
     * set type picks its resolver directly, and an unknown value returns an empty string. An empty
     * domain returns null, and an exception returns an empty string.
     */
    public static String getIpFromDomainName(String domainname, boolean forceLocalDns, Object listener) {
        try {
            if (TextUtils.isEmpty(domainname)) {
                sIP = "";
                return null;
            }
            // A debug value is returned as given, without checking that it is an address.
            if (DEBUG_DNS2) {
                String info = null;
                if (HttpDnsLookupHelper.c.containsKey(domainname)) {
                    info = HttpDnsLookupHelper.c.get(domainname);
                } else {
                    info = SysProp.get(domainname);
                }
                if (!TextUtils.isEmpty(info)) {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "getIpFromDomainName(debug) IP=" + info);
                    }
                    sIP = info;
                    return info;
                }
            }

            String dnsIp = "";
            if (HttpNetTool.HTTP_NET_TOOL_REQUEST_TYPE == -1) {
                // check force localdns
                if (forceLocalDns) {
                    dnsIp = getIpFromSystemDnsLookup(domainname);
                    if (!TextUtils.isEmpty(dnsIp)) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "force set only local, getIpFromDomainName Local IP>>>:" + dnsIp);
                        }
                        sIP = dnsIp;
                        return dnsIp;
                    }
                }
                // 只会进后四个中的一个
                if (HttpNetTool.checkNetToolHDNSByTtid()) {
                    dnsIp = getIpFromDomainNameByHttpdns(domainname);
                    onGetHttpDnsIp(dnsIp, listener);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "orange set only httpdns, getIpFromDomainName HTTPDNS IP>>>:" + dnsIp);
                    }
                    sIP = dnsIp;
                } else if (HttpNetTool.checkNetToolNetworkByTtid()) {
                    dnsIp = getIpFromDomainNameByAMDC(domainname);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "orange set only network, getIpFromDomainName Network IP>>>:" + dnsIp);
                    }
                    sIP = dnsIp;
                } else if (HttpNetTool.checkNetToolLocalByTtid()) {
                    dnsIp = getIpFromSystemDnsLookup(domainname);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "orange set only local, getIpFromDomainName Local IP>>>:" + dnsIp);
                    }
                    sIP = dnsIp;
                } else {
                    // PROXY_HTTP_CHANGE_IP_HDNS=true:先HTTPDNS，失败再local
                    // PROXY_HTTP_CHANGE_IP_HDNS=false:先AMDC，失败再local
                    String ip = "";
                    if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_HDNS) {
                        ip = getIpFromDomainNameByHttpdns(domainname);
                        onGetHttpDnsIp(ip, listener);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "orange set httpdns or local, getIpFromDomainName HTTPDNS IP>>>:" + ip);
                        }
                    } else {
                        ip = getIpFromDomainNameByAMDC(domainname);
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "orange set network or local, getIpFromDomainName Network IP>>>:" + ip);
                        }
                    }
                    if (TextUtils.isEmpty(ip)) {
                        ip = getIpFromSystemDnsLookup(domainname);
                    }
                    sIP = ip;
                    dnsIp = ip;
                }
            } else {
                // 如果非-1：1为httpdns，2为network，0为local
                if (HTTP_NET_TOOL_REQUEST_TYPE == 1) {
                    dnsIp = getIpFromDomainNameByHttpdns(domainname);
                    onGetHttpDnsIp(dnsIp, listener);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "User set  getIpFromDomainName HTTPDNS IP>>>:" + dnsIp);
                    }
                } else if (HttpNetTool.HTTP_NET_TOOL_REQUEST_TYPE == 2) {
                    dnsIp = getIpFromDomainNameByAMDC(domainname);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "User set  getIpFromDomainName Network IP>>>:" + dnsIp);
                    }
                } else if (HttpNetTool.HTTP_NET_TOOL_REQUEST_TYPE == 0) {
                    dnsIp = getIpFromSystemDnsLookup(domainname);
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "User set getIpFromDomainName LOCAL IP>>>:" + dnsIp);
                    }
                } else {
                    if (PLg.isEnable()) {
                        PLg.d(TAG, "User set getIpFromDomainName OTHER IP>>>:" + dnsIp);
                    }
                }
                sIP = dnsIp;
            }
            return dnsIp;
        } catch (Exception e) {
            e.printStackTrace();
            sIP = "";
            return "";
        }
    }
    
    /**
     * Listeners of other types, including null, are ignored.
     */
    private static void onGetHttpDnsIp(String ip, Object listener){
        if(listener instanceof netToolListener){
            ((netToolListener) listener).onHttpDnsIp(ip);
        }else if(listener instanceof multiNnetToolListener){
            ((multiNnetToolListener) listener).onHttpDnsIp(ip);
        }
    }
    
    /**
     * 调用httpDNS接口查询域名的IP
     * 
     * @param domainname
     * @return ip
     */
    public static String getIpFromDomainNameByHttpdns(final String domainname) {
        // USE_ALIYUN_DNSSDK chooses between two implementations: the com.spdu.httpdns call,
        // counted as GETIP_HTTPDNS_OLD, and HTTP_DNS_CLIENT, counted as GETIP_HTTPDNS_NEW. Both
        // set sIP and sDomain. An empty domain returns null, and an exception returns an empty
        // string.
        try {
            if (TextUtils.isEmpty(domainname)) {
                PLg.e(TAG, "getIpFromDomainNameByHttpdns Domain is null.");
                return null;
            }

            if (!RuntimeConfig.USE_ALIYUN_DNSSDK) {
                String result = "";
                // Async mode always schedules a refresh and returns the cached value from an
                // earlier refresh when it exists and is not excluded; otherwise it falls back to a
                // blocking lookup. The background lookup is counted as well, so one call can add
                // two attempts to the statistics.
                if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_HDNS_ASYNC) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            String asyncIp = com.spdu.httpdns.a.a().a(domainname);
                            increaseIpCount(domainname,true,GETIP_HTTPDNS_OLD);
                            if(!TextUtils.isEmpty(asyncIp)) {
                                increaseIpCount(domainname,false,GETIP_HTTPDNS_OLD);
                                sHttpDnsDomIPMap.put(domainname, asyncIp);
                            }else {
                                sHttpDnsDomIPMap.remove(domainname);
                            }
                        }
                    });
                    sDomain = domainname;
                    result = sHttpDnsDomIPMap.get(domainname);
                    if (TextUtils.isEmpty(result) || EXCLUDE_IP.contains(result)) {
                        result = com.spdu.httpdns.a.a().a(domainname);
                        increaseIpCount(domainname,true,GETIP_HTTPDNS_OLD);
                        if(!TextUtils.isEmpty(result)) {
                            increaseIpCount(domainname,false,GETIP_HTTPDNS_OLD);
                        }
                    }
                    sIP = result;
                } else {
                    sDomain = domainname;
                    result = com.spdu.httpdns.a.a().a(domainname);
                    increaseIpCount(domainname,true,GETIP_HTTPDNS_OLD);
                    if(!TextUtils.isEmpty(result)) {
                        increaseIpCount(domainname,false,GETIP_HTTPDNS_OLD);
                    }
                    sIP = result;
                }
                
                PLg.d(TAG, "getIpFromDomainNameByHttpdns Domain:" + domainname + " ,IP : " + result);

                return result;
            } else {
                // Created on first use. If creation gives null, an empty string is returned and
                // creation is tried again on the next call.
                if (HTTP_DNS_CLIENT == null) {
                    HTTP_DNS_CLIENT = DnsUtils.a(ProxyConfig.sContext);
                }

                if (HTTP_DNS_CLIENT == null) {
                    return "";
                }

                if (ConstantWrapper.OTTPlayer.isDebug()) {
                    HTTP_DNS_CLIENT.a(true);
                }
                String[] ips = HTTP_DNS_CLIENT.b(domainname);

                String ip = "";
                increaseIpCount(domainname,true,GETIP_HTTPDNS_NEW);
                // Example: ips [A, B] with A excluded gives B, with both excluded gives A, and a
                // null or empty result gives an empty string.
                if (ips != null && ips.length > 0) {
                    increaseIpCount(domainname,false,GETIP_HTTPDNS_NEW);
                    ip = ips[0];
                    // 选出一个不在排除列表中的ip，如果都不可以，则选第一个
                    for (String s : ips) {
                        if (!EXCLUDE_IP.contains(s)) {
                            ip = s;
                            break;
                        }
                    }

                }
                if (PLg.isEnable()) {
                    PLg.d(TAG, "getIpFromDomainNameByHttpdns Domain:" + domainname + " ,IP : " + ip + "; ips=" + Arrays.toString(ips) + "; exclude=" + EXCLUDE_IP);
                }
                sDomain = domainname;
                sIP = ip;
                return ip;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "getIpFromDomainNameByHttpdns Exception:" + e.getMessage());
            return "";
        }
    }
    
    /**
     * 根据域名在amdc中获取ip地址，网络库中会缓存dns地址， 由于此函数直接调用网络库接口，可能超时时间很长，请不要在android主线程调用
     * @param domainname
     * @return
     */
    public static String getIpFromDomainNameByAMDC(final String domainname) {
        // Same async pattern as httpdns, except that a cached value is used whether or not it is
        // excluded. This resolver does not set sIP itself; its callers do. An empty domain returns
        // an empty string, not null, and both foreground and background lookups are counted under
        // GETIP_AMDC.
        try {
            String result = "";
            if (TextUtils.isEmpty(domainname)) {
                PLg.e(TAG, "getIpFromDomainNameByHttpdns Domain is null.");
            } else {
                if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_AMDC_ASYNC) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            String asyncIp = b
                                    .b(domainname);
                            increaseIpCount(domainname,true,GETIP_AMDC);
                            if(!TextUtils.isEmpty(asyncIp)) {
                                increaseIpCount(domainname,false,GETIP_AMDC);
                                sNetworkDomIPMap.put(domainname, asyncIp);
                            }else {
                                sNetworkDomIPMap.remove(domainname);
                            }
                        }
                    });
                    result = sNetworkDomIPMap.get(domainname);
                    if (TextUtils.isEmpty(result)) {
                        result = b.b(domainname);
                        increaseIpCount(domainname,true,GETIP_AMDC);
                        if(!TextUtils.isEmpty(result)) {
                            increaseIpCount(domainname,false,GETIP_AMDC);
                        }
                    }
                } else {
                    result = b.b(domainname);
                    increaseIpCount(domainname,true,GETIP_AMDC);
                    if(!TextUtils.isEmpty(result)) {
                        increaseIpCount(domainname,false,GETIP_AMDC);
                    }
                }
                
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            PLg.e(TAG, "getIpFromDomainNameByNetWork Exception:" + e.getMessage());
            return "";
        }
    }

    /**
     * 使用okhttp的系统dns从域名获取ip，解析失败时返回域名本身
     * 
     * @param domainname
     * @return
     */
    public static String getIpFromSystemDnsLookup(final String domainname) {
        
        // Only IPv4 results count: the first one not in EXCLUDE_IP wins, else the first IPv4 one.
        // Example: a lookup of [IPv6, A, B] with A excluded gives B. Async mode schedules a
        // refresh, uses the cached value when present and not excluded, and otherwise looks up
        // synchronously. An empty domain returns an empty string.
        String dnsIp = "";
        String ip = "";
        if (TextUtils.isEmpty(domainname)) {
            PLg.e(TAG, "getIpFromSystemDnsLookup Domain is null.");
        }else {
            if (RuntimeConfig.PROXY_HTTP_CHANGE_IP_LOCALDNS_ASYNC) {
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<InetAddress> ipLookupResultList = Dns.SYSTEM.lookup(domainname);
                            int listSize = ipLookupResultList != null ? ipLookupResultList.size() : 0;
                        
                            String asyncDnsIp = null;
                            for (int i=0; i<listSize; ++i) {
                                InetAddress itemTemp = ipLookupResultList.get(i);
                                String dnsIpTemp = itemTemp.getHostAddress();
                                if(isIPV4(dnsIpTemp)) {
                                    if(PLg.isEnable()) {
                                        PLg.d(TAG, "getIpFromSystemDnsLookup async local dnsIp:" + dnsIpTemp);
                                    }
                                    if(!EXCLUDE_IP.contains(dnsIpTemp)) {
                                        asyncDnsIp = dnsIpTemp;
                                        break;
                                    }
                                }
                            }
                            if(TextUtils.isEmpty(asyncDnsIp)) {
                                sLocalDomIPMap.remove(domainname);
                            }else {
                                sLocalDomIPMap.put(domainname, asyncDnsIp);
                            }
                        } catch (Throwable e) {
                            PLg.e(TAG, "async SYSTEM DNS failed: fallback to local DNS: " + domainname, e);
                        }
                    }
                });
                dnsIp = sLocalDomIPMap.get(domainname);
                if (TextUtils.isEmpty(dnsIp) || EXCLUDE_IP.contains(dnsIp)) {
                    try {
                        List<InetAddress> ipLookupResultList = Dns.SYSTEM.lookup(domainname);
                        int listSize = ipLookupResultList != null ? ipLookupResultList.size() : 0;
                        for (int i = 0; i < listSize; ++i) {
                            InetAddress itemTemp = ipLookupResultList.get(i);
                            String dnsIpTemp = itemTemp.getHostAddress();
                            if (isIPV4(dnsIpTemp)) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "getIpFromSystemDnsLookup temp local dnsIp:" + dnsIpTemp);
                                }
                                if (TextUtils.isEmpty(ip)) {
                                    ip = dnsIpTemp;
                                }
                                if (!EXCLUDE_IP.contains(dnsIpTemp)) {
                                    dnsIp = dnsIpTemp;
                                    break;
                                }
                            }
                        }
                        if(TextUtils.isEmpty(dnsIp) && !TextUtils.isEmpty(ip)) {
                            dnsIp = ip;
                        }
                    }catch (Throwable t) {
                        PLg.e(TAG, "temp SYSTEM DNS failed: fallback to local DNS: " + domainname, t);
                    }
                }

            } else {
                try {
                    List<InetAddress> ipLookupResultList = Dns.SYSTEM.lookup(domainname);
                    int listSize = ipLookupResultList != null ? ipLookupResultList.size() : 0;

                    for (int i=0; i<listSize; ++i) {
                        InetAddress itemTemp = ipLookupResultList.get(i);
                        String dnsIpString = itemTemp.getHostAddress();
                        if(isIPV4(dnsIpString)) {
                            if (PLg.isEnable()) {
                                PLg.d(TAG, "getIpFromSystemDnsLookup sync local dnsIp:" + dnsIpString);
                            }
                            if (TextUtils.isEmpty(ip)) {
                                ip = dnsIpString;
                            }
                            if (!EXCLUDE_IP.contains(dnsIpString)) {
                                dnsIp = dnsIpString;
                                break;
                            }
                        }
                    }
                    if(TextUtils.isEmpty(dnsIp) && !TextUtils.isEmpty(ip)) {
                        dnsIp = ip;
                    }
                }catch (Throwable t) {
                    PLg.e(TAG, "sync SYSTEM DNS failed: fallback to local DNS: " + domainname, t);
                }
            }
            if(PLg.isEnable()) {
                PLg.d(TAG, "getIpFromSystemDnsLookup default host : " + domainname + " ->" + dnsIp);
            }
            if(TextUtils.isEmpty(dnsIp)) { // 解析失败时直接返回host
                dnsIp = domainname;
            }
        }

        return dnsIp;
    }
    
    /**
     * 传入域名，传出是否是ip地址
     * 
     * @param str
     * @return
     */
    public static boolean isIP(String str) {
        // True for addresses accepted by isIPV4 or isIPV6; host names and values with a port give
        // false.
        return isIPV4(str) || isIPV6(str);
    }

    /**
     * 传入域名，判定是否是ipv4，用正则匹配
     * 
     * @param str
     * @return
     */
    
    public static boolean isIPV4(String str) {
        // Appending a dot lets one group, repeated exactly four times, cover every octet including
        // the last. Each octet is 0 to 255 without a leading zero: an octet of 255 passes, while
        // 256 or 07 fail, as do values with a port or fewer than four parts.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        boolean flag = Pattern.matches(
                "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){4}",
                str + ".");
        return flag;
    }

    /**
     * 传入域名，判定是否是ipv6，用正则匹配
     * 
     * @param str
     * @return
     */
    public static boolean isIPV6(String str) {
        // Accepts "::", eight full groups of one to four hex digits, or a single :: with one to
        // seven groups across both sides. Example: fe80::1 is joined to fe80:1 and passes, ::1
        // becomes 1 and passes, and 1::2::3 splits into three parts and fails.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // check "::"
        if ("::".equals(str)) {
            return true;
        }

        // check ipv6
        boolean flag = Pattern.matches("(([\\da-fA-F]{1,4}):){8}", str + ":");
        if (flag) {
            return true;
        }

        String[] pair = str.split("::");
        if (pair.length != 2) {
            return false;
        }
        str = (pair[0] != null && pair[0].length() > 0 ? (pair[0] + ":") : "") + pair[1];
        flag = Pattern.matches("(([\\da-fA-F]{1,4}):){1,7}", str + ":");
        return flag;
    }

    

    /**
     * 检查ttid和orange定义的ttid是否匹配
     */
    public static boolean checkNetToolHDNSByTtid() {
        // True when the TTID from ProxyP2pUtil fully matches the configured regular expression; an
        // empty pattern, an empty TTID or an invalid pattern gives false. getIpFromDomainName
        // tests this pattern before the other two.
        boolean ret = false;
        try {
            String originDNS_TTID = RuntimeConfig.PROXY_NETLIB_ORIGIN_HTTPDNS_TTID;
            if (!TextUtils.isEmpty(originDNS_TTID)) {
                String ttid = ProxyP2pUtil.getTTid();
                if (!TextUtils.isEmpty(ttid)) {
                    if (ProxyInnerConfig.DEBUG) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "checkNetToolHDNSByTtid orangeTtid:" + originDNS_TTID + " ,ttid : " + ttid);
                        }
                    }
                    if (Pattern.matches(originDNS_TTID, ttid)) {
                        ret = true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * 检查ttid和orange定义的ttid是否匹配
     */
    public static boolean checkNetToolNetworkByTtid() {
        // Same matching rule, using the network pattern; getIpFromDomainName consults it only when
        // the httpdns pattern did not match.
        boolean ret = false;
        try {
            String originNetwork_TTID = RuntimeConfig.PROXY_NETLIB_ORIGIN_NETWORK_TTID;
            if (!TextUtils.isEmpty(originNetwork_TTID)) {
                String ttid = ProxyP2pUtil.getTTid();
                if (!TextUtils.isEmpty(ttid)) {
                    if (ProxyInnerConfig.DEBUG) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "checkNetToolNetworkByTtid orangeTtid:" + originNetwork_TTID + " ,ttid : "
                                    + ttid);
                        }
                    }
                    if (Pattern.matches(originNetwork_TTID, ttid)) {
                        ret = true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
    
    /**
     * 检查ttid和orange定义的ttid是否匹配
     */
    public static boolean checkNetToolLocalByTtid() {
        // Same matching rule, using the local pattern; it is consulted only when neither of the
        // other two matched.
        boolean ret = false;
        try {
            String originLocal_TTID = RuntimeConfig.PROXY_NETLIB_ORIGIN_LOCAL_TTID;
            if (!TextUtils.isEmpty(originLocal_TTID)) {
                String ttid = ProxyP2pUtil.getTTid();
                if (!TextUtils.isEmpty(ttid)) {
                    if (ProxyInnerConfig.DEBUG) {
                        if (PLg.isEnable()) {
                            PLg.d(TAG, "checkNetToolLocalByTtid orangeTtid:" + originLocal_TTID + " ,ttid : " + ttid);
                        }
                    }
                    if (Pattern.matches(originLocal_TTID, ttid)) {
                        ret = true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
    
    /**
     * 从卡顿的ip列表中取出一个ip
     * 
     * @return
     */
    public static String getDebugCatonIPFromCationList() {
        // Returns an empty string and leaves sIP alone when the debug flag is off; otherwise the
        // next rotated address becomes sIP, even when it is empty.
        String debugCdnIp = "";
        if (ProxyInnerConfig.DEBUG_CDN_IP_CATON) {
            debugCdnIp = getDebugCatonIP();
            sIP = debugCdnIp;
            if (PLg.isEnable()) {
                PLg.d(TAG, "debug_cdn_ip_caton, getDebugCatonIP Local IP>>>:" + debugCdnIp);
            }
        }
        return debugCdnIp;
    }
    
    /**
     * 获取发生卡顿的ip列表，方便在debug模式，直接用ip访问卡顿时的cdn，如果UNUSED list不为空，则直接从其中取出一个使用 由于会影响效率和多线程，仅在debug模式调用到
     * 
     * @return debugCatonIp 当前卡顿的ip地址
     */
    public static String getDebugCatonIP() {
        // 先从指定列表中选取，如果UNUSED列表不为0，则从其中取出一个使用
        String debugCatonIp = "";
        // Example: UNUSED [A, B] and USED [] give A, then B, then A again once USED [A, B] has
        // been moved back.
        if (ProxyInnerConfig.DEBUG_CDN_IP_CATON) {
            if (DEBUG_CATON_IP_UNUSED.size() <= 0) {
                if (DEBUG_CATON_IP_USED.size() > 0) {
                    DEBUG_CATON_IP_UNUSED.addAll(DEBUG_CATON_IP_USED);
                    DEBUG_CATON_IP_USED.clear();
                }
            }

            if (DEBUG_CATON_IP_UNUSED.size() > 0) {
                debugCatonIp = DEBUG_CATON_IP_UNUSED.remove(0);
                if (!DEBUG_CATON_IP_USED.contains(debugCatonIp)) {
                    DEBUG_CATON_IP_USED.add(debugCatonIp);
                }
            }

            if (PLg.isEnable()) {
                PLg.d(TAG,
                        "getDebugCatonIP debugCatonIp " + debugCatonIp + " ,UNUSED size : "
                                + DEBUG_CATON_IP_UNUSED.size() + " ,DEBUG_CATON_IP_UNUSED :  "
                                + P2PProxyCacheUtils.getArrayListContent(DEBUG_CATON_IP_UNUSED) + " ,USED size : "
                                + DEBUG_CATON_IP_USED.size() + " DEBUG_CATON_IP_USED : "
                        + P2PProxyCacheUtils.getArrayListContent(DEBUG_CATON_IP_USED));
            }
        }
        return debugCatonIp;
    }

    /**
     * Loads the debug list from a fixed file on external storage only while the flag is on and the
     * list is empty, so repeated calls do not duplicate entries.
     */
    public static void readDebugCatonIPListFromFile() {
        if (ProxyInnerConfig.DEBUG_CDN_IP_CATON) {
            if (DEBUG_CATON_IP_UNUSED.isEmpty()) {
                ArrayList<String> cationList = P2PProxyCacheUtils.getFileContentByPath("/sdcard/caton_ip_debug.cfg");
                DEBUG_CATON_IP_UNUSED.addAll(cationList);
                if(PLg.isEnable()) {
                    PLg.d(TAG,"readDebugCatonIPListFromFile init ip  list :  " + P2PProxyCacheUtils.getArrayListContent(DEBUG_CATON_IP_UNUSED) );
                }
            }
        }
    }

    /**
     * 使用gzip解压http数据
     * 
     * @param contentEncode
     * @param responseContent
     * @param charset
     * @return
     * @throws IOException
     */
    public static String tryunzipHttpResponse(String contentEncode, byte[] responseContent, String charset) throws IOException {
        // Decompresses only when the encoding is exactly "gzip", compared with case; any other
        // value decodes the bytes directly as text in the given charset. Null bytes give an empty
        // string. Corrupt gzip data throws IOException to the caller, and streams opened inside
        // the try are closed by finally.
        String response = "";
        if (!TextUtils.isEmpty(contentEncode) && TextUtils.equals(contentEncode, "gzip") && responseContent != null) {
            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(responseContent));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count;
            byte[] buf = new byte[1024];
            try {
                while ((count = gzipIn.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
                response = new String(out.toByteArray(), charset);
            } finally {
                out.close();
                gzipIn.close();
            }
        } else if (responseContent != null) {
            response = new String(responseContent, charset);
        }
        return response;
    }

    /**
     * 获取静态TS文件md5信息
     * 
     * @param url ts文件的地址
     */
    public static String[] getStaticsTsMD5ValueWithETag(String url, final SRC_TYPE srcType, Map<String, String> headerInfos) {
        // Returns [Content-MD5, ETag]. Both slots stay null when isSupportHeaderMD5CheckByOrange
        // is false or the URL is empty; otherwise each is a string, empty when the header is
        // missing. Given headers are used as they are. The MD5 is trimmed, and quotes are removed
        // from the ETag, so "abc" in quotes becomes abc.
        String[] resultArr = new String[2];
        if (P2PProxyCacheUtils.isSupportHeaderMD5CheckByOrange()) {
            String contentMD5 = "";
            String ETag = "";
            if (headerInfos != null) {
                contentMD5 = headerInfos.get("Content-MD5");
                ETag = headerInfos.get("ETag");
            } else {
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("Cache-Control", "no-cache,no-store");
                requestParams.put("Pragma", "no-cache");
                requestParams.put("Connection", "close");

                HttpWrapper wrapper = null;
                try {
                    if (TextUtils.isEmpty(url)) {
                        if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                            PLg.d(TAG, "getStaticsTsMD5Value url is empty.");
                        }
                        return resultArr;
                    }
                    // Sends a GET with no-cache headers through the listener overload with a null
                    // listener. Only the headers are read, and the finally block closes the body.
                    wrapper = HttpNetTool.sendHttpRequest(url, requestParams, null, srcType);
                    if (HttpNetTool.connIsSuccessful(wrapper)) {
                        Map<String, String> headers = new HashMap<String, String>();
                        ProxyUtils.convertHeaderInfo(headers, HttpNetTool.getConnHeadFields(wrapper), false);
                        contentMD5 = headers.get("Content-MD5");
                        ETag = headers.get("ETag");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    HttpNetTool.cancel(wrapper);
                }
            }

            if (!TextUtils.isEmpty(contentMD5)) {
                contentMD5 = contentMD5.trim();
            } else {
                contentMD5 = "";
            }

            if (!TextUtils.isEmpty(ETag)) {
                ETag = ETag.replaceAll("\"", "");
            } else {
                ETag = "";
            }

            if (ProxyInnerConfig.DEBUG && PLg.isEnable()) {
                PLg.d(TAG, "getStaticsTsMD5Value contentMD5 : " + contentMD5 + " ,ETag : " + ETag);
            }

            resultArr[0] = contentMD5;
            resultArr[1] = ETag;
        }
        return resultArr;
    }

    /**
     * sendHttpRequest reads getRequestIndex to pick its attempt schedule and asks getValueByKey
     * for HTTP_REQUEST_FORCE_LOACL. isCancel is polled between attempts; onIpObtain and
     * onHttpDnsIp report chosen addresses, and on302IpObtain reports redirect hosts from the
     * interceptor.
     */
    public static interface netToolListener {
        int getRequestIndex();

        String getValueByKey(String key);

        void onIpObtain(String ip);

        void on302IpObtain(String ip);

        void onHttpDnsIp(String ip);

        boolean isCancel();
    }

    /**
     * getBackUpUrl and getCdnUrl supply the targets that sendMultiRequest switches to on later
     * detections.
     */
    public static interface multiNnetToolListener extends netToolListener {
         String getBackUpUrl();
         String getCdnUrl();
         String setValueByKey(String key, String value);
    }
    
    /**
     * Selectors for the counter pairs in increaseIpCount; each value must stay distinct.
     */
    private static final int GETIP_RETRY = 0;
    private static final int GETIP_HTTPDNS_NEW = 1;
    private static final int GETIP_HTTPDNS_OLD = 2;
    private static final int GETIP_AMDC = 3;

    /**
     * Created per request by sendHttpRequestIP and added as a network interceptor. Before each hop
     * after a redirect it can rewrite the Host header and records the hop's address. After each
     * hop, a 3xx response sets HTTP302Header and redirect and records the redirect target and the
     * server that sent it.
     */
    public static class Http302OKHttPInterceptor implements Interceptor {
        /**
         * Holds the last Location seen; once set it stays non-null, so the request-side block
         * below runs only for hops after a redirect.
         */
        String redirect = null;
        Object listener = null;
        boolean isYkSource = false;

        public Http302OKHttPInterceptor(Object _listener, boolean isYoukuSource) {
            listener = _listener;
            isYkSource = isYoukuSource;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            if (chain == null)
                return null;
            Request request = chain.request();

            // Runs only when CHECK_OKHTTP_HEADER_HOST is on and a redirect has been seen. A
            // caller-set Host that differs from the hop's host, with :port when one is given, is
            // replaced by it, so a hop to host H on port P is sent Host H:P rather than the
            // original name.
            if (RuntimeConfig.CHECK_OKHTTP_HEADER_HOST) {
                try {
                    Uri uri = Uri.parse(request.url().toString());
                    String host = uri.getHost();
                    if (ProxyInnerConfig.DEBUGDLOAD && PLg.isEnable()) {
                        PLg.d(TAG, "request AAA host=" + host + "; redirect=" + redirect);
                    }
                    if (!TextUtils.isEmpty(host) && redirect != null) {
                        String url = "";
                        int port = uri.getPort();
                        if (port >= 0) {
                            url = host + ":" + port;
                        } else {
                            url = host;
                        }
                        String value = request.header("Host");
                        if (ProxyInnerConfig.DEBUGDLOAD && PLg.isEnable()) {
                            PLg.d(TAG, "request AAA hostArg=" + value);
                        }
                        if (!TextUtils.isEmpty(value)) {
                            if (!url.equals(value)) {
                                if (PLg.isEnable()) {
                                    PLg.d(TAG, "change host argument from '" + value + "' to '" + url + "'");
                                }
                                request = request.newBuilder().removeHeader("Host").addHeader("Host", url).build();
                            }
                        }

                        // The hop's host goes to the listener. With the redirect scheduler,
                        // ali_redirect_ex_ra=1 records an address host in the redirect table, and
                        // =2 clears the whole table.
                        boolean isIP = on302IpObtain(host);
                        if (TsMemoryManager.use302SchedulerIfNeed()) {
                            value = uri.getQueryParameter("ali_redirect_ex_ra");
                            if ("1".equals(value)) {
                                if (isIP) {
                                    putRedirect302Ip(IP_FOR_302_ALI_REDIRECT_EX_RA_1, host);
                                }
                            } else if ("2".equals(value)) {
                                IP_FOR_302_ALI_REDIRECT_EX_RA_1.clear();
                            }
                        }
                    }
                } catch (Throwable t) {

                }
            }

            Response response = chain.proceed(request);
            try {
                // Only 300, 301, 302, 303, 307 and 308 are treated as redirects; any other
                // response is just logged.
                if (response != null && (response.code() == 307 || response.code() == 308
                        || response.code() == 300 || response.code() == 301
                        || response.code() == 302 || response.code() == 303)) {
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    // 记录重定向响应的头信息
                    HTTP302Header = HTTP_302_HEADER + response.protocol() + " " + response.code() + " " + response.message();
                    HTTP302Header += response.toString();
                    HTTP302Header += ProxyUtils.convertHeaderInfoToStr(headers);
                    PLg.e("Http302OKHttPInterceptor", "response : " + response.toString() + " ,HTTP302Header : " + HTTP302Header);
                    List<String> redirects = headers.get("Location");
                    if (redirects == null) {
                        redirects = headers.get("location");
                    }
                    if (redirects != null) {
                        if (redirects.size() > 0) {
                            // Only the first Location value is kept; a 3xx without one leaves
                            // redirect at its earlier value.
                            redirect = redirects.get(0);
                        }
                    }

                    if (!TextUtils.isEmpty(redirect)) {

                        Uri uri = Uri.parse(redirect);
                        String host = uri.getHost();
                        boolean isIP = on302IpObtain(host);
                        if (TsMemoryManager.use302SchedulerIfNeed()) {
                            String value = uri.getQueryParameter("ali_redirect_ex_ra");
                            if ("1".equals(value)) {
                                if (isIP) {
                                    putRedirect302Ip(IP_FOR_302_ALI_REDIRECT_EX_RA_1, host);
                                }
                            } else if ("2".equals(value)) {
                                IP_FOR_302_ALI_REDIRECT_EX_RA_1.clear();
                            }
                        }

                        // The server that sent the redirect is remembered when it is IPv4, which
                        // lets getHttpSpeedIP offer table entries in its place; a YOUKU-source
                        // redirect also sets YK_HAS_302 for the process.
                        String requestHost = new URL(request.url().toString()).getHost();
                        if (isIPV4(requestHost)) {
                            IP_OF_302_SERVER.add(requestHost);
                        }

                        if (isYkSource) {
                            YK_HAS_302 = true;
                        }
                    }
                } else {
                    PLg.e("Http302OKHttPInterceptor", "No 302 ,HTTP Header : " + response.headers().toMultimap());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * 通知listener获取到的302地址的host
         * 
         * @param host
         * @return host是否为ip
         */
        private boolean on302IpObtain(String host) {
            boolean isIP = isIP(host);
            if (listener != null) {
                if (listener instanceof netToolListener) {
                    ((netToolListener) listener).on302IpObtain(host);
                } else if (listener instanceof multiNnetToolListener) {
                    ((multiNnetToolListener) listener).on302IpObtain(host);
                }
            }
            return isIP;
        }
    }
    
}
