/*
 * Caches up to ten bitmaps keyed by path, each with a use stamp, so repeated loads of a path
 * return the same Bitmap instead of loading it again. Both load methods scan the shared list once
 * to find the matching entry, the highest stamp and the entry with the lowest stamp. A miss loads
 * through NovelsBitmapFactory and either appends or overwrites the lowest-stamped entry, while a
 * hit raises the entry's stamp above all others. The key is the path alone, so a bitmap cached by
 * one method is returned by the other whatever the scale.
 */
package com.solrodex.smap.scenario.novels.graphics;

import android.graphics.Bitmap;

import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class BitmapPackage {
    /**
     * @class BitmapInfo
     * @brief ビットマップ構造体
     * @description ビットマップ自身と画像のパス、最新使用時刻を構造体にしたもの
     */
    public class BitmapInfo {
        public BitmapInfo(String path, Bitmap b, long time) {
            lastUsed = time;
            bitmap = b;
            this.path = path;
        }

        /**
         * Use stamp set by the load methods from the highest stamp in the list, not a clock value;
         * a larger stamp means more recent use.
         */
        private long lastUsed;
        private Bitmap bitmap = null;
        private String path = null;

        public long getLastUsed() {
            return lastUsed;
        }

        public void setLastUsed(long init) {
            lastUsed = init;
        }

        public void setBitmap(Bitmap b) {
            if (bitmap != null) {
                // The previous bitmap is recycled before being replaced, so any caller still
                // holding it must not draw it.
                bitmap.recycle();
            }
            bitmap = null;
            bitmap = b;
        }

        public void setPath(String s) {
            this.path = s;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getPath() {
            return path;
        }

        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            // Clearing path makes the entry match no lookup until setPath is called again.
            path = null;
            lastUsed = 0;
        }
    }

    private List<BitmapInfo> infos = null;

    /**
     * ビットマップを作る(インスタンスの中で保持していたものと同じものがあればそれを渡す
     * @param path ビットマップのパス
     * @return ビットマップ
     */
    public Bitmap loadBitmap(final String path) {
        if (infos == null) {
            infos = new ArrayList<BitmapInfo>();
        }
        long oldest = -1;
        long newest = -1;
        int replaceIndex = -1;
        int nowIndex = -1;
        // iterate
        for (int i = 0; i < infos.size(); ++i) {
            if (path.equals(infos.get(i).getPath())) {
                nowIndex = i;
            }
            long lastUsed = infos.get(i).getLastUsed();
            if (newest == -1) {
                newest = lastUsed;
            } else if (newest < lastUsed) {
                newest = lastUsed;
            }
            if (oldest == -1) {
                oldest = lastUsed;
            } else if (oldest > lastUsed) {
                oldest = lastUsed;
            }
            // Runs after oldest is updated, so replaceIndex ends on the last index holding the
            // minimum stamp; with stamps 3, 1, 1 it is 2.
            if (oldest == lastUsed) {
                replaceIndex = i;
            }
        }
        if (nowIndex < 0) {
            // 作成
            final Bitmap result = NovelsBitmapFactory.getInstance().loadBitmap(path);
            if (infos.size() < 10) {
                // With an empty list newest is still -1, so the first entry gets stamp 0.
                infos.add(new BitmapInfo(path, result, newest + 1));
            } else {
                // recycle() nulls the bitmap first, so setBitmap does not recycle it again; the
                // evicted Bitmap, which may already have been returned to a caller, is no longer
                // usable.
                infos.get(replaceIndex).recycle();
                infos.get(replaceIndex).setBitmap(result);
                infos.get(replaceIndex).setPath(path);
                infos.get(replaceIndex).setLastUsed(newest + 1);
            }
            return result;
        } else {
            // さっき使われたのではなければ更新
            if (infos.get(nowIndex).getLastUsed() != (newest + 1)) {
                infos.get(nowIndex).setLastUsed((newest + 1) + 1);
            }
            return infos.get(nowIndex).getBitmap();
        }
    }

    /**
     * ビットマップを作る(インスタンスの中で保持していたものと同じものがあればそれを渡す
     * 縮尺を指定して読み込むもの
     * @param path ビットマップのパス
     * @param bsize 縮尺
     * @return ビットマップ
     */
    public Bitmap loadScaledBitmap(final String path, float bsize) {
        // Same scan, eviction and stamping as loadBitmap; only the loader call differs, passing
        // bsize through.
        if (infos == null) {
            infos = new ArrayList<BitmapInfo>();
        }
        long oldest = -1;
        long newest = -1;
        int replaceIndex = -1;
        int nowIndex = -1;
        // iterate
        for (int i = 0; i < infos.size(); ++i) {
            if (path.equals(infos.get(i).getPath())) {
                nowIndex = i;
            }
            long lastUsed = infos.get(i).getLastUsed();
            if (newest == -1) {
                newest = lastUsed;
            } else if (newest < lastUsed) {
                newest = lastUsed;
            }
            if (oldest == -1) {
                oldest = lastUsed;
            } else if (oldest > lastUsed) {
                oldest = lastUsed;
            }
            if (oldest == lastUsed) {
                replaceIndex = i;
            }
        }
        if (nowIndex < 0) {
            // 作成
            final Bitmap result = NovelsBitmapFactory.getInstance().loadBitmapScaled(path, bsize);
            if (infos.size() < 10) {
                infos.add(new BitmapInfo(path, result, newest + 1));
            } else {
                infos.get(replaceIndex).recycle();
                infos.get(replaceIndex).setBitmap(result);
                infos.get(replaceIndex).setPath(path);
                infos.get(replaceIndex).setLastUsed(newest + 1);
            }
            return result;
        } else {
            // さっき使われたのではなければ更新
            if (infos.get(nowIndex).getLastUsed() != (newest + 1)) {
                infos.get(nowIndex).setLastUsed((newest + 1) + 1);
            }
            return infos.get(nowIndex).getBitmap();
        }
    }
}
