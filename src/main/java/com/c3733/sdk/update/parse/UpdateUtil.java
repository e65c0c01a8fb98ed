/*
 * Parses a JSON server response of the form {code, msg, data}, where data is itself a JSON string
 * parsed into a second object. It also offers static helpers for reading streams and zip entries
 * and for building a device identifier. After construction, isSuccess checks code, hasData checks
 * the data string, and getString and getBoolean read keys from the inner object. readVersion goes
 * through readZipEntry and readStream to pull a version record out of an archive, and PayloadCodec
 * uses readText for uncompressed input.
 */
package com.c3733.sdk.update.parse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.c3733.sdk.entity.Version;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * json 解析类
 */
public class UpdateUtil {

    /**
     * Status from "code", 0 when absent; only 1 counts as success.
     */
    private int code;

    private String message;

    private String data;

    private JSONObject root;
    /**
     * Inner object parsed from the data string; it stays null when data is empty or unparsable.
     */
    private JSONObject payload;

    private String raw;

    /**
     * A parse error is logged and leaves the later fields at their defaults; raw is kept for
     * toString either way.
     */
    public UpdateUtil(String json) {
        raw = json;
        try {
            root = new JSONObject(raw);
            code = root.isNull("code") ? 0 : root.getInt("code");
            message = root.isNull("msg") ? "" : root.getString("msg");
            data = root.isNull("data") ? "" : root.getString("data");

            if (!TextUtils.isEmpty(data)) {
                payload = new JSONObject(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the archive entry named exactly "properties" as JSON. Returns null if the entry is
     * missing or empty, or if version_name, version_code or describe is absent or has the wrong
     * type.
     */
    public static Version readVersion(String path) {
        String text = readZipEntry(path, "properties");
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        Version result = new Version();
        try {
            JSONObject json = new JSONObject(text);
            result.versionName = json.getString("version_name");
            result.versionCode = json.getInt("version_code");
            result.describe = json.getString("describe");
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static String getOrCreateUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);

        if (TextUtils.isEmpty(uuid)) {

            final String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // hashCode is an int widened to long, so the upper 32 bits repeat the sign; a hash of
            // -1 gives 0xFFFFFFFFFFFFFFFF. An empty ID gets a random value instead, so that half
            // differs on each fresh generation.
            long androidIdValue = TextUtils.isEmpty(androidId) ? new Random().nextLong() : androidId.hashCode();

            String serialId = getSerialNumber();
            long serialIdValue = TextUtils.isEmpty(serialId) ? new Random().nextLong() : serialId.hashCode();

            UUID deviceUuid = new UUID(androidIdValue, serialIdValue);
            uuid = deviceUuid.toString();

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            sp.edit().putString("uuid", uuid).apply();
        }

        return uuid;
    }

    /**
     * Joins the lines with their terminators removed, using the platform default charset, and
     * closes the stream. On a read error, the text read so far is returned.
     */
    public static String readText(InputStream inputStream) {
        if (inputStream == null) return null;

        BufferedReader reader;
        StringBuilder sb = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Returns "" when the telephony service is missing or the call throws.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm == null ? "" : tm.getDeviceId();
        } catch (Exception exc) {
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Reads all bytes as UTF-8 and closes the stream. Errors are swallowed and give null, never
     * partial text.
     */
    public static String readStream(InputStream inputStream) {
        if (inputStream == null) return null;

        String body = null;
        ByteArrayOutputStream outStream = null;

        try {
            outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            body = outStream.toString("utf-8");
        } catch (Exception e) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return body;
    }

    public boolean hasData() {
        return !TextUtils.isEmpty(data);
    }

    public String getString(String key) {
        // Throws if payload is null, that is, when data was empty or unparsable.
        return payload.optString(key);
    }

    /**
     * Scans entries in order and stops at the first exact name match. Returns null when there is
     * no match or on an I/O error.
     */
    private static String readZipEntry(String filename, String entryName) {
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(filename);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry entry;

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();

                if (entry.getName().equals(entryName)) {
                    // readStream consumes the entry fully before the finally block closes the
                    // archive.
                    return readStream(zipFile.getInputStream(entry));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    private static String getSerialNumber() {
        String serialNumber;

        // From API 26 the serial comes from Build.getSerial, which can throw without the required
        // permission; that case yields "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serialNumber = Build.getSerial();
            } catch (Exception e) {
                serialNumber = "";
            }
        } else {
            serialNumber = Build.SERIAL;
        }

        return serialNumber;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    public boolean getBoolean(String key) {
        return payload.optBoolean(key);
    }

    @Override
    public String toString() {
        return raw == null ? "" : raw;
    }
}
