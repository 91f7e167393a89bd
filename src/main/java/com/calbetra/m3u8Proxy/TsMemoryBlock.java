package com.calbetra.m3u8Proxy;

import android.os.SystemClock;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 内存块. 优先使用 native 内存, 不可用时使用 java 数组.
 * 使用 mNativeInUse 记录是否正在使用 native 内存, 并在使用 native 内存的地方通过 getAndAdd(0) 读取地址,
 * clear 时会等待使用结束后再释放.
 **/
public class TsMemoryBlock {

	/**
	 * 是否支持 native memory
	 */
	private static boolean HAS_NATIVE;
	static{
		// Native memory is used only when the runtime config asks for it and the "memblock"
		// library loads; any failure, including a missing library, falls back to Java arrays.
		boolean loadDone=false;
		try{
		    RuntimeConfig.useNativeMemory();
		    if (RuntimeConfig.PROXY_USE_NATIVE_MEMORY){
		        System.loadLibrary("memblock");
		        loadDone=true;
		        PLg.e("TsMemoryBlock", "load library done");
		    }else{
		        loadDone=false;
		        PLg.e("TsMemoryBlock", "do not use native memory");
		    }
		}catch(Throwable e){
			loadDone=false;
			PLg.e("TsMemoryBlock", "error load library", e);
		}
		HAS_NATIVE = loadDone;
	}
	
	/**
	 * create returns a native address, and 0 means allocation failed; the constructor then falls
	 * back to a Java array.
	 */
	private native long create(int blockLen);
	private native void write2(long native_block_data, byte[] src, int src_offset, int len, int member_offset);
	private native void read2(long native_block_data, byte[] dst, int dst_offset, int len, int member_offset);
	private native void saveTo2(long native_block_data, int fd, int member_offset, int len);
	private native long release(long native_block_data);
	
	/**
	 * 全局计数器, 用于生成 block 的索引
	 */
	private static int gIndex = 0;
	private int mIndex;	//使用一个变量来区别 block 的索引
	/**
	 * The address is held in an AtomicLong so clear can take it with getAndSet(0) while readers
	 * fetch it with getAndAdd(0).
	 */
	private AtomicLong mNativeData = new AtomicLong(0);
	private boolean mNativeInUse = false;
	private int mVideoIndex = 0;

	/**
	 * 通过反射读取 FileDescriptor 中的 fd
	 */
	private static Method getFD = null;

	/**
	 * Returns -1 when the int fd cannot be read through reflection; saveTo then writes nothing for
	 * a native block.
	 */
	private static int getFD(FileOutputStream o) throws IOException {
		FileDescriptor fd = o.getFD();
		int ret = -1;
		try {
			if (getFD == null) {
				getFD = FileDescriptor.class.getDeclaredMethod("getInt$");
				getFD.setAccessible(true);
			}
			ret = (Integer) getFD.invoke(fd);
		} catch (Throwable e) {
		}
		return ret;
	}

	private byte[] mData;

	public TsMemoryBlock(int blockLen) {
		// The counter is guarded by the TsMemoryFile class lock, not this class, so every path
		// that touches gIndex must use that same lock.
		synchronized(TsMemoryFile.class) {
			mIndex = ++gIndex;
		}
		// Once the runtime config turns native memory off, every block created afterwards uses
		// Java arrays; blocks that already hold native memory keep using and releasing it.
		boolean useNative = RuntimeConfig.PROXY_USE_NATIVE_MEMORY && HAS_NATIVE;
		if (useNative) {// 支持 native 内存
			long native_data = create(blockLen);
			if (ProxyInnerConfig.DEBUGDLOAD && PLg.isEnable())
				PLg.d("TsMemoryBlock", "create native=" + native_data);
			mNativeData.set(native_data);
		}
		// A Java array is allocated when native memory is off or create returned 0, so a valid
		// block always has exactly one backing store.
		if (!useNative || mNativeData.get() == 0) {
			mData = new byte[blockLen];
		}
		if (PLg.isEnable())
			PLg.d("TsMemoryBlock", "index=" + mIndex + " native=" + mNativeData.get() + " java=" + System.identityHashCode(mData));
    }

