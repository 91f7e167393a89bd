/*
 * Adapts an IP2p.ITsData segment to an InputStream. Each read calls getData at a running byte
 * offset that starts at startPosition and advances by every positive result. Single-byte reads
 * wait with a fixed timeout of 1000, and bulk reads with the configured short private-P2P timeout.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.PLg;

import java.io.IOException;
import java.io.InputStream;

/**
 * 封装IP2p.ITsData为InputStream输出流
 */
public class TsMemoryP2pStream extends InputStream {
    private IP2p.ITsData mTsData;
    /**
     * This one-byte buffer belongs to this instance and is not synchronized.
     */
    private byte[] OneByteArray = new byte[1];
    /**
     * Offset into the segment for the next getData call; it only grows.
     */
    private int mReadCount = 0;

    public TsMemoryP2pStream(IP2p.ITsData tsData, int startPosition) {
        mTsData = tsData;
        if (startPosition > 0) {
            mReadCount = startPosition;
            if (PLg.isEnable()) PLg.d(TsMemoryThread.TAG, "downloadTs: ts index(" + tsData.getTsIndex() + ") use private p2p. start download=" + startPosition);
        }
    }
    @Override
    public void close() throws IOException {
        mTsData = null;
    }

    @Override
    public int read() throws IOException {
        int result = mTsData.getData(OneByteArray, 0, 1, mReadCount, 1000);
        if (result > 0) {
            mReadCount += result;
            return (OneByteArray[0] & 0xFF);
        }
        // Any result of 0 or less is reported as end of stream.
        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = mTsData.getData(b, off, len, mReadCount, RuntimeConfig.SHORT_TIMEOUT_OF_PRIVATE_P2P);
        if (result > 0) {
            mReadCount += result;
        }
        // Unlike read(), a non-positive result from getData is returned unchanged and leaves the
        // offset as it was.
        return result;
    }
}
