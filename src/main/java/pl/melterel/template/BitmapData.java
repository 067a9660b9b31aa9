package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Pixel files: a bitmap cached as its width and height followed by its raw ARGB pixels, one int
 * each. Loaded bitmaps come from BitmapBag.
 */
class BitmapData {

    private BitmapData() {
    }

    /**
     * Returns {width, height} stored in a pixel file, or null when it cannot be read.
     */
    static int[] loadSize(String pixelPath) {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(pixelPath));
            try {
                // Reads only the 8-byte header: width, then height, big-endian.
                return new int[]{in.readInt(), in.readInt()};
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fills target from the pixel file; false when the file is missing, damaged or of another size.
     */
    private static boolean load(Bitmap target, String pixelPath) {
        int[] size = loadSize(pixelPath);
        if (size == null || size[0] != target.getWidth() || size[1] != target.getHeight())
            return false;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(pixelPath));
            try {
                // The pixel data is width * height * 4 bytes; 100 x 50 needs 20000 bytes after the
                // header, a 20008-byte file.
                byte[] bytes = new byte[size[0] * size[1] * 4];
                in.skipBytes(8);
                in.readFully(bytes);
                int[] pixels = new int[size[0] * size[1]];
                // ByteBuffer is big-endian by default, the same order saveToFile wrote in.
                ByteBuffer.wrap(bytes).asIntBuffer().get(pixels);
                // setPixels needs a mutable bitmap; those from BitmapBag are.
                target.setPixels(pixels, 0, size[0], 0, 0, size[0], size[1]);
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the image at srcImagePath scaled to fit width x height, from the pixel cache when it
     * holds that size; otherwise the image is decoded and the cache rewritten. Null on failure.
     */
    public static Bitmap loadFromFile(int width, int height, String pixelPath, String srcImagePath) {
        int[] size = loadSize(pixelPath);
        // A fitted image touches the box on one side and stays within it on the other.
        if (size != null && ((size[0] == width && size[1] <= height) || (size[1] == height && size[0] <= width))) {
            Bitmap bmp = BitmapBag.getInstance().getBitmap(size[0], size[1]);
            if (load(bmp, pixelPath))
                return bmp;
            // A failed load gives the bitmap back to the pool.
            BitmapBag.getInstance().putBitmap(bmp);
        }

        Bitmap src = BitmapFactory.decodeFile(srcImagePath);
        if (src == null)
            return null;
        // The image is scaled to fit the box, keeping its proportions: 400 x 200 into 200 x 300
        // gives zoom min(0.5, 1.5) = 0.5 and a 200 x 100 result.
        float zoom = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
        // Clamped so rounding never leaves the box, and kept at least 1 pixel on each side.
        int w = Math.max(1, Math.min(width, Math.round(src.getWidth() * zoom)));
        int h = Math.max(1, Math.min(height, Math.round(src.getHeight() * zoom)));
        Bitmap bmp = BitmapBag.getInstance().getBitmap(w, h);
        // drawBitmap blends over the old content, so a reused bitmap is cleared first; otherwise
        // transparent parts would show stale pixels.
        bmp.eraseColor(0);
        new Canvas(bmp).drawBitmap(src, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();
        // The cache is written on the calling thread, before returning.
        saveToFile(bmp, pixelPath);
        return bmp;
    }

    /**
     * Loads the pixel file into target on the given queue; the listener gets target, or null when
     * the file does not hold a bitmap of target's size (target then goes back to BitmapBag).
     */
    public static void loadFromFileAsync(final Bitmap target, final String pixelPath, AsyncTaskQueue queue,
                                         final TypedTaskListener<Bitmap> listener) {
        TypedQueueAsyncTask<Bitmap> task = new TypedQueueAsyncTask<Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the UI thread; the target must not be drawn while it is filled.
                return load(target, pixelPath) ? target : null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // On failure the target goes back to the pool, and the listener gets null.
                if (result == null)
                    BitmapBag.getInstance().putBitmap(target);
                if (listener != null)
                    listener.onFinished(result);
                super.onPostExecute(result);
            }
        };
        queue.addTask(task, false);
    }

    /**
     * Writes bmp as a pixel file; a failed write leaves no file behind.
     */
    public static void saveToFile(Bitmap bmp, String pixelPath) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // Big-endian, the order load() reads.
        ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4);
        bytes.asIntBuffer().put(pixels);
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(pixelPath));
            try {
                out.writeInt(w);
                out.writeInt(h);
                out.write(bytes.array());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write leaves no partly written file for a later load.
            new File(pixelPath).delete();
        }
    }

    /**
     * Writes on the helper queue; bmp stays the caller's and is neither recycled nor pooled.
     */
    public static void saveToFileAsync(final Bitmap bmp, final String pixelPath, final TaskListener listener) {
        QueueAsyncTask task = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                saveToFile(bmp, pixelPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null)
                    listener.onFinished();
                super.onPostExecute(result);
            }
        };
        AsyncTaskQueue.getHelperInstance().addTask(task, false);
    }

    /**
     * Runs on the helper queue, like saveToFileAsync, so a delete queued after a save of the same
     * path runs after that save.
     */
    public static void deleteFileAsync(final String path, final TaskListener listener) {
        QueueAsyncTask task = new QueueAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                new File(path).delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null)
                    listener.onFinished();
                super.onPostExecute(result);
            }
        };
        AsyncTaskQueue.getHelperInstance().addTask(task, false);
    }
}
