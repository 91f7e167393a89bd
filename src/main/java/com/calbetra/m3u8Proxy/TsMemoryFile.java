/*
 * Keeps one TS segment in memory as a list of pooled TsMemoryBlock chunks, each
 * TsMemoryPool.fileSize() bytes long, with a parallel MemoryCheck per chunk holding a copy of its
 * first bytes. write appends at mDownloadedSize and takes blocks from TsMemoryPool as needed; when
 * a source restarts below that size, it first compares the overlap with what is stored. read
 * streams forward from its own cursor, up to mDownloadedSize. saveToExtend and
 * forceSaveAfterMidPoint move the bytes out to ExtendedBuffer or a cache file; they, recycle,
 * delayRecycle and clear hand blocks back with TsMemoryPool.markFree. List changes and size
 * updates happen under this object's lock, while write copies bytes into blocks outside it.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.ProxyUtils;
import com.calbetra.m3u8Proxy.ProxyException.ProxyTsReadException;
import com.calbetra.ottsdkwrapper.ConstantWrapper;
import com.calbetra.ottsdkwrapper.PLg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * TS 缓存管理
 */
public final class TsMemoryFile {
	/**
	 * Each flag is a distinct single bit, so flags can be OR'ed into one int; E_WRITE adds the
	 * three write bits to 0xE0, the same as OR'ing them, since they don't overlap.
	 */
	public static final int E_DOWN_N_47 = 0x01;
	public static final int E_DOWN_CHUNK = 0x02;
	public static final int E_DOWN_LENGTH = 0x04;
	public static final int E_SEND_N_47 = 0x08;
	public static final int E_SEND_ERR = 0x10;
	public static final int E_WRITE_1 = 0x20;
	public static final int E_WRITE_2 = 0x40;
	public static final int E_WRITE_3 = 0x80;
	public static final int E_WRITE = E_WRITE_1 + E_WRITE_2 + E_WRITE_3;
	public long startReadTime;
	
	/**
	 * cache that is system memory. this is byte cache, one mSmall=one mCheck
	 * 存部分内存数据. 和 mCheck 是对应的. 512 为一个校验单位
	 */
	public ArrayList<TsMemoryBlock> mSmall = new ArrayList<TsMemoryBlock>();
	/**
	 * write appends a check and its block in the same locked step, so while write runs,
	 * mCheck.get(bn) belongs to mSmall.get(bn).
	 */
	public ArrayList<MemoryCheck> mCheck = new ArrayList<MemoryCheck>();
	private final TsMemoryThread mTsMemoryThread;
	/**
	 * 写入时与传入的 timeoutIndex 比较, 不一致时停止写入
	 */
	public int mTimeoutIndex = 0;
	
	public boolean mP2pOff = false;
	public boolean mPcdnOff = false;
	public int mSwitchCdn = 0;
	public int mTsIndex = -1;
	public int mFileSize = -1;
	public int mDurationMS = -1;
	public int mDownloadTime = 0;
	// 已写入的数据长度
	public int mDownloadedSize = 0;
	public int mSizeFromPp2p = 0;
	public int mSizeFromPcdn = 0;
	public int mRetryCount = 0;

	public int mTryPcdnCount = 0;
	public int mTryPp2pCount = 0;

	public long mGreedyPp2pBufferTime = 0;
	public long mGreedyPp2pMaxRetryTime = -1;

	public String mFromDeviceId = "";// 从哪个设备下载?
	/**
	 * 数据来源
	 */
	public int mDataFrom = 0;
	public boolean mBackup = false;
	public boolean mRecycled = false;
	/**
	 * 设置后, recycle 时不立即回收内存, 而是 10 秒后执行 delayRecycle(false) 来回收
	 */
	public boolean mDelayRecycle = false;
	public long mWaitTimeForWrite = 0;
	public long mPp2pFirstTime = 0;
	public long mPp2pTotalTryTime = 0;

	public int mHasTsError;
	public String mErrorCode;

	/*
	 * 每次处理ts缓存时，需要更新ts缓存信息
     */
	public Map<String, String> info = new ConcurrentHashMap<String, String>();
	public Map<String, List<String>> headerFields = null;

	/**
	 * Read cursor used by read, separate from the write position mDownloadedSize; read advances it
	 * by the bytes it returns.
	 */
	private int mByteOffset = 0;

	public String cdnIp = null;
	public String tsUrl = null;
	public String cdn302Ip = null;
	public String tsUrl302 = null;
	public String httpDnsIp = null;
	public String firstCdnIp = null;
	public int firstCdnNode = -1;


