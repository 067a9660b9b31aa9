/*
 * Wraps a native PDF document handle, loaded from a file path with a password or from a byte
 * array, and exposes its page count, page sizes, text search and page rendering into bitmaps. Page
 * sizes go through one shared two-element array, so concurrent getPageSize calls share that
 * buffer.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;

public class PdfDocument {
	private static final String TAG = "PdfDocument";

	private volatile long nativeDoc;
	private volatile int pageCount;
	/**
	 * Filled by the native call with width at index 0 and height at index 1.
	 */
	private volatile double[] size = new double[2];
	
	public PdfDocument(String filePath, String pass) {
		nativeDoc = NativeMethods.loadDocument(filePath, pass);
		pageCount = NativeMethods.getPageCount(nativeDoc);
	}

	public PdfDocument(byte[] data) {
		nativeDoc = NativeMethods.loadMemDocument(data, data.length);
		pageCount = NativeMethods.getPageCount(nativeDoc);
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public PointF getPageSize(int pageNum){
		NativeMethods.getPageSizeByIndex(nativeDoc, pageNum, size);
		return new PointF((float)size[0], (float)size[1]);
	}
	
	/**
	 * searches for a text on the given pages
	 * 
	 * @param text - text to be found
	 * @param pages - text to be found on that pages
	 * @return list pages where text was found
	 */
	public ArrayList<Integer> findText(String text, ArrayList<Integer> pages) {
		// The page list is copied to an int array for the native search, which returns the found
		// page numbers.
		int[] sPages = new int[pages.size()];
		for (int i = 0; i < pages.size(); i++)
			sPages[i] = pages.get(i);
		int[] foundPages = NativeMethods.findText(nativeDoc, text, sPages);
		ArrayList<Integer> out = new ArrayList<Integer>(foundPages.length);
		for (int i : foundPages)
			out.add(i);
		return out;
	}
	
	public void renderPage(Bitmap bitmap, int pageNo, int offX, int offY, int sizeX, int sizeY, int rotate, int flags) {
		long loadedPage = 0;
		try {
			// The pixel buffer comes from a shared pool, sized to the whole bitmap.
			int length = bitmap.getWidth() * bitmap.getHeight();
			loadedPage = NativeMethods.loadPage(nativeDoc, pageNo);
			// If the page fails to load, the bitmap is left unchanged.
			if (loadedPage != 0) {
				int[] pixelArray = Array.getInstance().getArray(length);

				NativeMethods.renderPage(loadedPage, bitmap.getWidth(), bitmap.getHeight(), pixelArray, offX, offY, sizeX, sizeY, rotate, flags);

				bitmap.setPixels(pixelArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		} finally {
			// The page is closed even when rendering throws.
			if (loadedPage != 0)
				NativeMethods.closePage(loadedPage);
		}
	}
	
	public void close() {
		// A zero handle marks the document as closed, so a second close does nothing.
		if (nativeDoc != 0) {
			NativeMethods.closeDocument(nativeDoc);
			nativeDoc = 0;
		}
	}
	
}
