package com.galravo.backup.utils;

import android.os.StatFs;

/**
 * Volume statistics in long values, so that block size times block count does not overflow above
 * 2 GiB. The constructor throws IllegalArgumentException for a path StatFs cannot stat.
 */
public class StatFsWrapper {
    private final StatFs mStatFs;

    public StatFsWrapper(String path) {
        mStatFs = new StatFs(path);
    }

    public long getBlockSize() {
        return mStatFs.getBlockSizeLong();
    }

    public long getBlockCount() {
        return mStatFs.getBlockCountLong();
    }

    public long getFreeBlocks() {
        return mStatFs.getFreeBlocksLong();
    }

    public long getAvailableBlocks() {
        return mStatFs.getAvailableBlocksLong();
    }

    /**
     * Bytes available to the application.
     */
    public long getAvailableSize() {
        return mStatFs.getAvailableBytes();
    }
}
