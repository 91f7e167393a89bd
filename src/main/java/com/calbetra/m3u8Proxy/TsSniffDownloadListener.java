/*
 * Listener for one ts segment download that reports its connection events back to the memory
 * thread's TsMemoryFile. The CDN IP, 302 IP and HttpDNS IP go onto that file, and the latter two
 * also go into the shared info map. It tells the downloader whether the request is stale, how many
 * CDN switches the file has made and whether local DNS is forced. Primary and backup URLs are
 * looked up again on every call, keyed by the thread's m3u8 key and the file's ts index.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.PLg;

import java.util.Map;

class TsSniffDownloadListener implements HttpNetTool.multiNnetToolListener {
    final TsMemoryFile tsFile;
    final Map info;
    /**
     * The file's mTimeoutIndex at creation time; isCancel compares against it later.
     */
    final int timeoutIndex;
    final boolean forceRequestLocalDns;
    final TsMemoryThread memoryThread;

    TsSniffDownloadListener(TsMemoryThread thread, TsMemoryFile file, Map info, int timeoutIndex, boolean forceRequestLocalDns) {
        memoryThread = thread;
        tsFile = file;
        this.info = info;
        this.timeoutIndex = timeoutIndex;
        this.forceRequestLocalDns = forceRequestLocalDns;
    }

    public void onIpObtain(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff onIpObtain=" + ip);
        }
        // Written onto the shared TsMemoryFile, unlike 302 and HttpDNS IPs it is not added to
        // info.
        tsFile.cdnIp = ip;
    }

    public void on302IpObtain(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff on302IpObtain=" + ip);
        }
        tsFile.cdn302Ip = ip;
        // Stored under "302ip" so the request's info map carries the redirect target as well.
        info.put("302ip", ip);
    }

    public void onHttpDnsIp(String ip) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff onHttpDnsIp=" + ip);
        }
        tsFile.httpDnsIp = ip;
        info.put("httpdnsip", ip);
    }

    // The request is stale once the file's timeout index has moved on.
    public boolean isCancel() {
        // For example, if the listener was made with 3 and the file has since moved to 4, this
        // returns true.
        return timeoutIndex != tsFile.mTimeoutIndex;
    }

    public int getRequestIndex() {
        // The file's CDN switch counter, not the ts index.
        return tsFile.mSwitchCdn;
    }

    public String getValueByKey(String key) {
        // Only this key is answered; any other key gives an empty string, never null.
        if ("force_used_local_dns".equals(key)) {
            return this.forceRequestLocalDns ? "true" : "false";
        } else {
            return "";
        }
    }

    public String setValueByKey(String key, String value) {
        return null;
    }

    public String getCdnUrl() {
        HlsMediaPlaylist.Segment seg = M3u8Data.getTsInfo(memoryThread.mM3u8Key, tsFile.mTsIndex);
        String downloadTsUrl;
        // With no segment for this key and index, the primary URL is null.
        if (seg == null) {
            downloadTsUrl = null;
        } else {
            downloadTsUrl = seg.getUrl(memoryThread.mRedirectM3u8);
            if (downloadTsUrl != null) {
                if (PLg.isEnable()) {
                    PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff get downloadTsUrl=" + downloadTsUrl);
                }
            } else if (PLg.isEnable()) {
                PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff get downloadTsUrl=null");
            }
        }
        return downloadTsUrl;
    }

    public String getBackUpUrl() {
        // Taken from the backup m3u8 for the same key and index; may be null.
        String downloadSecondTsUrl = ClientSocketHttpResponse.getTsRequestUrlFormBackupM3U8(memoryThread.mM3u8Key, tsFile.mTsIndex);
        if (downloadSecondTsUrl != null) {
            if (PLg.isEnable()) {
                PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff get backupUrl=" + downloadSecondTsUrl);
            }
        } else if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") sniff get backupUrl=null");
        }
        return downloadSecondTsUrl;
    }
}