	public String backUrl = null;

	@Override
	public String toString() {
		return "[ts index=" + mTsIndex + ", size=" + mFileSize + ", down=" + mDownloadedSize + " ,realIndex=" + mRealTsIndex
				+ ", disk=" + (tsFilePath != null) + ", r=" + mRecycled + " ,Content-MD5=" + tsContentMD5Value + " ,ETagMD5=" + tsETagMD5Value + "]";
	}

	public boolean isDownloaded() {
		// A size of 0 or the initial -1 never counts as downloaded, even with nothing stored.
		return mFileSize > 0 && mFileSize == mDownloadedSize;
	}

	private boolean shouldContinue(int timeoutIndex) {
		// With a managing thread, the thread decides whether a write tagged with timeoutIndex may
		// go on; without one, the tag must equal mTimeoutIndex.
		return mTsMemoryThread != null ? mTsMemoryThread.shouldContinue(this, timeoutIndex) : mTimeoutIndex == timeoutIndex;
	}

	public TsMemoryFile(TsMemoryThread thread, int index) {
		mTsMemoryThread = thread;
		mTsIndex = index;
		// The real index starts out as the playlist index.
		mRealTsIndex = mTsIndex;
	}

	/**
	 * 写入数据
	 * @param index			分配内存块时使用的索引
	 * @param src			提供数据的数据源 byte 数组
	 * @param src_offset	起始点 offset
	 * @param src_len		写入长度
	 * @param timeoutIndex	如果当前时间戳改变, 则表示需要把当前数据写入到其他文件
	 * @param start_pos		写入位置, 一般等于 mDownloadedSize; 小于 mDownloadedSize 时先比较已保存的数据
	 * @return 写入的字节数; -1 参数无效, -2 起始点无效, -3 数据与已保存的数据不一致
	 */
	public int write(int index, byte[] src, int src_offset, int src_len, int timeoutIndex, int start_pos) {
		// Keeps the caller's original length, returned as-is when all of the input is already
		// stored.
		int ret = src_len;
		if (src == null || src_offset < 0 || src_len < 0 || src_offset + src_len > src.length) {
			return -1;
		}
        // Byte position p lives in block p / blockLen at offset p % blockLen; every position
        // calculation below relies on this.
        int blockLen = TsMemoryPool.fileSize();
		// A restart below the stored size goes through a byte comparison of the overlap; a
		// recycled file skips it.
		if (start_pos != mDownloadedSize && !mRecycled) {
			if (PLg.isEnable()) {
				PLg.w("TsMemoryFile", "index="+mTsIndex+", already down=" + mDownloadedSize + ", restart down=" + start_pos);
			}
			if (start_pos > mDownloadedSize) {

				//调试模式下打印堆栈并退出
				if (ConstantWrapper.OTTPlayer.isDebug()) {
					if (PLg.isEnable()) {
						PLg.e("TsMemoryFile", "exit due to invalid args", new Exception());
					}
					// In debug builds the process exits with code 100; otherwise the call returns
					// -2 and stores nothing.
					System.exit(100);
				}
				return -2;
			}
			// 比较已保存的数据和新数据是否一致
			int len = mDownloadedSize - start_pos;// the data that already saved
			// ss is the overlap to compare. Example with blockLen 1000, 2500 stored, start_pos
			// 1800, src_len 1000: ss 700, mb 1, cut 800; the first pass compares 200 bytes
			// (1800..1999), the next pass starts with cut 0 and compares 500 more (2000..2499),
			// then ss is 0 and the loop ends.
			int ss = len > src_len ? src_len : len;
			int mb = start_pos / blockLen;
			int cut = start_pos % blockLen;
			int compared = 0;
			boolean same = true;
			while (true) {
				int temp_len = cut + ss > blockLen ? (blockLen - cut) : ss;
				byte[] temp = new byte[temp_len];
				mSmall.get(mb).read(temp, 0, temp_len, cut);
				for (int i = 0; i < temp_len; i++) {
					// compared moves the source index forward, so each pass picks up where the
					// previous block stopped.
					if (temp[i] != src[src_offset + compared + i])
					{
						same = false;
						break;
					}
				}
				compared += temp_len;
				mb += 1;
				ss -= temp_len;
				// count is where the next block starts; the loop ends on a mismatch, once that
				// start reaches the stored size, or when nothing is left to compare.
				int count = mb * blockLen;
				//需要比较的部分
				if (!same || count >= mDownloadedSize || ss <= 0)
				{
					break;
				}
				cut = 0;
			}
			if (!same)
			{
				// A mismatch marks the segment to be fetched from the CDN again and returns -3
				// (exit code 101 in debug builds).
				mForceCDNAgain = true;
				if (PLg.isEnable())
					PLg.w("TsMemoryFile", "invalid data from different source, download from cdn again");
				if (ConstantWrapper.OTTPlayer.isDebug()) {
					System.exit(101);
				}
				return -3;
			}
			// 检查是否已有的数据足够了
			if (start_pos + src_len <= mDownloadedSize)
			{
				if (PLg.isEnable())
					PLg.w("TsMemoryFile", "data already saved");
				// The whole input matched stored bytes, so the full length is reported as written
				// without copying; otherwise writing resumes at start_pos and rewrites the
				// identical overlap.
				return ret;
			}
		}
		// Bytes copied in this call; every return from here on reports this count.
		int written = 0;
		while (src_len > 0 && !mRecycled) {
			TsMemoryBlock smallBlock = null;
			MemoryCheck check = null;
			// num of byte we can write
			int goal_write = mSmall.size() * blockLen - start_pos;
			int bn = start_pos / blockLen;
			int bs = start_pos % blockLen;
			if (goal_write > blockLen - bs) {
				goal_write = blockLen - bs;
			}
			if (goal_write == 0) {
				// 已分配的 block 已写满, 需要分配新的 block
				long st = System.currentTimeMillis();
                // Keeps retrying allocation only while this write is still wanted and the file is
                // not recycled.
                while (shouldContinue(timeoutIndex)
                        && !mRecycled) {
					smallBlock = TsMemoryPool.allocOne(index);
					if (smallBlock == null) {
						if (mTsMemoryThread != null) {
							// Asks the thread to free memory and retries once; if that still
							// fails, it waits up to 1s on the thread's monitor, adds the wait to
							// mWaitTimeForWrite and loops.
							boolean allocBuffer = mTsMemoryThread.findMoreAvailableMemory();
							if(allocBuffer){
								//重新分配一次
								smallBlock = TsMemoryPool.allocOne(index);
							}
							if(smallBlock == null){
								synchronized (mTsMemoryThread) {
									try {
										mTsMemoryThread.wait(1000);
									} catch(Throwable e) {
									}
								}
								long ct = System.currentTimeMillis();
								mWaitTimeForWrite += (ct - st);
								st = ct;
								continue;
							}

						} else {
							// 没有线程管理时限时等待
							if (mWaitTimeForWrite < 3000) {
								if (PLg.isEnable())
									PLg.d("TsMemoryFile", "ERROR!!! No memory for prealod first TS");
								synchronized (this) {
									try {
										wait(50);
									} catch(Throwable e) {
									}
								}
								long ct = System.currentTimeMillis();
								mWaitTimeForWrite += (ct - st);
								st = ct;
								continue;
							} else {
								if (PLg.isEnable())
									PLg.d("TsMemoryFile", "ERROR!!! No available memory for prealod first TS");
							}
						}
					}
					break;
				}
				// With no block, bytes already copied in this call are kept by moving
				// mDownloadedSize to start_pos, provided the write is still wanted.
				if (smallBlock == null) {
					if (shouldContinue(timeoutIndex) && !mRecycled)
					{
						//只设置下载长度
						synchronized(this)
						{
							mDownloadedSize = start_pos;
							return written;
						}
					}
					return written;
				}
				// 检查一下缓存文件是否已经被修改, 避免错误的将数据写入到该缓存
				if(mRecycled || !shouldContinue(timeoutIndex))
				{
					// The file may have been recycled or re-tagged while allocation waited; the
					// block goes back to the pool instead of joining a stale file.
					TsMemoryPool.markFree(smallBlock);
					return written;
				}
				
				// Block and check are appended together under the lock that read also holds, so
				// read never sees a half-added block.
				synchronized(this)
				{
				    check = new MemoryCheck();
				    mCheck.add(check);
					mSmall.add(smallBlock);
				}
				// start_pos is block-aligned here, so bs is 0 and the whole new block is free.
				goal_write = blockLen;
			} else {
				smallBlock = mSmall.get(bn);
				check = mCheck.get(bn);
			}
			if (src_len < goal_write) {
				goal_write = src_len;
			}
			
			smallBlock.write(src, src_offset, goal_write, bs);
			// Fills the check copy from the block. Example: 100 bytes at bs 0 reads 512 bytes from
			// offset 0 and sets length 100; a next 200 bytes at bs 100 reads 412 bytes from offset
			// 100 and sets length 300; once bs + goal_write reaches 512, length stays at 512.
			if(check.length < MemoryCheck.CHECK_LENGTH && bs + goal_write > 0)
			{
			    smallBlock.read(check.check, check.length, MemoryCheck.CHECK_LENGTH - check.length, MemoryCheck.BLOCK_OFFSET + check.length);
				if (bs + goal_write + MemoryCheck.BLOCK_OFFSET >= MemoryCheck.CHECK_LENGTH)
					check.length = MemoryCheck.CHECK_LENGTH;
				else
					check.length = bs + goal_write + MemoryCheck.BLOCK_OFFSET;
			}
		    

			start_pos += goal_write;
			written += goal_write;
			src_offset += goal_write;
			src_len -= goal_write;
		}
		// The size moves forward only after all copying, so read never returns bytes not yet
		// written; skipping this when recycled keeps the zero size that recycle sets.
		synchronized(this)
		{
			// 已回收时不进行进度更新
			if(!mRecycled)
				mDownloadedSize = start_pos;
		}
		return written;
	}
	/**
	 * firstCdnIp 为空时设置 first IP, 优先使用 cdn302Ip, 否则使用 cdnIp
	 */
	public void updateFirstCdnIp()
	{
		// An empty firstCdnIp takes cdn302Ip when that is non-empty, else cdnIp; a value already
		// set is never replaced.
		if(TextUtils.isEmpty(firstCdnIp)){
			if (!TextUtils.isEmpty(cdn302Ip))
			{
				firstCdnIp = cdn302Ip;
			}else{
				firstCdnIp = cdnIp;
			}
		}
	}

