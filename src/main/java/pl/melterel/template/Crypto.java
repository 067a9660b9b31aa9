/*
 * Turns strings into text-safe cipher strings and back: encrypt draws a fresh 12-byte IV on each
 * call and puts it in front, decrypt splits the first 12 bytes back off as the IV, and both build
 * the cipher through getCipher from the same key string. doFinal appends GCM's 128-bit tag to the
 * cipher text.
 */
package pl.melterel.template;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key made from the SHA-256 of the key string. The text is Base64 of the random IV
 * followed by the cipher text; decrypting with another key throws.
 */
class Crypto {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_SIZE = 12;

    private Crypto() {
    }

    private static Cipher getCipher(int mode, String key, byte[] iv) throws Exception {
        // Hashing always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        byte[] data = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(UTF8));
        // copyOf keeps the IV in front and makes room for the rest; a 5-byte text gives 5 + 16 tag
        // bytes, so out is 12 + 21 = 33 bytes.
        byte[] out = Arrays.copyOf(iv, IV_SIZE + data.length);
        System.arraycopy(data, 0, out, IV_SIZE, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        byte[] plain = getCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_SIZE))
                .doFinal(in, IV_SIZE, in.length - IV_SIZE);
        return new String(plain, UTF8);
    }
}
