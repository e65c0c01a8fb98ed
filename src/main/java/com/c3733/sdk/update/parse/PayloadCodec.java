/*
 * Converts text to and from the update payload format, and decode undoes the steps of encode in
 * reverse order. Encode optionally Base64-encodes the text and turns each Base64 character into
 * the decimal sum of its code and a rotating ALPHABET character. It joins those sums with "_"
 * between a leading "z" and a trailing "m", then optionally gzips the bytes. Both directions index
 * ALPHABET through the shared static CipherOffset.offset, so both sides must use the same offset
 * value.
 */
package com.c3733.sdk.update.parse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Payload codec: Base64 wrapping with a character shift, and gzip compression.
 */
public final class PayloadCodec {

    /**
     * Has 68 characters, so position i of the Base64 text pairs with ALPHABET[(offset + i) % 68]
     * and the key repeats every 68 characters.
     */
    private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ*!/+=#".toCharArray();

    /**
     * The flags must match those given to encode. Returns null for a null or unreadable stream,
     * and "" when Base64 is requested but the text lacks the z...m framing.
     */
    public static String decode(InputStream inputStream, boolean isBase64, boolean isGzip) {
        String result = null;

        if (isGzip) {
            result = gunzipToString(inputStream);
        } else {
            result = UpdateUtil.readText(inputStream);
        }

        if (isBase64) {
            if (result != null) {
                if (result.startsWith("z") && result.endsWith("m")) {
                    StringBuffer sb = new StringBuffer(result);
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(sb.length() - 1);

                    String[] arr = sb.toString().split("_");

                    StringBuffer fin = new StringBuffer();

                    for (int i = 0; i < arr.length; i++) {
                        int ch = Integer.parseInt(arr[i]);
                        // Reverses the addition done by encode: with offset 0, the token "129" at
                        // index 0 gives 129 - '0' (48) = 81, which is 'Q'.
                        ch = ch - ALPHABET[(CipherOffset.offset + i) % ALPHABET.length];
                        fin.append((char) ch);
                    }

                    String decrypt = fin.toString();
                    // The CRLF pairs added by chunked encoding come back here as ordinary
                    // characters, and the Base64 decoder skips them.
                    byte[] raw = Base64.decodeBase64(decrypt.getBytes());
                    result = new String(raw);

                } else {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Inflates the whole stream into memory in 1024-byte reads. Returns null for a null stream or
     * on any failure, after logging it.
     */
    private static String gunzipToString(InputStream inputStream) {
        String result = null;

        if (inputStream == null) return result;


        GZIPInputStream gunzip = null;
        ByteArrayOutputStream out = null;
        try {


            gunzip = new GZIPInputStream(inputStream);

            out = new ByteArrayOutputStream();


            byte[] buffer = new byte[1024];


            int len;

            while ((len = gunzip.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            result = new String(out.toByteArray());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (gunzip != null) {
                try {
                    gunzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private static void gzipCopy(InputStream in, OutputStream out) throws IOException {
        GZIPOutputStream gos = new GZIPOutputStream(out);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            gos.write(buffer, 0, len);
        }
        // finish writes the gzip trailer, and close then also closes out.
        gos.finish();
        gos.close();
    }

    /**
     * Returns null for a null source or when gzip fails. With both flags false, the
     * default-charset bytes of the text are returned unchanged.
     */
    public static byte[] encode(String source, boolean isBase64, boolean isGzip) {
        byte[] result = null;

        if (source == null) return result;

        if (isBase64 || isGzip) {

            if (isBase64) {
                if (source == null) {
                    source = "";
                } else {
                    byte[] sdata = source.getBytes();
                    // Chunked output inserts a CRLF every 76 characters, and those characters are
                    // shifted like any other.
                    sdata = Base64.encodeBase64Chunked(sdata);
                    source = new String(sdata);

                    StringBuffer sb = new StringBuffer();

                    char[] charArray = source.toCharArray();

                    sb.append("z");

                    for (int i = 0; i < charArray.length; i++) {
                        // char + char is int addition, so the decimal sum is appended; for example
                        // 'Q' (81) + '0' (48) at index 0 with offset 0 appends "129".
                        sb.append((charArray[i] + ALPHABET[(CipherOffset.offset + i) % ALPHABET.length]));
                        sb.append("_");
                    }

                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("m");
                    source = sb.toString();
                }

            }

            // Gzip runs after the Base64 step, which is why decode gunzips first.
            result = isGzip ? gzipBytes(source.getBytes()) : source.getBytes();

        } else {
            result = source.getBytes();
        }

        return result;
    }

    private static byte[] gzipBytes(byte[] data) {
        ByteArrayInputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] result = null;
        try {
            in = new ByteArrayInputStream(data);
            out = new ByteArrayOutputStream();
            gzipCopy(in, out);
            result = out.toByteArray();
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
