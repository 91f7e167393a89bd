/*
 * Exposes one shared P2pManager that forwards IP2p calls to an implementation obtained later
 * through d.a().c(). The nested Single holder is initialised on the first access to
 * Single.sManager or Single.sImpl. Its static block registers a Runnable with d.a(), and when that
 * Runnable runs it stores the result in the volatile sImpl under a double-checked lock. Until
 * sImpl is set, each forwarding method does nothing or returns null or 0. start, the callback and
 * config setters, getValue and setValue go to d.a() whether or not sImpl is set.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;

import com.calbetra.p2p.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class P2pManager implements IP2p {

	private P2pManager() {}
	
	/**
	 * Class initialisation reads ProxyConfig.sContext once, so the value it holds at the first
	 * touch of Single is the one passed on; LocalServer.init assigns it.
	 */
	private static class Single {
		private static P2pManager sManager = new P2pManager();
		private static volatile IP2p sImpl = null;
		static {
			// A Throwable during registration is swallowed, which leaves sImpl null, so
			// available() returns false and the forwarding methods do nothing.
			try {
				d.a().a(ProxyConfig.sContext, new Runnable() {
					@Override
					public void run() {
						// The first check avoids the lock once sImpl is set; the second, under the
						// lock, stops a repeated run from replacing an existing value.
						if (sImpl == null) {
							synchronized(Single.class) {
								if (sImpl == null) {
									sImpl = d.a().c();
								}
							}
						}
					}
				});
			} catch (Throwable t) {}
		}
		
	}
	public static P2pManager getInstance() {
		return Single.sManager;
	}
	
	/**
	 * False until the registered Runnable has run and d.a().c() returned non-null.
	 */
	public boolean available() {
		return Single.sImpl != null;
	}
	
	public int start(Context context, String keyword) {
		return d.a().b(context, keyword);
	}
	
	@Override
	public void setUploadCallback(IUploadCallback cb) {
		if (Single.sImpl != null) {
			Single.sImpl.setUploadCallback(cb);
		}
	}
	
	public void setMonitorCallback(IMonitorCallback cb) {
		d.a().a(cb);
	}
	
	public void setConfigs(HashMap<String, String> params) {
		d.a().a(params);
	}
	
	public void setAppInfoCallback(IAppInfoCallback scb) {
		d.a().a(scb);
	}
	
	@Override
	public void startLoad(
			String id, 
			ArrayList<String> tsUrls,
			int listType, int duration,
			boolean playback,
			boolean localCache) {
		if (Single.sImpl != null) {
			Single.sImpl.startLoad(id, tsUrls, listType, duration, playback, localCache);
		}
	}
	
	@Override
	public void startLoad(
			String id, 
			ArrayList<String> tsUrls,
			int listType, int duration,
			boolean playback,
			boolean localCache, boolean isLM3u8, boolean allowCdnFirst) {
		if (Single.sImpl != null) {
			Single.sImpl.startLoad(id, tsUrls, listType, duration, playback, localCache, isLM3u8, allowCdnFirst);
		}
	}
	
	@Override
	public void publish() {
		if (Single.sImpl != null) {
			Single.sImpl.publish();
		}
	}

	@Override
	public void publish(List<HashMap<String,String>>sharedFiles, HashMap<String,String>others) {
		if (Single.sImpl != null) {
			Single.sImpl.publish(sharedFiles, others);
		}
	}
	
	@Override
	public void unpublish() {
		if (Single.sImpl != null) {
			Single.sImpl.unpublish();
		}
	}

	@Override
	public void updateLiveTsList(ArrayList<String> tsUrls, int largestTsIndex) {
		if (Single.sImpl != null) {
			Single.sImpl.updateLiveTsList(tsUrls, largestTsIndex);
		}
	}
	
	@Override
	public void updateCacheTsList(ArrayList<String> tsUrls) {
		if (Single.sImpl != null) {
			Single.sImpl.updateCacheTsList(tsUrls);
		}
	}
	
	@Override
	public void seekTo(int tsIndex, int offset) {
		if (Single.sImpl != null) {
			Single.sImpl.seekTo(tsIndex, offset);
		}
	}
	
	@Override
	public void stopLoad() {
		if (Single.sImpl != null) {
			Single.sImpl.stopLoad();
		}
	}
	
	@Override
	public void broadcastFinishedTs(ArrayList<Integer> tsIndexs) {
		if (Single.sImpl != null) {
			Single.sImpl.broadcastFinishedTs(tsIndexs);
		}
	}
	
	@Override
	public ITsData getTsData(int tsIndex, String tsUrl) {
		// A non-null result is wrapped in TsData before returning; null stays null.
		if (Single.sImpl != null) {
			ITsData tsData = Single.sImpl.getTsData(tsIndex, tsUrl);
			if (tsData != null) {
				return new TsData(tsData);
			}
		}
		return null;
	}
	
	@Override
	public ITsData getTsData(int ip, String port, int tsIndex) {
		if (Single.sImpl != null) {
			ITsData tsData = Single.sImpl.getTsData(ip, port, tsIndex);
			if(tsData != null) {
				return new TsData(tsData);
			}
		}
		return null;
	}
	
	@Override
	public void startTest(String deviceId) {
		if (Single.sImpl != null) {
			Single.sImpl.startTest(deviceId);
		}
	}
	
	public String getValue(String key) {
		return d.a().b(key);
	}
	
	public void setValue(String key, String value) {
		d.a().a(key, value);
	}
	
	/**
	 * As built here mTsData is never null, but each accessor still falls back to -1, null or 0,
	 * and predicateLowSpeed to doing nothing.
	 */
	private static class TsData implements ITsData {
		ITsData mTsData;
		
		private TsData(ITsData tsData) {
			mTsData = tsData;
		}
		
		@Override
		public int getTsIndex() {
			return mTsData != null ? mTsData.getTsIndex() : -1;
		}
		
		@Override
		public int getTsSize(int tsLen) {
			return mTsData != null ? mTsData.getTsSize(tsLen) : -1;
		}
		
		@Override
		public String getTsUrl() {
			return mTsData != null ? mTsData.getTsUrl() : null;
		}
		
		@Override
		public String getDeviceId() {
			return mTsData != null ? mTsData.getDeviceId() : null;
		}
		
		@Override
		public String getValue(String key) {
			return mTsData != null ? mTsData.getValue(key) : null;
		}
		
		@Override
		public int getData(byte[] buf, int offset, int len, int fromPeer, int timeout) {
			return mTsData != null ? mTsData.getData(buf, offset, len, fromPeer, timeout) : 0;
		}
		
		@Override
		public void predicateLowSpeed(boolean isLowSpeed) {
			if (mTsData != null) {
				mTsData.predicateLowSpeed(isLowSpeed);
			}
		}
	}
	
	@Override
	public void stopRemoteCopy() {
		if (Single.sImpl != null) {
			Single.sImpl.stopRemoteCopy();
		}
	}
	
	@Override
	public long getNextLookupTime() {
		// Returns 0 when no implementation is present.
		return Single.sImpl != null ? Single.sImpl.getNextLookupTime() : 0;
	}
	
}
