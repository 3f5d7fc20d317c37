/*
 * Sends the app's HTTP requests to the shop API and provides hex hashing and response-reading
 * helpers. Each request runs as an ApiRequest on a new thread, which first registers the device
 * through registerDevice until that saves the dev_ok preference; the device/register path is
 * exempt from this check.
 * mainHandler is bound to the main looper, so Runnables posted to it run on the UI thread.
 */
package app.mall.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public abstract class ApiClient {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The shop API's base, from the system property "mall.api"; tries and tests point it at this machine. */
    public static String apiBase() {
        return System.getProperty("mall.api", "https://www.shop.example/api/index.php");
    }

    /**
     * Returns lowercase hex with two digits per byte, giving 64 characters. For example, byte 0x0a
     * becomes "0a", and a negative byte prints unsigned, so -1 becomes "ff". A null key is
     * replaced by an empty string before use.
     */
    public static String hmacSha256(String key, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        if (key == null) {
            key = "";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] bytes = mac.doFinal(data.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Reads 4 KB chunks until end of stream, closes the stream, then decodes all the bytes as
     * UTF-8 in one step. This means a multi-byte character split across chunks still decodes
     * correctly. A null stream, such as a missing error body, gives an empty string.
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = is.read(buffer);
            if (read <= 0) {
                break;
            }
            bos.write(buffer, 0, read);
        }
        is.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Uses the same hex encoding as hmacSha256, applied to an unkeyed SHA-1 digest, giving 40
     * characters.
     */
    public static String sha1(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Blocks the calling thread for up to 15 s to connect and 20 s to read, so only ApiRequest's
     * worker threads call it. They call it one at a time, so the first call alone creates the
     * device id and key. It returns true only when the reply JSON has code 0. Any exception
     * returns false.
     */
    public static synchronized boolean registerDevice() {
        try {
            String deviceId = AppUtils.getDeviceId();
            String dkey = AppUtils.getDeviceKey();
            String body = "{\"device_id\":\"" + deviceId + "\",\"dkey\":\"" + dkey + "\"}";
            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase() + "?r=device/register").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-App", "1");
            conn.setRequestProperty("X-Device", AppUtils.getDeviceId());
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            // Status 400 and above delivers its body on the error stream, because getInputStream
            // throws for those codes.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String resp = readStream(is);
            // A missing code reads as -1, and a non-JSON body throws into the catch, so both count
            // as failure.
            if (new JSONObject(resp).optInt("code", -1) == 0) {
                AppUtils.getPrefs().edit().putBoolean("dev_ok", true).apply();
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void get(final String path, final ResultCallback callback) {
        new Thread(new ApiRequest(null, path, "GET", false, callback)).start();
    }

    public static void post(final String path, JSONObject payload, final ResultCallback callback) {
        // A null payload is sent as an empty body.
        String body = payload == null ? "" : payload.toString();
        new Thread(new ApiRequest(body, path, "POST", false, callback)).start();
    }
}
