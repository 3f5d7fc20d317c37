/*
 * Performs one signed JSON API call on a background thread and delivers the outcome to the main
 * thread through ApiClient.mainHandler. Until the device is registered, each call registers it
 * first on its own thread. Each call signs the timestamp, a random nonce and the SHA-1 of the body
 * with HMAC-SHA256, using the stored "sk" or else the device key, and adds the bearer token when
 * one is saved. A parsed response goes to ApiResponseTask and any exception goes
 * to ImageTask mode 0. A 4030 code re-registers the device and repeats the call once on a new
 * thread.
 */
package app.mall.ui;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public final class ApiRequest implements Runnable {
    public final String requestBody;
    public final String path;
    public final String method;
    /**
     * True on the repeated call, so a second 4030 does not trigger another retry.
     */
    public final boolean retried;
    public final ResultCallback callback;

    public ApiRequest(String requestBody, String path, String method, boolean retried, ResultCallback callback) {
        this.requestBody = requestBody;
        this.path = path;
        this.method = method;
        this.retried = retried;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A null body is signed and sent as an empty string, so requests without a body still hash
        // an empty string.
        String body = this.requestBody != null ? this.requestBody : "";
        try {
            // Register the device first unless this request is the registration itself; the result
            // is ignored, so the request proceeds even if registration failed.
            if (!AppUtils.getPrefs().getBoolean("dev_ok", false) && !"device/register".equals(path)) {
                ApiClient.registerDevice();
            }
            long ts = System.currentTimeMillis() / 1000L;
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String sk = AppUtils.getPrefs().getString("sk", "");
            if (sk == null || sk.length() == 0) sk = AppUtils.getDeviceKey();
            // The signed text is the timestamp, nonce and body digest joined by newlines; changing
            // this format or the body bytes changes the signature.
            String sign = ApiClient.hmacSha256(sk, ts + "\n" + nonce + "\n" + ApiClient.sha1(body));

            URL url = new URL(ApiClient.apiBase() + "?r=" + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-App", "1");
            connection.setRequestProperty("X-Timestamp", String.valueOf(ts));
            connection.setRequestProperty("X-Nonce", nonce);
            connection.setRequestProperty("X-Sign", sign);
            connection.setRequestProperty("X-Device", AppUtils.getDeviceId());

            try {
                connection.setRequestProperty("X-Ua", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
            } catch (Exception e) {
            }

            String token = AppUtils.getPrefs().getString("token", "");
            if (token != null && token.length() > 0) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            // Only POST writes a body, but every method includes the body's hash in the signature.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.flush();
                out.close();
            }

            // For status 400 and above the error stream is read, since getInputStream throws for
            // those; the text is still parsed as JSON to get code and msg.
            String responseText = ApiClient.readStream(connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject json = new JSONObject(responseText);
            int resultCode = json.optInt("code", -1);
            // 4030: refresh the device registration and retry once
            if (resultCode == 4030 && !this.retried) {
                ApiClient.registerDevice();
                // The retry passes the original requestBody, not the defaulted one, with retried
                // set to true.
                new Thread(new ApiRequest(this.requestBody, path, method, true, this.callback)).start();
                return;
            }

            String message = json.optString("msg", "");
            String dataStr = json.optString("data", "");
            // A missing data field and a literal null both become null for the callback; objects
            // and arrays arrive as JSON text.
            String resultData = (!"".equals(dataStr) && !"null".equals(dataStr)) ? dataStr : null;
            ApiClient.mainHandler.post(new ApiResponseTask(this, resultCode, resultData, message));
        } catch (Exception e) {
            // Connection, HTTP or JSON parse failures all end here, and the callback then receives
            // code -1.
            ApiClient.mainHandler.post(new ImageTask(this, e, 0));
        }
    }
}
