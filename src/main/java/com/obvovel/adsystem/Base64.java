package com.obvovel.adsystem;

import android.support.annotation.NonNull;

/**
 * Decodes the Base64 addresses that the ad server sends (the DLC servers).
 */
public class Base64 {

    @NonNull
    public static byte[] decode(@NonNull String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
