/*
 * Sends an HTTP request through the imported network classes and wraps the result in an
 * HttpNetTool.HttpWrapper. sendHttpRequestANet builds a request with no-cache and close headers
 * and sends it through sendHttpRequestNetWork. On a redirect status it reads the Location value
 * and sends the same request object once more. A failed or missing response becomes a wrapper
 * carrying code -507.
 */
package com.calbetra.m3u8Proxy;

import anetwork.channel.degrade.a;
import anetwork.channel.entity.e;
import anetwork.channel.entity.f;
import anetwork.channel.h;
import anetwork.channel.i;

import com.calbetra.ottsdkwrapper.PLg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Http网路请求
 */
public class NetworkSDKUtils{

    private static final String TAG = "NetworkSDKUtils";
    public static final int NET_WORK_CONNECT_TIME = 5 * 1000;
    public static final int NET_WORK_RETRY_COUNT = 1;
    public static final int ERROR_ANET_CONNECTION_NULL = -507;

    /**
     * Returns null when request is null or when building or sending throws, since the Throwable is
     * only logged. A null or empty header map still passes an empty list to request.b.
     */
    public static i sendHttpRequestNetWork(h request, Map<String, String> headers) {
        i response = null;
        try {
            if (request != null) {
                List<f> headerInfoList = new ArrayList<f>();
                if (headers != null && headers.size() > 0) {
                    Iterator<String> keys = headers.keySet().iterator();
                    String key;
                    f headerInfo;
                    while (keys.hasNext()){
                        key = keys.next();
                        headerInfo = new f(key, headers.get(key));
                        headerInfoList.add(headerInfo);
                    }
                }
                request.b(headerInfoList);
                request.b(NET_WORK_CONNECT_TIME);
                request.c(NET_WORK_CONNECT_TIME);
                request.a(NET_WORK_RETRY_COUNT);
                // Sending uses ProxyConfig.sContext, which LocalServer.init assigns.
                response = new a(ProxyConfig.sContext).syncSend(request, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            PLg.e(TAG, "sendHttpRequestANet Throwable :" + e.getMessage());
        }
        return response;
    }
    public static HttpNetTool.HttpWrapper sendHttpRequestANet(String url, Map<String, String> headers) {
        if (PLg.isEnable())
            PLg.d(TAG,"sendHttpRequestANet enter");
        h request = new e(url);
        request.a("Cache-Control", "no-cache,no-store");
        request.a("Pragma", "no-cache");
        request.a("Connection", "close");
        request.a(false);
        i response = sendHttpRequestNetWork(request,headers);

		//检测返回码是否需要解析location
        String location = null;
		if (response != null) {
			int reCode = response.getStatusCode();
			// Only these six codes trigger the resend; 304, 305 and any other status return the
			// first response unchanged.
			if (reCode == 300 || reCode == 301 || reCode == 302 || reCode == 303 || reCode == 307 || reCode == 308) {
				Map<String, List<String>> connHeaders = response.getConnHeadFields();
				if (PLg.isEnable())
					PLg.d(TAG,"redirect headers=" + connHeaders);
				if (connHeaders != null) {
					// Only the exact casings Location and location are tried; any other spelling
					// leaves location null.
					List<String> reLocation = connHeaders.get("Location"); // Norm format
					if (reLocation == null) {
						reLocation = connHeaders.get("location"); // To lowercase format
					}
					if (null != reLocation && reLocation.size() > 0) {
						location = reLocation.get(0);
					}
				}
				// The resend reuses the same request object, headers included, with a(true) in
				// place of the a(false) set when it was built.
				request.a(true);
				//再次网络请求
				response = sendHttpRequestNetWork(request,headers);
			}
		}
        if (response != null) {
            HttpNetTool.HttpWrapper wrapper = new HttpNetTool.HttpWrapper(2, url,
                    null, response, response.getStatusCode(), response.getDesc());
            // location comes from the first response. If the resend redirects again, that response
            // is wrapped as is and no third send happens.
            wrapper.setRedirectUrl(location);
            return wrapper;
        }
        return new HttpNetTool.HttpWrapper(2, url, null, response,
                ERROR_ANET_CONNECTION_NULL, "ERROR_ANET_CONNECTION_NULL");
    }

}