	public boolean saveToExtend(int index) {
		return saveToExtend(index, false);
	}
	/**
	 * 保存到 ExtendedBuffer, 成功后释放内存块
	 * @return 是否保存成功
	 */
	public boolean saveToExtend(int index, boolean isFinished) {
		synchronized(this)
		{
			// A file already saved to the extended buffer returns false and does nothing more.
			if (tsFilePath != null)
			{
				if (PLg.isEnable())
					PLg.w("TsMemoryFile", "already saved to exb, name=" + tsFilePath);
				return false;
			}
		}
		// The save runs outside the lock; only on success are the path recorded and the blocks
		// detached under the lock, then freed outside it.
		String name = ExtendedBuffer.save(index, this, isFinished);
		if (name != null) {
			ArrayList<TsMemoryBlock> toRelease = new ArrayList<TsMemoryBlock>();
			synchronized(this) {
				tsFilePath = name;
				toRelease.addAll(mSmall);
				mSmall.clear();
			}
			int len = toRelease.size();
			for(int i = 0; i < len; i++) {
				TsMemoryPool.markFree(toRelease.get(i));
			}
		}
		return name != null;
	}
	
	/**
	 * 需要保留中间时间点且已下载完成时, 把内存中的数据保存到缓存目录的临时文件, 成功后释放内存块
	 */
	public void forceSaveAfterMidPoint(int index) {
		if (!mKeepForMidPoints || tsFilePath != null || forceSavePath != null || !isDownloaded())
			return;
		//计算需要的 block 数量
		int full = mFileSize / TsMemoryPool.fileSize();
		int rest = mFileSize % TsMemoryPool.fileSize();
		int count = full + (rest > 0 ? 1 : 0);
		if (count != mSmall.size())
		{
			PLg.e("TsMemoryFile", "invalid save, key=" + index + "; ts=" + this);
		}else{
			File file = null;
			FileOutputStream fos = null;
			try
			{
				String name = "tmp_" + index + "_" + mTsIndex + "_" + System.currentTimeMillis();
				file = new File(ProxyConfig.sContext.getCacheDir(), name);
                fos = new FileOutputStream(file);
                for(int i = 0; i < full; i++)
				{
					// Full blocks are written whole; the last partial block writes only rest
					// bytes, so the file length equals mFileSize.
					mSmall.get(i).saveTo(fos);
				}
				if (rest > 0) {
					mSmall.get(full).saveTo(fos, 0, rest);
				}
				fos.close();
				fos = null;
				forceSavePath = file.getAbsolutePath();
			}catch(Throwable e)
			{
                // On failure the stream is closed and the partial file deleted; forceSavePath
                // stays null, so the blocks are not released.
                ProxyUtils.safeClose(fos);
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    file = null;
                }
			}
			if (forceSavePath != null)
			{
				ArrayList<TsMemoryBlock> toRelease = new ArrayList<TsMemoryBlock>();
				synchronized(this)
				{
					toRelease.addAll(mSmall);
					mSmall.clear();
				}
				int len = toRelease.size();
				for(int i = 0; i < len; i++) {
					TsMemoryPool.markFree(toRelease.get(i));
				}
			}
		}
	}
	
	public boolean canSaveToExbLater = false;
	public boolean saveToP2pCacheLater = false;
	public boolean mKeepForMidPoints = false;// 是否需要保持中间时间点
	public boolean mForceCDNAgain = false;
	public int triggerSupplyCount = 0;
	public long lastSupplyTime = 0;
	public long lastCheckTime = 0;
	public long conUseTime = 0;//当前ts被消费的时长

	public int mRealTsIndex = -1;
	public String tsContentMD5Value = "";
	public String tsETagMD5Value = "";
	public boolean haveCheck = false;
	public boolean isPp2pUpload = false;
	public boolean isPp2pUploading = false;
	public String tsFilePath = null;
	public String forceSavePath = null;

	public boolean waitForHttp = false;// 标记下m3u8回调出去后是否需要等待
	/**
	 * Only the first call acts; it runs the thread's before and after callbacks around the
	 * release. With mDelayRecycle set, blocks and size are kept and delayRecycle(false) is
	 * scheduled for 10 seconds later.
	 */
	public void recycle() {
		ArrayList<TsMemoryBlock> toRelease = null;
		if (ProxyInnerConfig.DEBUGSEND)
			if (PLg.isEnable())
				PLg.d(TsMemoryThread.TAG, "before save: recycled=" + mRecycled + "; file=" + this);
		synchronized(this)
		{
			// Checking and setting the flag under the lock makes the recycle body run once, even
			// when threads race.
			if (mRecycled) return;
			mRecycled = true;
		}
		if (mTsMemoryThread != null)
		{
			//先执行前置处理
			mTsMemoryThread.onBeforeTsFileRecycled(this);
		}
		
		synchronized(this) {
			if(!mDelayRecycle){
				//不使用延迟回收
				toRelease = new ArrayList<TsMemoryBlock>();
				toRelease.addAll(mSmall);
				mSmall.clear();
				mDownloadedSize = 0;
				tsContentMD5Value = "";
				tsETagMD5Value = "";
			}else{
				//如果使用延迟回收，不立即清除mSmall，也不清mDownloadedSize
				ThreadPool.schedule(new Callable<Void>(){
					@Override
					public Void call() {
						delayRecycle(false);
						return null;
					}
				}, 10, TimeUnit.SECONDS);
			}
		}
		// Blocks are returned to the pool outside the lock, after the list was detached inside it.
		if(toRelease != null){
			int len = toRelease.size();
			for(int i = 0; i < len; i++) {
				TsMemoryPool.markFree(toRelease.get(i));
			}
			toRelease.clear();
			toRelease = null;
		}
		
		if (mTsMemoryThread != null) mTsMemoryThread.onAfterTsFileRecycled(TsMemoryFile.this);
	}
	
	/**
	 * 延迟回收方法
	 * 由于一些业务，需要ts在使用时，先delay住，暂时不要回收内存。等ts使用完毕，再解除延迟回收状态
	 * @param delay 是否延迟回收
	 */
	public void delayRecycle(boolean delay){
		ArrayList<TsMemoryBlock> toRelease = null;
		synchronized(TsMemoryFile.this) {
			// Setting the same value is a no-op; turning delay off on a recycled file releases its
			// blocks and zeroes the size, while turning it on only changes the flag.
			if(mDelayRecycle==delay){
				//已经设置过，直接返回
				return;
			}else{
				//先将delay变量置换成新的值
				mDelayRecycle = delay;
				//解除延迟且已经执行过 recycle 时，执行回收操作
				if(!mDelayRecycle && mRecycled){
					toRelease = new ArrayList<TsMemoryBlock>();
					toRelease.addAll(mSmall);
					mSmall.clear();
					mDownloadedSize = 0;
				}
			}
		}
		if(toRelease != null){
			int len = toRelease.size();
			for(int i = 0; i < len; i++) {
				TsMemoryPool.markFree(toRelease.get(i));
			}
			toRelease.clear();
			toRelease = null;
		}
	}
	/**
	 * 读取数据.
	 *
	 * @param length the max byte to read
	 */
	public int read(byte[] msg_data, int offset, int length)
			throws IOException {
		if (length == 0 || msg_data == null) {
			return 0;
		}
        synchronized (this) {
            if (mByteOffset < mDownloadedSize) {
                int ret = 0;
				int blockLen = TsMemoryPool.fileSize();
                // Reads are clamped to the downloaded bytes after the cursor, so a larger length
                // just returns fewer bytes.
                int left_size = mDownloadedSize - mByteOffset;
                if (length > left_size)
                    length = left_size;
                int bn = mByteOffset / blockLen;
                int blockGoalByteOffset = mByteOffset % blockLen;
                TsMemoryBlock block = null;
                if(bn < mSmall.size())
                    block = mSmall.get(bn);
                if (block != null) {
                    // The read crosses block ends. Example, blockLen 1000, cursor 1800, length
                    // 1500: 200 bytes come from block 1 at offset 800, then 1300 remain, so eb 300
                    // and nc 2; block 2 gives 1000 and block 3 gives 300; 1500 is returned and the
                    // cursor moves to 3300.
                    if (blockGoalByteOffset + length > blockLen) {
                        //read for moving to next block
                        int count = blockLen - blockGoalByteOffset;
						int last_byte_offset = mByteOffset;
                        try {
                            block.read(msg_data, offset, count, blockGoalByteOffset);
                            offset += count;
							last_byte_offset += count;
                        } catch (Throwable e) {
                            // Block read failures are rethrown as ProxyTsReadException with code
                            // 99783 and the info map.
                            throw new ProxyTsReadException(e, "99783", info);
                        }

						ret = count;
						count = length - count;
                        int eb = count % blockLen;
                        int nc = (count + blockLen - 1) / blockLen;
                        for (int i = 1; i <= nc; i++) {
                            // Missing blocks are skipped, so ret can be less than length, and the
                            // cursor moves only by the bytes copied.
                            if((bn + i) >= mSmall.size())
                                continue;
                            block = mSmall.get(bn + i);
                            if(block != null) {
								int byte_count = (i == nc && eb != 0 ? eb : blockLen);
                                try {
                                    block.read(msg_data, offset, byte_count, 0);
                                    last_byte_offset += byte_count;
                                    offset += byte_count;
                                    ret += byte_count;
                                } catch (Throwable e) {
                                    throw new ProxyTsReadException(e, "99783", info);
                                }
                            }
                        }
                        mByteOffset = last_byte_offset;
                        return ret;
                    }

                    //read for current block
                    try {
                        block.read(msg_data, offset, length, blockGoalByteOffset);
                    } catch (Throwable e) {
                        throw new ProxyTsReadException(e, "99783", info);
                    }

                    mByteOffset += length;
					return length;
                }
                // The cursor is below the downloaded size but no block holds it, as after mSmall
                // was emptied, which is reported as code 99778.
                throw new ProxyTsReadException("Memory stream exception2" + ": offset" + mByteOffset + ", download size=" + mDownloadedSize, "99778", info);
            }
            // At the end of downloaded data the read returns 0.
            return 0;
        }
	}

	/**
	 * 直接清除缓存文件的内容而不进行回收等操作
	 */
	public void clear() {
		// Unlike recycle, this leaves mRecycled as it is, calls no thread callbacks, and also
		// empties mCheck.
		int len = 0;
		ArrayList<TsMemoryBlock> toRelease = null;
		synchronized(TsMemoryFile.this) {
			toRelease = new ArrayList<TsMemoryBlock>();
			toRelease.addAll(mSmall);
			mSmall.clear();
			mCheck.clear();
			mDownloadedSize = 0;
		}
		if(toRelease != null) {
			len = toRelease.size();
			for(int i = 0; i < len; i++){
				TsMemoryPool.markFree(toRelease.get(i));
			}
	        toRelease.clear();
	        toRelease = null;
 		}
	}
	
	/**
	 * Copy of the first bytes of one block; length counts the valid ones, up to CHECK_LENGTH, and
	 * BLOCK_OFFSET 0 means the copy starts at the block's first byte.
	 */
	public static class MemoryCheck {
		public static final int CHECK_LENGTH = 512;
		public static final int BLOCK_OFFSET = 0;
		
		public int length = 0;
		public byte[] check;// 512
		
		public MemoryCheck(){
			check = new byte[CHECK_LENGTH];
		}
	}
}
