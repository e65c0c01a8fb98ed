package com.c3733.sdk.update.parse;

/**
 * Shift added to the alphabet index used by {@link PayloadCodec}.
 */
public final class CipherOffset {

    /**
     * Encoder and decoder must share this value; keep it non-negative.
     */
    public static int offset = 0;

}
