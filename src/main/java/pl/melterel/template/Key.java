/*
 * Builds the public key once from the hex text returned by AppConfig and caches it for later
 * calls.
 */
package pl.melterel.template;

import android.util.Log;

public class Key {
    private static final String TAG = "Key";

    private static String pkey;

    public static void encoode() {
        StringBuilder sb = new StringBuilder();
        Log.d(TAG, sb.toString());
    }

    // Each pair of hex digits encodes one character shifted up by 2
    private static void decode() {
        StringBuilder sb = new StringBuilder();
        String input = AppConfig.getPublicKey();
        // The input length must be even, since an odd length makes substring run past the end. For
        // example, the pair "43" is 67, which becomes 65, 'A'.
        for (int i = 0; i < input.length(); i += 2) {
            int ch = Integer.valueOf(input.substring(i, i + 2), 16);
            sb.append((char) (ch - 2));
        }
        pkey = sb.toString();
    }

    /**
     * The first call decodes, and later calls return the cached string.
     */
    public static String getKey() {
        if (pkey == null) {
            decode();
        }
        return pkey;
    }
}
