package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.Map;

class TsMemoryThreadClosure9 implements HttpNetTool.netToolListener {
    final TsMemoryFile tsFile;
    final Map info;
    final int timeoutIndex;
    final boolean forceRequestLocalDns;
    final TsMemoryThread memoryThread;

    TsMemoryThreadClosure9(TsMemoryThread tmt, TsMemoryFile file, Map m, int timeoutIndex, boolean forceRequestLocalDns) {
        memoryThread = tmt;
        tsFile = file;
        info = m;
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

    public void onHttpDnsIp(String IP) {
        if (PLg.isEnable()) {
            PLg.d(TsMemoryThread.TAG, "downloadTs: index(" + tsFile.mTsIndex + ") onHttpDnsIp=" + IP);
        }
        tsFile.httpDnsIp = IP;
        info.put("httpdnsip", IP);
    }

    // The request is stale once the file's timeout index has moved on.
    public boolean isCancel() {
        return timeoutIndex != tsFile.mTimeoutIndex;
    }

    public int getRequestIndex() {
        return tsFile.mSwitchCdn;
    }

    public String getValueByKey(String key) {
        if ("force_used_local_dns".equals(key)) {
            return this.forceRequestLocalDns ? "true" : "false";
        } else {
            return "";
        }
    }
}
