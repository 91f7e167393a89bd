/*
 * Keeps a process-wide pool of fixed-size TsMemoryBlock pieces, split between a free map and a
 * used map that are keyed by each block's index and guarded by the class lock. init clamps the
 * requested total and the piece size, then records a target capacity in mRequestSize. It allocates
 * either every piece up front or about a third of them, and allocOne creates the rest one at a
 * time on demand. Callers take blocks with allocOne, tagged by a video index, and return them
 * through markFree, resetUsed or resetUsedExclude. clearLargeMemory lowers the target and frees
 * spare blocks, while clear empties both maps so the next init allocates afresh.
 */
package com.calbetra.m3u8Proxy;

import android.util.SparseArray;

import com.calbetra.ottsdkwrapper.PLg;

public class TsMemoryPool {
    private static final int BLOCK_SIZE = 4 * 1024 * 1024; // 4M
    private static final int BLOCK_SIZE_MAX = 25 * BLOCK_SIZE;
    private static final int FILE_SIZE_MIN = 64 * 1024; // 64k
    private static final int FILE_SIZE_MAX = 1024 * 1024; // 1M
    /**
     * Set by the first allocating init and reset by clear; while it is true, the piece size cannot
     * change.
     */
    private static boolean INIT = false;
    private static int FILE_SIZE = 128 * 1024; // 128k
    private static SparseArray<TsMemoryBlock> mFree = new SparseArray<TsMemoryBlock>();
    private static SparseArray<TsMemoryBlock> mUsed = new SparseArray<TsMemoryBlock>();
    /**
     * Bytes actually allocated, meaning the blocks in both maps times FILE_SIZE.
     */
    private static int mSize = 0;
    /**
     * Target capacity in bytes; allocOne may grow mSize up to this value.
     */
    private static int mRequestSize = 0;

    public static void init(int requestSize, int pieceSize) {
        init(requestSize, pieceSize, false);
    }

