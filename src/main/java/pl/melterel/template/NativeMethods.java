/*
 * JNI entry points into a native document library. loadDocument and loadMemDocument return
 * document handles as longs, used for page counts, sizes, loadPage and findText. loadPage returns
 * a page handle, which goes to renderPage and closePage.
 */
package pl.melterel.template;

class NativeMethods {
    public static native void initLibrary();
    public static native long loadDocument(String name, String password);
    public static native long loadMemDocument(byte[] data, int length);
    public static native int getPageCount(long doc);
    public static native void destroyLibrary();
    public static native void getPageSizeByIndex(long doc, int pageIndex, double[] dim);
    public static native long loadPage(long doc, int pageIndex);
    public static native void closePage(long page);
    public static native void closeDocument(long doc);
    public static native void renderPage(long page, int width, int height,
                                         int[] viewport, int offX, int offY,
                                         int sizeX, int sizeY, int rotate, int flags);
    public static native int[] findText(long doc, String text, int[] pageIndexes);



}
