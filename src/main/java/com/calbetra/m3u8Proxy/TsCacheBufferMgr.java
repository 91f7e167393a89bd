/*
 * Holds received byte chunks of one in-memory TS segment and serves reads from them by byte
 * offset. A producer hands chunks to addByteBuffer, and readers call getStreamData, which blocks
 * for up to waitTime ms on tsStreamObj until a chunk covering the requested offset arrives.
 * resetTsCache must run first, because every other method reads tsFile's index and size. Reads
 * consume data: chunks that lie wholly before a requested offset are dropped from the list.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class TsCacheBufferMgr{
    private String TAG = "TsCacheStream";
    private static TsCacheBufferMgr instance = null;
    LinkedList<TsStreamBuf> mCacheTsBufList = new LinkedList<TsStreamBuf>();
    private TsMemoryFile tsFile = null;
    /**
     * Offset the most recent reader is waiting for; a new chunk wakes readers only if it covers
     * this offset.
     */
    private int waitOffset = 0;
    private Object tsStreamObj = new Object();
    int totalReadCount = 0;
    private boolean lastDataRecv = false;
    private static byte[] mByteArray = new byte[1]; //内存占位用

    public TsCacheBufferMgr() {
        //删除cacheTs
        lastDataRecv = false;
        mCacheTsBufList.clear();
    }

    public static TsCacheBufferMgr getInstance() {
        if(null == instance) {
            instance = new TsCacheBufferMgr();
        }
        return instance;
    }

    /**
     * Keeps the current chunks when the same segment (same index and size) is set again. Any other
     * segment clears the list and the end-of-data flag.
     */
    public void resetTsCache(TsMemoryFile memoryFile) {
        if(null == this.tsFile
                || ((this.tsFile.mTsIndex != memoryFile.mTsIndex) || (this.tsFile.mFileSize != memoryFile.mFileSize))) {
            this.tsFile = memoryFile;
            //删除cacheTs
            lastDataRecv = false;
            mCacheTsBufList.clear();
        }
    }

    /**
     * Wakes every reader blocked in waitData so it retries at once instead of sleeping out its
     * timeout.
     */
    public void forceExit() {
        try {
            synchronized (tsStreamObj) {
                tsStreamObj.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(PLg.isEnable()) {
            PLg.d(TAG, "forceExit tsIndex="+tsFile.mTsIndex);
        }
    }


    /**
     * Records the wanted offset and waits on tsStreamObj. Both happen under one lock, so a notify
     * cannot land between them.
     */
    private void waitData(int miniSecond, int resetOffset) {
        try {
            synchronized (tsStreamObj) {
                waitOffset = resetOffset;
                tsStreamObj.wait(miniSecond);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyTsStream(int offset, int size) {
        try {
            synchronized (tsStreamObj) {
                if(waitOffset >= offset && waitOffset <(offset + size))
                tsStreamObj.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //addTsCache  return 1 已添加；未添加时返回 addAction：0 已经存在， 2 已经结束， 3 关闭不在添加， 4 tsIndex is not match
    public synchronized int addByteBuffer(TsMemoryFile memoryFile, ByteBuffer buffer, int mbegin, int size) {
        // Codes are checked in order: 4 for an index mismatch, then 3 once the final chunk was
        // stored, then 2 for a chunk ending exactly at mFileSize. Only 0 and 2 allow storing, so
        // the final chunk itself is kept and later chunks are refused. Example: size 1000, mbegin
        // 800, size 200 is stored, and afterwards every add returns 3.
        int ret = 1;
        int actionCode = 0;
        if(tsFile.mTsIndex != memoryFile.mTsIndex) {
            actionCode = 4;
        }
        if(lastDataRecv) {
            actionCode = 3;
        }
        if(tsFile.mTsIndex == memoryFile.mTsIndex && (mbegin + size)==tsFile.mFileSize) {
            actionCode = 2;
            lastDataRecv = true;
        }
        //判断是否存在
        int existCode = isExistTsBuffer(memoryFile, mbegin);
        if(0 == existCode && actionCode < 3) {
            TsStreamBuf tmp = new TsStreamBuf(buffer, mbegin, size);
            mCacheTsBufList.add(tmp);
            //notifyTsStream
            if (waitOffset >= mbegin && waitOffset < (mbegin + size))
            {
                notifyTsStream(mbegin, size);
            }
        } else {
            if(PLg.isEnable()) {
                PLg.v(TAG, "addByteBuffer: tsIndex=" + tsFile.mTsIndex + ", addIndex=" + memoryFile.mTsIndex
                        + ", contentLength=" + tsFile.mFileSize + "; mbegin=" + mbegin + ", size=" + size + ", addAction=" + actionCode
                        + ", existCode=" + existCode +", is exist");
            }
            ret = actionCode;
        }

        return ret;
    }

    /**
     * Looks for the chunk whose unread range holds offset, walking the list in insertion order.
     * Chunks already read past are removed, so a seek back to removed bytes finds nothing, while
     * chunks starting beyond offset are kept.
     */
    public synchronized TsStreamBuf findTsStreambuf(TsMemoryFile memoryFile, int offset) {
        TsStreamBuf retTsBuf = null;
        for (Iterator<TsStreamBuf> iterator = mCacheTsBufList.iterator(); iterator.hasNext();) {
            if(tsFile.mTsIndex != memoryFile.mTsIndex){
                retTsBuf=null;
                break;
            }
            TsStreamBuf tmp = iterator.next();
            if (tmp.mBegin > offset) {
                retTsBuf = null;
            } else if (offset < (tmp.mBegin + tmp.mRemainSize)) {
                retTsBuf = tmp;
                break;
            } else {
                iterator.remove();
            }
        }

        //update TsStreambuf
        if (null != retTsBuf) {
            // Trims the chunk so it starts at offset. Example: mBegin 100, 50 bytes left, offset
            // 120 moves the buffer position by 20, leaving mRemainSize 30 and mBegin 120.
            int startOffset = offset - retTsBuf.mBegin;
            if (startOffset > 0) {
                retTsBuf.mByteBuffer.position(retTsBuf.mByteBuffer.position() + startOffset);
            }
            retTsBuf.mRemainSize = retTsBuf.mByteBuffer.remaining();
            retTsBuf.mBegin += startOffset;
        }
        return retTsBuf;
    }

    /**
     * Returns 1 when mbegin falls inside a cached chunk's unread range and 0 otherwise, so a chunk
     * starting at an offset already held is not added twice. It returns 4 on an index mismatch
     * only if the list is not empty.
     */
    private synchronized int isExistTsBuffer(TsMemoryFile memoryFile, int mbegin) {
        int retExit = 0;
        for (Iterator<TsStreamBuf> iterator = mCacheTsBufList.iterator(); iterator.hasNext();) {
            if(tsFile.mTsIndex != memoryFile.mTsIndex){
                retExit = 4;
                break;
            }
            TsStreamBuf tmp = iterator.next();
            if (tmp.mBegin > mbegin) {
                retExit = 0;
            } else if (mbegin < (tmp.mBegin + tmp.mRemainSize)) {
                retExit = 1;
                break;
            }
        }

        return retExit;
    }

    /**
     * Returns the number of bytes copied, 0 when no chunk covers offset, and -1 for an exhausted
     * chunk or an exception. With waitTime above 0, one wait and one retry happen after a miss.
     */
    private int waitForData(TsMemoryFile tsMem, byte[] byteArray, int bufOffset, int length, int offset, int waitTime) {
        int actualReadSize = 0;

        try {
            TsStreamBuf tmp = findTsStreambuf(tsMem, offset);
            if (null == tmp && waitTime > 0) {
                waitData(waitTime, offset);
                tmp = findTsStreambuf(tsMem, offset);
            }

            if (null != tmp) {
                if (tmp.mRemainSize > 0) {
                    // Copies at most one chunk per call. Example: a request for 1024 bytes from a
                    // chunk with 188 left copies 188, and the caller must call again for the rest.
                    if (length < tmp.mRemainSize) {
                        tmp.mByteBuffer.get(byteArray, bufOffset, length);
                        tmp.mRemainSize = tmp.mByteBuffer.remaining();
                        tmp.mBegin += length;
                        actualReadSize = length;
                    } else {
                        tmp.mByteBuffer.get(byteArray, bufOffset, tmp.mRemainSize);
                        actualReadSize = tmp.mRemainSize;
                    }
                } else {
                    //readByteBuffer error
                    actualReadSize = -1;
                }
            } else {
                //no find tsStream
                actualReadSize = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            actualReadSize = -1;
        }

        return actualReadSize;
    }

    /**
     * Tries once without blocking, then once more with the timeout, so data already cached is
     * returned with no wait. It returns -1 when memoryFile is not the current segment.
     */
    public int getStreamData(TsMemoryFile memoryFile, byte[] byteArray, int bufOffset, int length, int offset, int waitTime) {
        int actualReadSize = 0;

        if(tsFile.mTsIndex != memoryFile.mTsIndex){
            actualReadSize = -1;
        } else{
            actualReadSize = waitForData(memoryFile, byteArray, bufOffset, length, offset, 0);
            if(actualReadSize<=0){
                actualReadSize = waitForData(memoryFile, byteArray, bufOffset, length, offset, waitTime);
            }
        }
        return actualReadSize;
    }

    /**
     * Owns a private copy of one received range; mBegin and mRemainSize track the unread part as
     * reads advance.
     */
    class TsStreamBuf {
        public ByteBuffer mByteBuffer;
        public byte[] mBytes;
        public int mBegin;
        public int mTsSize;
        public int mRemainSize;

        public TsStreamBuf(ByteBuffer byteBuf, int begin, int size) {
            this.mBegin = begin;
            this.mTsSize = size;

            this.mBytes = new byte[mTsSize];
            // Copies size bytes from the source buffer's current position and advances that
            // position, so the caller's buffer moves past this chunk.
            byteBuf.get(mBytes, 0, mTsSize);

            this.mByteBuffer = ByteBuffer.wrap(mBytes);
            mRemainSize = mByteBuffer.remaining();
        }

        private void release() {
            if (null != mBytes && mBytes.length > 0) {
                Arrays.fill(mBytes, (byte) 0);
                mBytes = null;
            }

            if (null != mByteBuffer) {
                mByteBuffer.clear();
            }
        }
    }
}
