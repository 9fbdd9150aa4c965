/*
 * Provides stateless static helpers. They convert dp to pixels with the system display metrics,
 * check the external storage state, and parse whole numbers leniently. They also compute a keyed
 * hash, with hex output, for the keys stored in the offer database.
 */
package com.wiyun.offer;

import android.content.res.Resources;
import android.os.Environment;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Screen density, external storage state, numbers from text, and the one-way encoding of the keys
 * that the offer database stores.
 */
public class DensityUtils {
    public static float toPixels(float dp) {
        // Uses the system density, so 10 dp at density 1.5 gives 15 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a card is in but unmounted.
     */
    public static boolean isSdCardEjected() {
        return Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasExternalStorage() {
        return isSdCardMounted();
    }

    /**
     * The number in the text, 0 when there is none.
     */
    public static int parseCount(String text) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-digit text. So
            // "12" gives 12, while "12a" or null gives 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A keyed hash of the text: the same text and key always give the same bytes.
     * 
     * @param algorithm the Mac algorithm, null for HmacSHA1
     */
    public static byte[] encrypt(String algorithm, String text, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm == null ? "HmacSHA1" : algorithm);
        // The bytes of the key and of the text come from the platform's default charset. The Mac's
        // own algorithm name is reused so that the key and the Mac agree.
        mac.init(new SecretKeySpec(key.getBytes(), mac.getAlgorithm()));
        return mac.doFinal(text.getBytes());
    }

    /**
     * Lower-case hex.
     */
    public static String encodeToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 15 keeps a negative byte from sign-extending, so -1 becomes ff and 10
            // becomes 0a. A 20-byte HmacSHA1 result gives 40 characters.
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }
}
