/*
 * Serves one TS segment's bytes to a reader while a download thread fills a TsMemoryFile, reading
 * from a file on external storage when the file has a path and otherwise from fixed-size memory
 * blocks. The download side hands the file in through initFile or switchPreload and wakes a
 * waiting reader with notify. available and the read methods wait on this object, and reads may
 * also pause for throttling when the thread's willDelaySending says so. Reads return -2 once the
 * whole segment is sent or the file is recycled, and throw ProxyTsReadException with a code when
 * the stream is closed, errored or the thread has exited. Bytes handed out are compared with the
 * file's check data, and a mismatch forces CDN for that segment.
 */
package com.calbetra.m3u8Proxy;

import android.os.SystemClock;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.ProxyException.ProxyTsReadException;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TsMemoryStream extends InputStream {
	
	private int mTsIndex = -1;				//下载的TS的index
	/**
	 * -1 until the size is known; available() waits for it to turn positive and returns it.
	 */
	private int mFileSize = -1;
	private TsMemoryFile mFile = null;		//下载的ts文件内容
	/**
	 * Opened lazily by checkIsOnExb at the current offset and closed in close().
	 */
	private FileInputStream mTsOnExb = null;
	/**
	 * Each read advances it by the bytes copied, and the block to read is found from it.
	 */
	private int mByteOffset = 0;			//已经发送的byte的offset
	private boolean mClosed = false;		//本stream已经被关闭了
	private boolean mSlowly = false;		//本次发送是否发生了等待
	private boolean mError = false;	//下载错误
	private String mErrorMsg;	//下载错误信息
	private boolean mClearOnClose = false;
	/**
	 * Attached to every ProxyTsReadException thrown here; markError replaces the whole map.
	 */
	private Map<String, String> info = new ConcurrentHashMap<>();

	public TsMemoryStream(TsMemoryThread thread, int tsIndex, int size, TsMemoryFile file) {
		this.mThread = thread;
		this.mTsIndex = tsIndex;
		this.mFileSize = size;
		this.mFile = file;
		
		if (mFile != null) {
			// A file's own size overrides the size passed in, which stays -1 in the usual
			// not-yet-known case.
			mFileSize = mFile.mFileSize;
		}
		
		// Pacing measures elapsed time from the moment markSendingStart last switched segments,
		// not from this stream's creation.
		mFirstSendTime = LAST_START_TIME;
		
		if (ProxyInnerConfig.DEBUGSEND && mTsIndex > 0) {
			// Wrapping the property in commas makes index 1 match ",1," but not ",12,"; for
			// example "3,7" becomes ",3,7," and index 7 matches.
			String test = "," + SysProp.get("debug.proxy.testts") + ",";
			int offset = 0;
			if (test.contains("," + mTsIndex + ",")) {
				// The substitute data come from the segment this many indexes later, e.g. index 7
				// with the default 2 uses segment 9; a missing or unparsable length property keeps
				// 2.
				offset = 2;
				try {
					offset = Integer.parseInt(SysProp.get("debug.proxy.testts.length"));
				} catch (Throwable e) {}
				
				TsMemoryFile testTs = mThread.findErrorTsForTest(mTsIndex + offset);
				if (testTs != null) {
					mTestBlock = new TestErrorStream(testTs);
					mTestDataError = "true".equals(SysProp.get("debug.proxy.testts.error"));
				}
			}
			if (PLg.isEnable()) {
				PLg.d(TsMemoryThread.TAG, "send stream: test=" + test + "/" + mTestDataError + "; current="+ mTsIndex + "; offset=" + offset + "; " + mTestBlock);
			}
		}
	}
	
	/**
	 * Static and shared: the start time resets only when the index changes, so repeated calls for
	 * the same segment keep the first start time.
	 */
	public static void markSendingStart(int index) {
		if (index != LAST_SENT_INDEX) {
			LAST_START_TIME = SystemClock.elapsedRealtime();
			LAST_SENT_INDEX = index;
		}
	}
	
	public void setThread(TsMemoryThread thread) {
		this.mThread = thread;
	}
	
	public String toString() {
		return "{idx=" + mTsIndex + ", file=" + mFile + "}";
	}
	
	public int getTsIndex() {
		return mTsIndex;
	}
	
	public boolean isSlowly() {
		return mSlowly;
	}
	
	public TsMemoryFile getFile() {
		return mFile;
	}
	
	public int getSentCount() {
		return mByteOffset;
	}
	
	/**
	 * True when closed, errored, fully sent with a known size, or recycled; with no file and no
	 * error it stays false.
	 */
	public boolean isEnd() {
		boolean end = false;
		 
		synchronized (this) {
			if (mClosed || mError) {
				end = true;
			} else if (mFile != null) {
				if (mFile.mFileSize >= 0 && mByteOffset >= mFile.mFileSize) {
					end = true;
				} else if  (mFile.mRecycled) { //文件已经被回收了
					end = true; 
				}
			}
		}
		return end;
	}
	
	/**
	 * Unlike isEnd, this is true only when every byte of a known-size file has gone out.
	 */
	public boolean isSent() {
		boolean sent = false;
		 
		synchronized (this) {
			if (mFile != null && mFile.mFileSize >= 0 && mByteOffset >= mFile.mFileSize) {
				sent = true;
			}
		}
		return sent;
	}
	
	public Map<String, List<String>> getHeader(){
		synchronized (this) {
			Map<String, List<String>> header = null;
			if (mFile != null) {
				header = mFile.headerFields;
			}
			return header;
		}
	}
	
	public String getCdnIp() {
		synchronized (this) {
			String cdn = null;
			if (mFile != null) {
				cdn = mFile.cdnIp;
			}
			return cdn;
		}
	}
	
	public Map<String, String> getInfo(){
		synchronized (this) {
			Map<String, String> result = null;
			if (mFile != null) {
				result = mFile.info;
			}
			return result;
		}
	}
	
	/**
	 * The first file sets the size and wakes one waiter in available or read; if a file is already
	 * set but its size was unknown, the size is refreshed from the existing file and the argument
	 * is ignored.
	 */
	public void initFile(TsMemoryFile file) {
		synchronized (this) {
			if (mFile == null) {
				mFile = file;
				mFileSize = mFile.mFileSize;
				
				notify();
				
			} else if (mFileSize < 0) {
				mFileSize = mFile.mFileSize;
				notify();
			}
		}
	}
	
	/**
	 * Replaces the file unconditionally. A buffered read that captured the old file returns 0 so
	 * the next call reads from the new one.
	 */
	public void switchPreload(TsMemoryFile preloadFile) {
		synchronized (this) {
			mFile = preloadFile;
			mFileSize = mFile.mFileSize;
			notify();
		}
	}
	
	public boolean isDownloaded() {
		synchronized (this) {
			boolean downloaded = false;
			if (mFile != null) {
				downloaded = mFile.isDownloaded();
			}
			return downloaded;
		}
	}
	
	/**
	 * When the file has a positive mDataFrom the message is prefixed with it, e.g. 2 and "timeout"
	 * give "2_timeout"; the read methods later throw this message as the error code.
	 */
	public void markError(String errorMsg, Map<String, String> info) {
		mErrorMsg = errorMsg;
		mError = true;
		TsMemoryFile file = mFile;
		if (!TextUtils.isEmpty(mErrorMsg) && file != null && file.mDataFrom>0) {
			mErrorMsg = file.mDataFrom + "_" + mErrorMsg;
		}
		this.info = info;
	}
	
	public void seekToStart() {
		mByteOffset = 0;
	}
	
	public void markClearOnClose() {
		mClearOnClose = true;
	}
	
	private boolean mExitAndContinueCDN = false;
	/**
	 * The flag is set before notify so a reader woken inside available sees it and gets -1.
	 */
	public void markExitAndContinueCDN() {
		mExitAndContinueCDN = true;
		synchronized (this) {			
			notify();
		}
	}
	public boolean isContinueCDN() {
		return mExitAndContinueCDN;
	}
	
	@Override
	public int available() throws IOException {
		long waitStart = System.currentTimeMillis();
		int orignalFileSize = mFileSize;
		//等待文件下载开始，最长等待RuntimeConfig.HEADER_WAITING_TIMEOUT
		while (mFileSize < 0 
				&& !mClosed 
				&& !mError
				&& (mThread == null || !mThread.isExit()) //下载线程已经退出，再等待也没有意义了
				&& !mExitAndContinueCDN) {
			synchronized (this) {
				if (mFile != null && mFile.mFileSize > 0) {
					mFileSize = mFile.mFileSize;
					break;
				} else {
					try {
						wait(50);
					} catch (Throwable e) {}
				}
			}
			
			// The timeout is checked only after each wait, so the total can overrun it by up to
			// one 50 ms slice.
			if ((System.currentTimeMillis() - waitStart) >= RuntimeConfig.HEADER_WAITING_TIMEOUT) {
				break;
			}
		}
		long cost = System.currentTimeMillis() - waitStart;
		if (orignalFileSize < 0 && PLg.isEnable()) {
			PLg.v(TsMemoryThread.TAG, "available: waiting time=" + cost + ", fileSize=" + mFileSize);
		}
		
		// Continuing on CDN always reports -1, even when a size was already known.
		if (mExitAndContinueCDN) {
			mFileSize = -1;
		}
		
		return mFileSize;
	}
	
	@Override
	public void close() throws IOException {			
		synchronized (this) {
			TsMemoryFile tsFile = null;
			if (mClearOnClose) {
				tsFile = mFile;
			}
			mFile = null;
		}
		mClosed = true;
		mThread = null;
		mTsIndex = -1;
		mFileSize = -1;
		mByteOffset = 0;
		synchronized (this) {				
			try {
				notify();
			} catch (Throwable e) {}
			
			if (mTsOnExb != null) {			
				mTsOnExb.close();
			}
			mTsOnExb = null;
		}
	}
	
	/**
	 * Same test and codes as the reads: 99775 when closed, the error message or 99776 when
	 * errored, 99777 when the thread has exited.
	 */
	public void checkException() throws IOException {
		if (mClosed || mError || (mThread != null && mThread.isExit())) {
			String msg = mClosed ? "Stream closed3" : (mError ? "Stream error3" : "Download exit3");
			msg += ", tsFile=" + mFile;
			msg += "object:" + this.toString();
			throw new ProxyTsReadException(msg, mClosed ? "99775" : (mError ? (TextUtils.isEmpty(mErrorMsg) ? "99776" : mErrorMsg) : "99777"), info);
		}
	}
	
	private TsMemoryThread mThread = null;
	private boolean mTestDataError = false;
	/**
	 * Returns the byte as 0..255, -2 when finished or recycled, and -1 when there is no file yet
	 * or the offset has reached the downloaded size.
	 */
	public int read() throws IOException {
		if (mClosed || mError || (mThread != null && mThread.isExit())) {
			String msg = mClosed ? "Stream closed1" : (mError ? "Stream error1" : "Download exit1");
			msg += ", tsFile=" + mFile;
			msg += "object:" +this.toString();
			throw new ProxyTsReadException(msg, mClosed ? "99775" : (mError ? (TextUtils.isEmpty(mErrorMsg) ? "99776" : mErrorMsg) : "99777"), info);
		}
		
		TsMemoryFile tsFile = null;
		synchronized (this) {			
			tsFile = mFile;
			
			if (mFile != null && mFile.mFileSize >= 0 && mByteOffset >= mFile.mFileSize) {
				if (PLg.isEnable()) {
					PLg.d(TsMemoryThread.TAG, "read stream finished1, tsFile="+mFile);
				}
				return -2;
			} else if (mFile != null && mFile.mRecycled) { //文件已经被回收了
				if (PLg.isEnable()) {
					PLg.d(TsMemoryThread.TAG, "read stream finished1, file recycled, tsFile="+mFile);
				}
				return -2;
			}
		}
		
		//是否要延时等待
		mSlowly = false;
		// The throttling wait can be cut short by notify from initFile, switchPreload or close;
		// mSlowly records that a delay was taken.
		if (mThread != null && mThread.willDelaySending(mTsIndex, this.mByteOffset)) {
			try {
				long time = RuntimeConfig.MAX_WAITING_TIME_WHEN_LOADING;
				if (mThread.isFastDownloaded()) {
					time = RuntimeConfig.MAX_WAITING_TIME_WHEN_LOADING_IF_FAST_DOWNLOAD;
				}
				synchronized (this) {					
					this.wait(time);
				}
			} catch (Throwable e) {}
			mSlowly = true;
		}

		//从外部存储或内存块中读取数据
		if (tsFile != null) {
			synchronized (tsFile) {
				TsMemoryFile file = tsFile;
				// If the file was switched after it was captured, the new one is read while the
				// old one's lock is held.
				if (file != mFile && mFile != null) {
					file = mFile;
				}
				if (checkIsOnExb()) {
					int byteRead = readExb();
					this.mByteOffset += 1;
					return byteRead;
					
				} else {
					if (this.mByteOffset < file.mDownloadedSize) {						
						// With a 65536-byte block, offset 70000 reads block 1 at position 4464.
						int blockSize = TsMemoryPool.fileSize();
						int blockNum = this.mByteOffset / blockSize;
						int offset = this.mByteOffset % blockSize;
						if (blockNum < file.mSmall.size()) {							
							TsMemoryBlock block = file.mSmall.get(blockNum);
							if (block != null) {
								byte[] buf = new byte[1];
								block.read(buf, 0, 1, offset);
								this.mByteOffset += 1;
								
								return buf[0] & 0xFF;
							}
						}
						String msg = "Memory stream exception1: offset" + this.mByteOffset + ", download size=" + file.mDownloadedSize + ", tsFile=" + file;
						// Offset is inside the downloaded range but the block is absent or null.
						throw new ProxyTsReadException(msg, "99778", info);													
					}
				}
			}
		}
		return -1;
	}
	
	private TestErrorStream mTestBlock = null;
	/**
	 * Throttles, then copies up to byteCount bytes from a test block, from storage or from memory
	 * blocks, and checks them. It returns 0 when nothing is ready, after a file switch, or when
	 * pacing allows zero bytes.
	 */
	public int read(byte[] buffer, int bufferOffset, int byteCount) throws IOException {
		if (mClosed || mError 
				|| (mThread != null && mThread.isExit())) {
			String msg = mClosed ? "Stream closed2" : (mError ? "Stream error2" : "Download exit2");
			msg += ", tsFile=" + mFile;
			msg += "object:" +this.toString();
			throw new ProxyTsReadException(msg, mClosed ? "99775"
					: (mError ? (TextUtils.isEmpty(mErrorMsg) ? "99776" : mErrorMsg) : "99777"), info);
		}
		
		TsMemoryFile tsFile = null;
		synchronized (this) {			
			tsFile = mFile;
			
			if (mFile != null && mFile.mFileSize >= 0 && mByteOffset >= mFile.mFileSize) {
				if (PLg.isEnable()) {
					PLg.d(TsMemoryThread.TAG, "read stream finished2, tsFile="+mFile);
				}
				return -2;
			} else if (mFile != null && mFile.mRecycled) { //文件已经被回收了
				if (PLg.isEnable()) {
					PLg.d(TsMemoryThread.TAG, "read stream finished2, file recycled, tsFile="+mFile);
				}
				return -2;
			}
		}
		
		// Set on the first read if no start time was recorded by markSendingStart.
		if (mFirstSendTime < 0) {
			mFirstSendTime = SystemClock.elapsedRealtime();
		}
		
		//是否要延时等待
		mSlowly = false;
		int byteTemp = byteCount;
		if (mThread != null && mThread.willDelaySending(mTsIndex, this.mByteOffset)) {
			// While delayed, at most SEND_BYTE_COUNT_WHEN_LOADING bytes go out per call.
			if (byteTemp >= RuntimeConfig.SEND_BYTE_COUNT_WHEN_LOADING) {
				byteTemp = RuntimeConfig.SEND_BYTE_COUNT_WHEN_LOADING;
			}
			
			try {
				long time = RuntimeConfig.MAX_WAITING_TIME_WHEN_LOADING;
				if (mThread.isFastDownloaded()) {
					time = RuntimeConfig.MAX_WAITING_TIME_WHEN_LOADING_IF_FAST_DOWNLOAD;
					
					if (RuntimeConfig.LIMIT_SPEED_NEW
							&& tsFile!=null
							&& tsFile.mDurationMS > 0 && tsFile.mFileSize > 0) {
						// needSend is the media time the sent bytes stand for, e.g. 10000 ms,
						// 1,000,000 bytes, offset 250,000 and multiplier 1 give 2500 ms; a
						// positive delta means sending is behind schedule.
						long needSend = (long) (tsFile.mDurationMS * 1.f * mByteOffset / tsFile.mFileSize / RuntimeConfig.SPEED_MULTIPLIER);
						long duration = SystemClock.elapsedRealtime() - mFirstSendTime;
						long delta = (long) (duration - needSend / RuntimeConfig.LIMIT_SPEED_MULTIPLIER);
						if (ProxyInnerConfig.DEBUGSEND && PLg.isEnable()) {
							PLg.d(TsMemoryThread.TAG, "sent bytes=" + this.mByteOffset
									+ "; sent ms=" + needSend
									+"; running=" + duration
									+ "; delta=" + delta);
						}
						// Bytes worth time ms of media: 1,000,000 bytes over 10000 ms with time
						// 100 and multipliers 1 gives 10,000. If that exceeds the request, the
						// wait shrinks to the request's worth, e.g. 4096 bytes gives about 40 ms.
						byteTemp = (int)(tsFile.mFileSize * time * RuntimeConfig.LIMIT_SPEED_MULTIPLIER * RuntimeConfig.SPEED_MULTIPLIER
								/ tsFile.mDurationMS);
						if (byteTemp > byteCount) {
							time = (long)(byteCount * 1.0f * tsFile.mDurationMS / tsFile.mFileSize / RuntimeConfig.LIMIT_SPEED_MULTIPLIER / RuntimeConfig.SPEED_MULTIPLIER);
							byteTemp = byteCount;
						}
						
						// Being behind by at least the wait skips it; being behind by less
						// shortens it.
						if (delta >= time) {
							time = 0;
						} else if (delta > 0) {
							time -= delta;
						}
						if (ProxyInnerConfig.DEBUGSEND && PLg.isEnable()) {
							PLg.d(TsMemoryThread.TAG, "limit speed: request byteCount=" + byteCount
									+ "; will send=" + byteTemp
									+"; will wait=" + time);
						}
					}
				}
				
				if (RuntimeConfig.CDN_P2P_SUPPLY_FLOW_SWITCH
						|| RuntimeConfig.CDN_P2P_SUPPLY_LOW_MEMORY) {
					// With either supply flag on, only a delayed call with a positive wait after
					// more than three counted calls actually waits, so about every fourth one.
					waitPerDownTime ++;
					if (time > 0 && waitPerDownTime > 3) {
						waitPerDownTime = 0;
						synchronized (this) {
							this.wait(time);
						}
					}
				}else {
					if (time > 0) {
						synchronized (this) {
							this.wait(time);
						}
					}
				}
			} catch (Throwable e) {}
			
			mSlowly = true;
		}
		
		//如果字节数为零，直接返回，不发送数据了
		if (byteTemp == 0) {
			return 0;
		}
		if (byteTemp > byteCount) {
			byteTemp = byteCount;
		}

		//从外部存储或内存块中读取数据
		int byteRead = 0;
		if (tsFile != null) {
			synchronized (tsFile) {
				TsMemoryFile file = tsFile;
				if (file != mFile && mFile != null) {
					// The file was switched; returning 0 lets the caller retry against the new
					// file.
					return 0;
				}
				if (mTestBlock != null) {
					if (mTestDataError) {
						// Error test: the first 262144 bytes come from another segment and go
						// through checkContent, so the mismatch is detected.
						if (this.mByteOffset>=0 && this.mByteOffset<262144) {
							byteRead = mTestBlock.read(buffer, bufferOffset, byteTemp, mByteOffset);
							this.mByteOffset += byteRead;
							
							checkContent(file, buffer, bufferOffset, byteRead, this.mByteOffset);
							return byteRead;
						}
						
					} else if (this.mByteOffset>=262144 && this.mByteOffset<524288) {
						byteRead = mTestBlock.read(buffer, bufferOffset, byteTemp, mByteOffset);
						this.mByteOffset += byteRead;
						return byteRead;
					}
				}
				if (checkIsOnExb()) {
					byteRead = readExb(buffer, bufferOffset, byteTemp);
					this.mByteOffset += byteRead;
					
					checkContent(file, buffer, bufferOffset, byteRead, this.mByteOffset);
					return byteRead;
					
				} else {
					if (this.mByteOffset < file.mDownloadedSize) {						
						int blockSize = TsMemoryPool.fileSize();
						
						//要读的大小，要看byteTemp和已下载的剩余大小哪个小
						if (byteTemp > (file.mDownloadedSize - this.mByteOffset)) {
							byteTemp = file.mDownloadedSize - this.mByteOffset;
						}
						
						int blockNum = this.mByteOffset / blockSize;
						int offset = this.mByteOffset % blockSize;
						if (blockNum < file.mSmall.size()) {							
							TsMemoryBlock block = file.mSmall.get(blockNum);
							if (block != null) {
								if ((offset + byteTemp) <= blockSize) {
									try {
										block.read(buffer, bufferOffset, byteTemp, offset);
									} catch (Throwable me) {
										throw new ProxyTsReadException(me, "99783", info);
									}
									this.mByteOffset += byteTemp;
									
									checkContent(file, buffer, bufferOffset, byteTemp, this.mByteOffset);
									return byteTemp;
										
								} else {
									// Spans blocks: with 65536-byte blocks, offset 60000 and 20000
									// bytes, 5536 come from this block and the remaining 14464
									// from the next (num 1, last 14464).
									int first = blockSize - offset;
									//先发送第一块
									int temp = this.mByteOffset;
									int tempBufferOffset = bufferOffset;
									try {
										block.read(buffer, tempBufferOffset, first, offset);
									} catch (Throwable me) {
										throw new ProxyTsReadException(me, "99783", info);
									}
									tempBufferOffset += first;
									temp += first;
									byteRead = first;
									
									//剩余几块发送
									int tempByteCount = byteTemp - first;
									int last = tempByteCount % blockSize;
									int num = (tempByteCount + blockSize - 1) / blockSize;
									for (int i=1; i<=num; i++) {
										// Later blocks that are absent or null are skipped, so
										// byteRead can be less than byteTemp and the offset
										// advances only by what was copied.
										if ((blockNum + i) < file.mSmall.size()) {
											block = file.mSmall.get(blockNum + i);
											if (block != null) {												
												
												int readTemp = blockSize;
												if (i == num && last != 0) {
													readTemp = last;
												}
												
												try {
													block.read(buffer, tempBufferOffset, readTemp, 0);
													byteRead += readTemp;
													temp += readTemp;
													tempBufferOffset += readTemp;
												} catch (Throwable me) {
													throw new ProxyTsReadException(me, "99783", info);
												}
											}
										}
									}
									this.mByteOffset = temp;
									
									checkContent(file, buffer, bufferOffset, byteRead, this.mByteOffset);
									return byteRead;
								}
							}
						}
						String msg = "Memory stream exception2: offset" + this.mByteOffset + ", download size=" + file.mDownloadedSize + ", tsFile=" + file;
						throw new ProxyTsReadException(msg, "99778", info);						
					}
				}
			}
		}
		
		// 0 when there is no file or the offset has reached the downloaded size.
		return byteRead;
	}
	
	/**
	 * Counts delayed calls when a supply flag is on; reset whenever a wait is taken.
	 */
	private int waitPerDownTime=0;
	private long mFirstSendTime=-1;
	/**
	 * Static and shared by all streams: the segment index whose sending last started.
	 */
	public static int LAST_SENT_INDEX = -1;
	private static long LAST_START_TIME = -1;
	
	/**
	 * Walks the bytes just copied, block by block, comparing each with the file's check array up
	 * to that block's check length; blocks whose check is shorter than the position are skipped.
	 * E.g. 20000 bytes ending at offset 80000 check block 0 from 60000 and then block 1 from 0 to
	 * 14464.
	 */
	private void checkContent(TsMemoryFile file, byte[] buffer, int offset, int byteCount, int byteOffset) throws IOException {
		int blockSize = TsMemoryPool.fileSize();
		
		int badIndex = -1;
		int pos = byteOffset - byteCount;
		int posBuf = offset;
		while (pos < byteOffset && badIndex < 0 && byteCount > 0) {
			int blockOffset = pos % blockSize;
			int left = blockSize - blockOffset;
			int blockIndex = pos / blockSize;
			
			if (blockOffset + byteCount <= 0) {
				break;
			}
			
			TsMemoryFile.MemoryCheck memoryCheck = file.mCheck.get(blockIndex);
			int len = memoryCheck.length;
			if (blockOffset >= len) {
				byteCount -= left;
				pos += left;
				posBuf += left;
				continue;
			}
			
			int ss = len;
			if (blockOffset + byteCount < len) {
				ss = blockOffset + byteCount;
			}
			for (int i=(blockOffset<0 ? 0 : blockOffset); i<ss; i++) {
				if (buffer[i + posBuf - blockOffset] != memoryCheck.check[i]) {
					badIndex = blockIndex;
					break;
				}
			}
			
			// Subtracting the whole remainder of the block leaves byteCount non-positive once the
			// end is passed, which ends the loop.
			byteCount -= left;
			pos += left;
			posBuf += left;
		}
		
		if (badIndex >= 0) {
			if (mThread != null) {
				// The first mismatch forces CDN for the segment and fails the read with code
				// 100010.
				mThread.forceCDNForErrorByte(file.mTsIndex,false);
			}
			throw new ProxyTsReadException("Data error! index=" + file.mTsIndex + "; bufferOffset=" + offset + "; blockIndex=" + badIndex, "100010", info);
		}
	}
	
	/**
	 * True if the storage stream is already open or opens now, skipping to the current offset so a
	 * mid-stream switch continues in place. A failed open marks an error, and the next read throws
	 * with it; false with no path sends reads to memory.
	 */
	private synchronized boolean checkIsOnExb() {
		boolean success = true;
		if (mTsOnExb == null) {
			if (mFile != null && (mFile.tsFilePath != null || mFile.forceSavePath != null)) {
				try {
					if (mFile.tsFilePath != null) {						
						mTsOnExb = new FileInputStream(mFile.tsFilePath);
					} else {
						mTsOnExb = new FileInputStream(mFile.forceSavePath);
					}
					if (this.mByteOffset != 0) {
						mTsOnExb.skip(this.mByteOffset);
					}
				} catch (Throwable e) {
					if (mFile.tsFilePath != null) {
						markError("Cannot find ts=" + mFile + "; name=" + mFile.tsFilePath + " on exb", info);
					} else {
						markError("Cannot find ts=" + mFile + "; name=" + mFile.forceSavePath, info);
					}
					success = false;
				}
				
			} else {
				success = false;
			}
		}
		
		return success;
	}
	
	private synchronized int readExb() throws IOException {
		// -1 when no storage stream is open.
		return mTsOnExb == null ? -1 : mTsOnExb.read();
	}
	
	private synchronized int readExb(byte[] buffer, int offset, int count) throws IOException {
		return mTsOnExb == null ? -1 : mTsOnExb.read(buffer, offset, count);
	}
	
	private static class TestErrorStream {
		
		final TsMemoryFile mTsFile;
		
		TestErrorStream(TsMemoryFile file) {
			mTsFile = file;
		}
		
		int read(byte[] buffer, int bufferOffset, int byteCount, int offset) {
			int len = 0;
			if (mTsFile.tsFilePath == null && mTsFile.forceSavePath == null) {
				int blockSize = TsMemoryPool.fileSize();
				int blockNum = offset / blockSize;
				int blockOffset = offset % blockSize;
				if (blockNum < mTsFile.mSmall.size()) {
					TsMemoryBlock block = mTsFile.mSmall.get(blockNum);
					if (byteCount > (blockSize - blockOffset)) {
						byteCount = blockSize - blockOffset;
					}
					block.read(buffer, bufferOffset, byteCount, blockOffset);
					len = byteCount;
				}
			} else {
				FileInputStream fis = null;
				try {					
					if (mTsFile.tsFilePath != null) {
						fis = new FileInputStream(mTsFile.tsFilePath);
					} else {
						fis = new FileInputStream(mTsFile.forceSavePath);
					}
					fis.skip(offset);
					len = fis.read(buffer, bufferOffset, byteCount);
					
				} catch (Throwable e) {
				} finally {
					try {
						fis.close();
					} catch (Throwable e) {}
				}
			}
			return len;
		}
	}
}
