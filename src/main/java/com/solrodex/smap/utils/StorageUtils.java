/*
 * Reports free disk space for external storage or a given path, as bytes or whole megabytes, and
 * checks whether a size fits.
 */
package com.solrodex.smap.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils
{
  private StorageUtils()
  {
  }

  public static long getExternalAvailableBytes()
  {
    // Stays -1 when no external storage directory is returned.
    long bytes = -1L;
    File sdCard = Environment.getExternalStorageDirectory();

    if (sdCard != null) {
      StatFs sf = new StatFs(sdCard.getPath());
      long blockSize = sf.getBlockSize();
      long availableBlocks = sf.getAvailableBlocks();
      // Free space is block size times available blocks, e.g. 4096 × 1000 = 4,096,000 bytes.
      bytes = blockSize * availableBlocks;
    }

    return bytes;
  }

  public static long getAvailableBytes(String path) {
    long bytes = -1L;
    File targetPath = new File(path);

    if (targetPath != null) {
      StatFs sf = new StatFs(targetPath.getPath());
      long blockSize = sf.getBlockSize();
      long availableBlocks = sf.getAvailableBlocks();
      bytes = blockSize * availableBlocks;
    }

    return bytes;
  }

  public static boolean hasEnoughSpace(long size, String path) {
    // A size equal to the free space counts as enough.
    return size <= getAvailableBytes(path);
  }

  public static long getAvailableMegabytes(String path) {
    long bytes = getAvailableBytes(path);
    // Integer division rounds down: 5,000,000 bytes gives 4 MB, and -1 gives 0.
    long megabytes = bytes / 1024L / 1024L;
    return megabytes;
  }
}