	@Override
	public boolean equals(Object o) {
		// Identity is the index alone; clear resets it to 0, so all cleared blocks compare equal
		// to each other.
		return o != null && o instanceof TsMemoryBlock && mIndex == ((TsMemoryBlock)o).mIndex;
	}

	public int getIndex() {
		return mIndex;
	}

	public boolean isValid() {
		return (mNativeData.get() > 0 || mData != null);
	}

	public void write(byte[] src) {
		write(src, 0, src.length, 0);
	}

	public void write(byte[] src, int src_offset, int len, int member_offset) {
		// Whichever path runs, offsets and lengths are not checked here; callers must keep
		// member_offset + len within blockLen.
		long native_data = HAS_NATIVE ? mNativeData.getAndAdd(0) : 0;
		if (native_data != 0) {
			// Holding this block's lock keeps clear from releasing the native memory this call is
			// using; a cleared block (index 0) skips the native copy.
			synchronized (this) {
				native_data = mNativeData.getAndAdd(0);
				mNativeInUse = true;
				if (mIndex > 0 && native_data != 0)
					write2(native_data, src, src_offset, len, member_offset);
				mNativeInUse = false;
			}
		} else if (mData != null) {
			System.arraycopy(src, src_offset, mData, member_offset, len);
		}
	}

	public void read(byte[] msg_data) {
		read(msg_data, 0, msg_data.length, 0);
	}

	public void read(byte[] msg_data, int msg_offset, int len, int member_offset) {
		long native_data = HAS_NATIVE ? mNativeData.getAndAdd(0) : 0;
		if (native_data != 0) {
			synchronized (this) {
				native_data = mNativeData.getAndAdd(0);
				mNativeInUse = true;
				if (mIndex > 0 && native_data != 0)
					read2(native_data, msg_data, msg_offset, len, member_offset);
				mNativeInUse = false;
			}
		} else if (mData != null) {
			System.arraycopy(mData, member_offset, msg_data, msg_offset, len);
		}
	}

	/**
	 * Writes a whole block of TsMemoryPool.fileSize() bytes, so use it only for blocks that are
	 * completely filled.
	 */
	public void saveTo(FileOutputStream o) throws IOException {
		saveTo(o, 0, TsMemoryPool.fileSize());
	}

	/**
	 * 将 block 中的数据写入到输出流
	 */
	public void saveTo(FileOutputStream o, int member_offset, int len) throws IOException {
		long native_data = HAS_NATIVE ? mNativeData.getAndAdd(0) : 0;
		if (native_data != 0) {
			synchronized (this) {
				native_data = mNativeData.getAndAdd(0);
				mNativeInUse = true;
				if (mIndex > 0 && native_data != 0) {
					int fd = getFD(o);
					if (fd > 0)
						saveTo2(native_data, fd, member_offset, len);
				}
				mNativeInUse = false;
			}
		} else if (mData != null) {
			o.write(mData, member_offset, len);
		}
	}

	/**
	 * Clear first takes the native address and zeroes it, so new reads and writes see 0; it does
	 * so under this block's lock, which native reads and writes also hold, before releasing.
	 */
	public void clear() {
		mIndex = 0;	//清零, 不用理会 mNativeData 引用
		mVideoIndex = 0;
		if (HAS_NATIVE) {
			synchronized (this) {
			long native_data = mNativeData.getAndSet(0);
			long st = 0;
			// The first pass only records the start time; waiting begins on the next pass.
			while(mNativeInUse) {
				if (st == 0) {
					st = SystemClock.elapsedRealtime();
				} else {
					try {
						// wait requires this block's monitor; if it is not held the exception is
						// swallowed, and the loop turns into a busy spin until the 100ms limit.
						wait(1);
					} catch(Throwable e) {

					}
					//等待超过 100ms 这里稍微退出吧, 但极端情况下可能还是存在问题
					if (SystemClock.elapsedRealtime() - st > 100) {
						break;
					}

				}
				if (PLg.isEnable())
					PLg.d("TsMemoryBlock", "delay to release native data");
			}
			// release runs even when native_data is already 0, for example on a second clear or
			// from finalize after clear.
			release(native_data);
			}
		}
		mData = null;
	}

	public int getVideoIndex() {
		return mVideoIndex;
	}

	public void setVideoIndex(int v) {
		mVideoIndex = v;
	}

	@Override
	protected void finalize() throws Throwable {
		clear();
	}
}
