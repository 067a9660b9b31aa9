/*
 * Exercises BitmapBag, a pool handing out mutable ARGB_8888 bitmaps matched on exact width and
 * height, and BitmapData, which loads images scaled into a box and keeps a raw pixel copy at a
 * path for reuse. Native graphics mode makes decoding, scaling and pixel reads real. The card
 * tests show a view and hide it at once, then check the next view's picture is not also held by
 * the pool.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The bitmap pool and the pixel-file cache the covers, thumbnails and favourites are drawn from.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest extends TestHost {

	@Test
	public void bagHandsBackOnlyAnExactSizeBitmap() {
		BitmapBag bag = BitmapBag.getInstance();
		Bitmap b = bag.getBitmap(30, 40);
		assertTrue(b.isMutable());
		assertEquals(Bitmap.Config.ARGB_8888, b.getConfig());
		bag.putBitmap(b);
		// 40x30 has the same area as 30x40 but is not a match, so a new bitmap comes back.
		assertNotSame(b, bag.getBitmap(40, 30));
		assertSame(b, bag.getBitmap(30, 40));
		// Once taken, the pooled bitmap is gone from the pool; this call creates another.
		assertNotSame("a bitmap handed out is no longer free", b, bag.getBitmap(30, 40));
	}

	/** A card hidden before its picture loads gives that picture back once, so it is not also handed to the next card. */
	@Test
	public void searchCardHiddenBeforeItsPictureLoadsLeavesTheNextCardItsOwn() {
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paget_0").getPath();
		// The pixel file exists before either card asks for it, so both load the same picture.
		BitmapData.saveToFile(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), path);
		FoundItemView first = new FoundItemView(RuntimeEnvironment.getApplication()), next = new FoundItemView(RuntimeEnvironment.getApplication());
		first.setData(0, "1", path, 30, 40);
		next.setData(0, "1", path, 30, 40);
		// Hidden immediately, the first card's load is still in flight when it lets go.
		first.onShow();
		first.onHide();
		next.onShow();
		assertOwnPicture(next.findViewById(R.id.imgFound));
	}

	@Test
	public void favouriteHiddenBeforeItsPictureLoadsLeavesTheNextOneItsOwn() {
		startApp();
		FavoriteData fav = new FavoriteData("issue-pdf", Format.fmtPdf, 0);
		BitmapData.saveToFile(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), fav.getPixelFilePath());
		FavoriteItemView first = new FavoriteItemView(RuntimeEnvironment.getApplication()), next = new FavoriteItemView(RuntimeEnvironment.getApplication());
		first.setData(fav, 100);
		next.setData(fav, 100);
		first.onShow();
		first.onHide();
		next.onShow();
		assertOwnPicture(next.findViewById(R.id.imgFavorite));
	}

	/** The card shows its picture, and the pool does not hand that picture out. */
	private static void assertOwnPicture(ImageView img) {
		waitUntil(() -> img.getDrawable() instanceof BitmapDrawable);
		// If this picture were also free in the pool, asking for a 30x40 bitmap would hand back
		// the same object.
		assertNotSame(((BitmapDrawable) img.getDrawable()).getBitmap(), BitmapBag.getInstance().getBitmap(30, 40));
	}

	@Test
	public void coverCacheIsReusedOnlyAtTheSizeAsked() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File src = new File(dir, "fprev.jpg");
		// One pixel path for every size: the cache itself must tell the sizes apart.
		String pixelPath = new File(dir, "fprev").getPath();
		Bitmap cover = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(src)) {
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// A 200x100 cover fitted into 50x50 scales by 0.25 to 50x25, keeping 2:1; the colour check
		// uses bounds since JPEG is lossy.
		Bitmap first = BitmapData.loadFromFile(50, 50, pixelPath, src.getPath());
		assertEquals(50, first.getWidth());
		assertEquals(25, first.getHeight());
		assertTrue(Color.red(first.getPixel(10, 10)) > 200 && Color.green(first.getPixel(10, 10)) < 50);

		// With the source gone, the next load can only come from the pixel copy.
		assertTrue(src.delete());
		// A 50x60 box still fits the cached 50x25, so the copy is served; an 80x80 box would want
		// 80x40, so it yields null.
		Bitmap cached = BitmapData.loadFromFile(50, 60, pixelPath, src.getPath());
		assertEquals(50, cached.getWidth());
		assertEquals(25, cached.getHeight());
		assertEquals(first.getPixel(10, 10), cached.getPixel(10, 10));
		assertNull("another size is not served from the cache", BitmapData.loadFromFile(80, 80, pixelPath, src.getPath()));

		// The async load fills a pooled bitmap of the cached size, and gives a wrong-size one back.
		Bitmap[] result = {null, cover};
		BitmapData.loadFromFileAsync(BitmapBag.getInstance().getBitmap(50, 25), pixelPath,
				AsyncTaskQueue.getBitmapRenderInstance(), new TypedTaskListener<Bitmap>() {
					@Override
					public void onFinished(Bitmap bmp) {
						result[0] = bmp;
					}
				});
		// 25x50 differs from the cached 50x25, so the load reports null and returns this bitmap to
		// the pool, as the final assert checks.
		Bitmap wrong = BitmapBag.getInstance().getBitmap(25, 50);
		BitmapData.loadFromFileAsync(wrong, pixelPath, AsyncTaskQueue.getBitmapRenderInstance(),
				new TypedTaskListener<Bitmap>() {
					@Override
					public void onFinished(Bitmap bmp) {
						result[1] = bmp;
					}
				});
		waitUntil(() -> result[0] != null && result[1] == null);
		assertEquals(first.getPixel(10, 10), result[0].getPixel(10, 10));
		assertSame(wrong, BitmapBag.getInstance().getBitmap(25, 50));
	}
}
