/*
 * Checks that PayloadCodec.decode inverts encode for three flag pairs, and what decode returns for
 * input not in its form.
 */
package com.c3733.sdk.update.parse;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadCodecTest {
    private static final String TEXT = "{\"a\":\"1001\",\"sv\":2,\"from\":\"3\"}";

    /**
     * Feeds encode's bytes back through an InputStream, as HttpPostTask does with a response,
     * using the same flags both ways.
     */
    private static String roundTrip(boolean isBase64, boolean isGzip) {
        byte[] encoded = PayloadCodec.encode(TEXT, isBase64, isGzip);
        return PayloadCodec.decode(new ByteArrayInputStream(encoded), isBase64, isGzip);
    }

    @Test
    public void decodeGivesEncodedTextBack() {
        assertEquals(TEXT, roundTrip(true, true));
        assertEquals(TEXT, roundTrip(true, false));
        assertEquals(TEXT, roundTrip(false, false));
    }

    @Test
    public void base64TextNotInItsFormDecodesToEmpty() {
        // Decode yields an empty string here rather than throwing.
        assertEquals("", PayloadCodec.decode(new ByteArrayInputStream("eyJhIjoxfQ==".getBytes()), true, false));
    }
}
