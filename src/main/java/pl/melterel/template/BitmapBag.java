package pl.melterel.template;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Thread-safe pool of mutable ARGB_8888 bitmaps. getBitmap hands out a free bitmap of exactly the
 * size asked, or a new one; putBitmap takes a bitmap back. The free bitmaps kept stay within
 * setMaxSize bytes, the oldest ones are dropped first.
 */
class BitmapBag {
    private static BitmapBag instance;

    private final LinkedList<Bitmap> bitmaps = new LinkedList<>();
    private long maxSize;
    private long size;

    public static synchronized BitmapBag getInstance() {
        if (instance == null)
            instance = new BitmapBag();
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    private BitmapBag() {
    }

    public synchronized void setMaxSize(long max) {
        maxSize = max;
        trim();
    }

    public synchronized Bitmap getBitmap(int width, int height) {
        for (Iterator<Bitmap> it = bitmaps.iterator(); it.hasNext(); ) {
            Bitmap b = it.next();
            // Matches on exact width and height only, never the config; getBitmap makes ARGB_8888
            // bitmaps, but putBitmap takes any bitmap.
            if (b.getWidth() == width && b.getHeight() == height) {
                it.remove();
                // size counts the bytes of the free bitmaps only; bitmaps handed out are not
                // counted.
                size -= b.getByteCount();
                return b;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A bitmap already in the pool is not added twice.
     */
    public synchronized void putBitmap(Bitmap b) {
        // Compared by identity, so putting the same bitmap twice does not count its bytes twice.
        for (Bitmap free : bitmaps)
            if (free == b)
                return;
        bitmaps.addLast(b);
        size += b.getByteCount();
        trim();
    }

    private void trim() {
        // The oldest go first. Until setMaxSize is called, maxSize is 0, so every bitmap put back
        // is dropped at once. Dropped bitmaps are only removed, not recycled.
        while (size > maxSize && !bitmaps.isEmpty())
            size -= bitmaps.removeFirst().getByteCount();
    }
}
