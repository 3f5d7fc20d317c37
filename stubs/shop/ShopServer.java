/*
 * A small working replacement of the shop API, written from the app's callers
 * (shared/notes/api.md); this file is its HTTP side. It serves base() + "?r=<route>&args" with
 * the {code, msg, data} envelope over HTTP 200, registers devices (4030 for a device it does not
 * know), checks X-Sign, serves the product covers, and a pay page that stands in for billing and
 * always answers unpaid. State and routes are in Shop; tests run it in-process:
 * ShopServer s = ShopServer.start(); ... s.base() ... s.stop().
 */
package shop;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ShopServer {
    public final HttpServer http;
    public final Shop shop;

    private ShopServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop = new Shop(origin());
        http.createContext("/", this::serve);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ShopServer start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        ShopServer s = new ShopServer();
        // several workers, so a slow picture does not hold up the API's replies
        s.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        s.http.start();
        return s;
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Stands in for "https://www.shop.example/api/index.php"; the app appends "?r=" + path. */
    public String base() {
        return origin() + "/api/index.php";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange x) {
        try {
            byte[] raw = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            if (path.matches("/img/p\\d+\\.png")) {
                type = "image/png";
                out = Pics.cover(Integer.parseInt(path.replaceAll("\\D", "")));
            } else if (path.equals("/pay")) {
                type = "text/html; charset=utf-8";
                out = ("<html><body><h3>收银台</h3><p>订单 " + q.getOrDefault("no", "").replaceAll("[^\\w-]", "")
                        + "：未支付</p><p>支付渠道未接入，订单保持待付款。</p></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/index.php")) {
                out = api(x, q, raw).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private JSONObject api(HttpExchange x, Map<String, String> q, byte[] raw) throws Exception {
        String r = q.getOrDefault("r", "");
        String body = new String(raw, StandardCharsets.UTF_8);
        Headers h = x.getRequestHeaders();
        String dev = h.getFirst("X-Device");
        String auth = h.getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        synchronized (shop) {
            if (r.equals("device/register")) {
                JSONObject b = new JSONObject(body);
                shop.devices.put(b.getString("device_id"), b.getString("dkey"));
                return Shop.env(0, "设备已登记", null);
            }
            String dkey = dev == null ? null : shop.devices.get(dev);
            if (dkey == null) return Shop.env(4030, "设备未登记", null);
            // The app signs with the session's sk, else the device key; after a logout or a kick
            // it may still sign with an sk this device was given earlier.
            String text = h.getFirst("X-Timestamp") + "\n" + h.getFirst("X-Nonce") + "\n" + hex(MessageDigest.getInstance("SHA-1").digest(raw));
            String sign = String.valueOf(h.getFirst("X-Sign"));
            boolean ok = sign.equals(hmac(dkey, text));
            for (Shop.Session s : shop.sessions.values()) {
                if (!ok && (s.device.equals(dev) || s.token.equals(token))) ok = sign.equals(hmac(s.sk, text));
            }
            if (!ok && !r.equals("logout")) return Shop.env(4031, "签名校验失败", null);
            return shop.handle(r, q, body, x.getRequestMethod(), token, dev, h.getFirst("X-Ua"));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
