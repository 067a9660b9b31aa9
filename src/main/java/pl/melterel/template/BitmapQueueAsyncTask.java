package pl.melterel.template;

import android.graphics.Bitmap;

/**
 * Queued task whose result is a bitmap, e.g. a rendered PDF page.
 */
abstract class BitmapQueueAsyncTask extends TypedQueueAsyncTask<Bitmap> {
}