    public static void init(int requestSize, int pieceSize, boolean forceAlloc) {
        synchronized (TsMemoryPool.class) {
            // A pool that already exceeds the request is left as it is; an equal or larger request
            // goes on and may grow it.
            if (mSize > 0 && requestSize < mSize) {
                // 1.requested memory < total memory
                return;
            }

            int limitSize = requestSize;
            if (requestSize < BLOCK_SIZE) {
                // 3.at least BLOCK_SIZE
                limitSize = BLOCK_SIZE;
            } else if (requestSize > BLOCK_SIZE_MAX) {
                // 4.at most BLOCK_SIZE_MAX;
                limitSize = BLOCK_SIZE_MAX;
            }

            if (pieceSize < FILE_SIZE_MIN) {
                pieceSize = FILE_SIZE_MIN;
            } else if (pieceSize > FILE_SIZE_MAX) {
                pieceSize = FILE_SIZE_MAX;
            }
            // Every block in the pool has to share one size, so the piece size is only taken
            // before the first allocation.
            if (!INIT) {
                // 5.set piece size
                FILE_SIZE = pieceSize;
            }

            // 6.calculate total memory block num (at least one)
            int totalFile = limitSize / FILE_SIZE;
            // One extra piece is added, so a 4M limit with 128k pieces gives 32 + 1 = 33 pieces
            // and a target of 33 * 128k.
            totalFile += 1;
            mRequestSize = totalFile * FILE_SIZE;

            if (!forceAlloc) {
                // Only ceil(n/3) pieces are allocated now, so 33 becomes 11; allocOne creates the
                // rest lazily.
                totalFile = (totalFile + 2) / 3;
            }

            if (!INIT) {
                // 7. alloc memory
                INIT = true;
                // Three OutOfMemoryErrors in a row end the loop, and any successful allocation
                // resets the count.
                int continueOOM = 0;
                for (int i = 0; i < totalFile; i++) {
                    try {
                        TsMemoryBlock mem = new TsMemoryBlock(FILE_SIZE);
                        if (mem != null) {
                            mFree.put(mem.getIndex(), mem);
                        }
                        continueOOM = 0;
                    } catch (OutOfMemoryError e) {
                        continueOOM++;
                        if (continueOOM >= 3) {
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
                // The real size can be less than planned if allocation stopped early on memory
                // errors.
                mSize = mFree.size() * FILE_SIZE;
                if (PLg.isEnable()) {
                    PLg.d(TsMemoryThread.TAG, "request size=" + requestSize + "; allocated size=" + mSize + "; oom=" + continueOOM
                            + "; force=" + forceAlloc);
                }
            } else {
                // A later init only adds pieces beyond those that already exist; if the existing
                // count reaches totalFile, nothing is allocated.
                int istart = mFree.size() + mUsed.size();
                int continueOOM = 0;
                for (int i = istart; i < totalFile; i++) {
                    try {
                        TsMemoryBlock mem = new TsMemoryBlock(FILE_SIZE);
                        if (mem != null) {
                            mFree.put(mem.getIndex(), mem);
                        }
                        continueOOM = 0;
                    } catch (OutOfMemoryError e) {
                        continueOOM++;
                        if (continueOOM >= 3) {
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
                if (PLg.isEnable()) {
                    PLg.d(TsMemoryThread.TAG, "request size=" + requestSize + "; already allocated size=" + (FILE_SIZE * istart)
                            + "; final size=" + (FILE_SIZE * (mFree.size() + mUsed.size())) + "; oom=" + continueOOM + "; force="
                            + forceAlloc);
                }
                mSize = (mFree.size() + mUsed.size()) * FILE_SIZE;
            }
            // With forced allocation the target is capped at what was actually obtained, so
            // allocOne never grows the pool further.
            if (forceAlloc) {
                mRequestSize = mSize;
            }
        }
    }

    /**
     * Returns true while a free block exists or the pool may still grow toward its target.
     */
    public static boolean available() {
        synchronized (TsMemoryPool.class) {
            if (mFree.size() > 0) {
                return true;
            } else if (mRequestSize > mSize) {
                return true;
            }
            return false;
        }
    }

    public static int availableSize() {
        synchronized (TsMemoryPool.class) {
            // Once the pool is fully grown only free blocks count; before that, pieces not yet
            // created count too, e.g. a 33-piece target with 5 used gives 28 * FILE_SIZE.
            if (mRequestSize == mSize) {
                return mFree.size() * FILE_SIZE;
            }
            return (mRequestSize - (mUsed.size() * FILE_SIZE));
        }
    }

    public static int capability() {
        return mSize;
    }

    public static int finalCapability() {
        return mRequestSize;
    }

    public static int fileSize() {
        return FILE_SIZE;
    }

    public static TsMemoryBlock allocOne(int videoIndex) {
        synchronized (TsMemoryPool.class) {
            TsMemoryBlock mem = null;
            // valueAt(0) is the free block with the smallest index, because SparseArray keeps its
            // keys sorted.
            if (mFree.size() > 0) {
                mem = mFree.valueAt(0);
                mFree.remove(mem.getIndex());
                mUsed.put(mem.getIndex(), mem);
                mem.setVideoIndex(videoIndex);
            } else {
                // Grows the pool by one piece; on OutOfMemoryError the target drops to the current
                // size, so later calls stop trying.
                if (mSize < mRequestSize) {
                    try {
                        TsMemoryBlock block = new TsMemoryBlock(FILE_SIZE);
                        if (block != null) {
                            mFree.put(block.getIndex(), block);
                        }
                        mSize += FILE_SIZE;
                        if (PLg.isEnable()) {
                            PLg.v(TsMemoryThread.TAG, "new capability=" + mSize);
                        }
                    } catch (OutOfMemoryError e) {
                        PLg.e(TsMemoryThread.TAG, "No available memory for ts");
                        mRequestSize = mSize;
                    } catch (Throwable e) {
                    }
                }
                // Returns null when no block is free and the pool could not grow.
                if (mFree.size() == 0) {
                    mem = null;
                } else {
                    mem = mFree.valueAt(0);
                    mFree.remove(mem.getIndex());
                    mUsed.put(mem.getIndex(), mem);
                    mem.setVideoIndex(videoIndex);
                }
            }
            return mem;
        }
    }

    public static void markFree(TsMemoryBlock block) {
        synchronized (TsMemoryPool.class) {
            // Blocks that are null or not in the used map are ignored, so a repeated markFree does
            // nothing.
            if (block != null && mUsed.get(block.getIndex()) != null) {
                mUsed.remove(block.getIndex());
                mFree.put(block.getIndex(), block);
            }
        }
    }

    public static void resetUsed(int videoIndex) {
        synchronized (TsMemoryPool.class) {
            int size = mUsed.size();
            // The loop walks backwards so that removeAt does not shift entries it has not yet
            // visited.
            for (int i = size - 1; i >= 0; i--) {
                TsMemoryBlock mem = mUsed.valueAt(i);
                if (mem.getVideoIndex() == videoIndex) {
                    mFree.put(mem.getIndex(), mem);
                    mUsed.removeAt(i);
                }
            }
            // Blocks still tagged with this video at reset time are logged as not released by
            // their users.
            int resetSize = size - mUsed.size();
            if (resetSize > 0) {
                PLg.e(TsMemoryThread.TAG, "ERROR!!!!! memory block is not released, size=" + resetSize);
            }
        }
    }

    /**
     * Returns every used block except those tagged with gapVideoIndex, which stay in use.
     */
    public static void resetUsedExclude(int gapVideoIndex) {
        synchronized (TsMemoryPool.class) {
            int usedBefore = mUsed.size();
            for (int i = usedBefore - 1; i >= 0; i--) {
                TsMemoryBlock mem = mUsed.valueAt(i);
                if (mem.getVideoIndex() != gapVideoIndex) {
                    mFree.put(mem.getIndex(), mem);
                    mUsed.removeAt(i);
                }
            }
            int recovered = usedBefore - mUsed.size();
            if (recovered > 0) {
                PLg.e(TsMemoryThread.TAG, "ERROR!!!!! memory block is not released, size2=" + recovered);
            }
        }
    }

    public static void clear() {
        synchronized (TsMemoryPool.class) {
            // Does nothing if init has not yet allocated.
            if (!INIT) {
                return;
            }
            for (int i = 0; i < mFree.size(); i++) {
                TsMemoryBlock block = mFree.valueAt(i);
                block.clear();
            }
            mFree.clear();
            for (int i = 0; i < mUsed.size(); i++) {
                TsMemoryBlock block = mUsed.valueAt(i);
                block.clear();
            }
            mUsed.clear();
            mSize = 0;
            INIT = false;
        }
        // Garbage collection is requested on a pool thread after the lock is released.
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                System.gc();
            }
        });
    }

    public static void clearLargeMemory(int size) {
        boolean isClear = false;
        synchronized (TsMemoryPool.class) {

            // Rounds size up to whole pieces: 300k with 128k pieces gives (307199 / 131072) + 1 =
            // 3 pieces, or 384k.
            int remainFile = (size - 1) / FILE_SIZE + 1;
            remainFile *= FILE_SIZE;
            // A target already at or below the limit needs no change.
            if (mRequestSize <= remainFile) {
                return;
            }

            // If the allocated size is already within the limit, only the target is lowered, which
            // stops further growth.
            if (mSize <= remainFile) {
                mRequestSize = remainFile;
                return;
            }

            // Frees free blocks from the highest index down until mSize fits the limit; used
            // blocks are untouched, so mSize can stay above it.
            for (int i = mFree.size(); i > 0; i--) {
                TsMemoryBlock block = mFree.valueAt(i - 1);
                block.clear();
                mFree.removeAt(i - 1);
                mSize -= FILE_SIZE;
                isClear = true;
                if (mSize <= remainFile) {
                    break;
                }
            }
            // The target becomes what remains; when no free block was released, the method returns
            // without requesting garbage collection.
            if (isClear) {
                mRequestSize = mSize;
            } else {
                return;
            }
        }

        System.gc();
    }

}
