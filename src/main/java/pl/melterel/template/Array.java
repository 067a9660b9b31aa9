/*
 * A shared, lazily created int buffer that is replaced only when a longer one is requested, so
 * callers may receive an array longer than the length they asked for.
 */
package pl.melterel.template;

class Array {
	private static final String TAG = "Array";

	private static Array array;

	private int[] arr;

	private Array() {
	}

	public synchronized int[] getArray(int len) {
		if(arr == null || arr.length < len)
			arr = new int[len];

		return arr;
	}

	public static void clear() {
		array = null;
	}

	public static Array getInstance() {
		if(array == null)
			array = new Array();

		return array;
	}
}
