/*
 * Loads the native libraries when the class loads and tracks native library setup, so init and
 * destroy each act only on a change of state.
 */
package pl.melterel.template;

class PdfGlobal {
	private static final String TAG = "PdfGlobal";
	private static boolean initialized = false;
	
	public static boolean isInitialized() {
		return initialized;
	}

	public static void init() {
		if (!initialized) {
			NativeMethods.initLibrary();
			initialized = true;
		}
	}

	public static void destroy() {
		if (initialized) {
			NativeMethods.destroyLibrary();
			initialized = false;
		}
	}
	
	static {
		System.loadLibrary("stlport_shared");
		System.loadLibrary("custpdfium");
	}
}
