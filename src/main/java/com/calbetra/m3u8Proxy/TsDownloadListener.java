/*
 * Receives HttpNetTool callbacks for one CDN or PCDN request of a TS segment. It writes the
 * resolved, redirect and HTTP-DNS addresses onto the segment's TsMemoryFile, and the last two into
 * the report info map. It also answers the tool's questions about cancellation, the CDN switch
 * count and forced local DNS. TsMemoryThread.attempt creates one for each request, holding the
 * file's timeout index at that moment.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.Map;

class TsDownloadListener implements HttpNetTool.netToolListener {
    final TsMemoryFile tsFile;
    final Map info;
    final int timeoutIndex;
    final boolean forceRequestLocalDns;
    final TsMemoryThread memoryThread;

    TsDownloadListener(TsMemoryThread thread, TsMemoryFile file, Map info, int timeoutIndex, boolean forceRequestLocalDns) {
        memoryThread = thread;
        tsFile = file;
        this.info = info;
        this.timeoutIndex = timeoutIndex;
        this.forceRequestLocalDns = forceRequestLocalDns;
    }

    public void onIpObtain(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") onIpObtain=" + ip);
        }
        tsFile.cdnIp = ip;
    }

    public void on302IpObtain(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") on302IpObtain=" + ip);
        }
        tsFile.cdn302Ip = ip;
        info.put("302ip", ip);
    }

    public void onHttpDnsIp(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") onHttpDnsIp=" + ip);
        }
        tsFile.httpDnsIp = ip;
        info.put("httpdnsip", ip);
    }

    // The request is stale once the file's timeout index has moved on.
    public boolean isCancel() {
        // TsMemoryThread bumps mTimeoutIndex in watch, abortUnless, forceCDNForErrorByte and
        // stopCache to abandon a request. From then on this listener reports cancel.
        return timeoutIndex != tsFile.mTimeoutIndex;
    }

    public int getRequestIndex() {
        // This is the file's CDN switch counter, which TsMemoryThread.watch increments each time a
        // download stalls or is too slow while the player waits.
        return tsFile.mSwitchCdn;
    }

    public String getValueByKey(String key) {
        // Only this key is answered. It is "true" once the file's retry count has reached
        // RETRY_COUNT_OF_MAIN_URL in attempt. Every other key gets "".
        if ("force_used_local_dns".equals(key)) {
            return this.forceRequestLocalDns ? "true" : "false";
        } else {
            return "";
        }
    }
}
