/*
 * A small working replacement of the shop API, written from the app's callers
 * (shared/notes/api.md); this file holds its state, in memory, and its routes. It stands in for
 * mail (each code it would send is printed and kept in codes) and for billing (pay links lead to
 * a page that answers unpaid; nothing here marks an order or a plan paid; vip/redeem refuses every
 * code). State is in public fields so tests can read and change it (synchronized on this object).
 */
package shop;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Shop {
    public static final class User {
        public int id;
        public String email, username, nickname, password; // password: "salt:hash" (PBKDF2), or null
        public double totalSpent; // spending before this run; paid orders are added to it
        public int points, streak;
        public LocalDate lastSign;
        public long createdAt, vipExpireAt; // epoch seconds; paid vip orders extend vipExpireAt
        public boolean banned, deleted;
        public String banReason = "违反平台规则";
        public long banUntil; // epoch seconds, 0 = no end
        public String chatMode = "bot";
        public final JSONObject prefs = o("notify_chat", 1, "notify_order", 1, "notify_stock", 1, "notify_promo", 0);
        public final List<JSONObject> pointsLog = new ArrayList<>(); // newest first
    }

    public static final class Session {
        public int id, userId;
        public String token, sk, device, label;
        public long createdAt;
        public boolean revoked;
    }

    public static final class Code {
        public String code;
        public long expires;
        public int userId;
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final String origin;
    public final Map<String, String> devices = new HashMap<>(); // device id -> dkey
    public final List<User> users = new ArrayList<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>(); // token -> session
    public final Map<String, Code> codes = new HashMap<>(); // email (lower case) + "|" + scene -> code
    public final Map<String, Integer> sliders = new HashMap<>(); // slider_id -> gap x (320 units)
    public final List<JSONObject> categories = new ArrayList<>(), products = new ArrayList<>(), levels = new ArrayList<>(),
            plans = new ArrayList<>(), coupons = new ArrayList<>(), userCoupons = new ArrayList<>(), addresses = new ArrayList<>(),
            reviews = new ArrayList<>(), orders = new ArrayList<>(), vipOrders = new ArrayList<>(), appeals = new ArrayList<>(),
            chat = new ArrayList<>();
    public final Map<Integer, Set<Integer>> favorites = new HashMap<>(); // user id -> product ids
    public final JSONObject config = o("version", 21, "version_name", "5.1.1", "force_update", 0, "update_note", "", "apk_url", "",
            "splash_enable", 0, "splash_img", "", "splash_url", "", "splash_seconds", 3, "splash_vip_skip", 1);
    final Random rnd = new SecureRandom();
    int seq = 100;

    Shop(String origin) {
        this.origin = origin;
        String[] cats = {"数码配件", "家居生活", "美妆个护", "食品饮料", "会员卡密", "户外运动"};
        for (int i = 0; i < cats.length; i++) categories.add(o("id", i + 1, "name", cats[i]));
        Object[][] ps = {
            {1, "无线蓝牙耳机 Pro", "主动降噪 · 30 小时续航", 199.0, 299.0, 50, 320},
            {1, "65W 氮化镓快充头", "三口快充 · 折叠插脚", 89.0, 129.0, 100, 860},
            {1, "磁吸充电宝 10000mAh", "无线磁吸 · 轻薄机身", 129.0, 0.0, 3, 45},
            {2, "北欧陶瓷马克杯", "350ml · 可进微波炉", 39.9, 59.0, 80, 150},
            {2, "记忆棉护颈枕", "慢回弹 · 可拆洗", 99.0, 159.0, 20, 76},
            {3, "氨基酸洁面乳", "温和清洁 · 120g", 59.0, 79.0, 60, 500},
            {3, "保湿补水面膜 10 片", "玻尿酸精华", 49.9, 0.0, 200, 230},
            {4, "挂耳咖啡 20 包", "中深烘焙 · 现磨风味", 45.0, 68.0, 120, 980},
            {4, "每日坚果 30 袋", "6 种坚果果干", 79.0, 99.0, 90, 410},
            {5, "视频会员月卡", "卡密自动发货", 15.0, 25.0, 999, 2300}};
        for (int i = 0; i < ps.length; i++) {
            Object[] p = ps[i];
            products.add(o("id", i + 1, "cat_id", p[0], "title", p[1], "subtitle", p[2], "price", p[3], "old_price", p[4],
                    "stock", p[5], "sales", p[6], "cover", origin + "/img/p" + (i + 1) + ".png", "rating", 5.0, "review_count", 0,
                    "detail", p[1] + "\n" + p[2] + "\n正品保障，下单后 48 小时内发货。"));
        }
        String[][] lv = {{"普通会员", "1", "0", "下单返积分\n生日礼包"}, {"银卡会员", "0.98", "500", "全场 9.8 折\n下单返积分"},
            {"金卡会员", "0.95", "2000", "全场 95 折\n专属客服"}, {"黑卡会员", "0.9", "5000", "全场 9 折\n专属客服\n优先发货"}};
        for (int i = 0; i < lv.length; i++) {
            levels.add(o("id", i + 1, "name", lv[i][0], "discount", Double.valueOf(lv[i][1]), "threshold", Double.valueOf(lv[i][2]), "benefits", lv[i][3]));
        }
        plans.add(o("id", 1, "name", "月卡", "price", 15.0, "original_price", 25.0, "days", 30, "tag", ""));
        plans.add(o("id", 2, "name", "季卡", "price", 40.0, "original_price", 75.0, "days", 90, "tag", "热销"));
        plans.add(o("id", 3, "name", "年卡", "price", 128.0, "original_price", 300.0, "days", 365, "tag", "最划算"));
        String end = LocalDate.now().plusDays(180).toString();
        coupons.add(o("id", 1, "name", "新人无门槛券", "type", "amount", "value", 5.0, "min_total", 0.0, "end_at", end, "stock", 1000));
        coupons.add(o("id", 2, "name", "满100减20", "type", "amount", "value", 20.0, "min_total", 100.0, "end_at", end, "stock", 500));
        coupons.add(o("id", 3, "name", "全场9折券", "type", "percent", "value", 0.9, "min_total", 50.0, "end_at", end, "stock", 300));
        coupons.add(o("id", 4, "name", "限量满200减50", "type", "amount", "value", 50.0, "min_total", 200.0, "end_at", end, "stock", 1));
        User u = new User();
        u.id = 1;
        u.email = "test@example.com";
        u.username = "tester";
        u.nickname = "测试用户";
        u.password = hash("test1234");
        u.points = 200;
        u.createdAt = now();
        users.add(u);
        addresses.add(o("id", next(), "user_id", 1, "name", "张三", "phone", "13800000000", "region", "上海市 浦东新区", "detail", "世纪大道 100 号", "is_default", 1));
    }

    // ---- for tests ----

    /** The code last "mailed" to email for scene (login, register, reset, rebind), or null. */
    public synchronized String lastCode(String email, String scene) {
        Code c = codes.get(email.toLowerCase() + "|" + scene);
        return c == null ? null : c.code;
    }

    /** Appends a chat message of user userId (fromAdmin 1 = from the shop) and returns it. */
    public synchronized JSONObject say(int userId, String content, int fromAdmin) {
        JSONObject m = o("id", next(), "user_id", userId, "content", content, "from_admin", fromAdmin, "created_at", now());
        chat.add(m);
        return m;
    }

    public synchronized User user(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // ---- routes ----

    JSONObject handle(String r, Map<String, String> q, String body, String method, String token, String dev, String ua) {
        try {
            Session s = sessions.get(token);
            if (s != null && s.revoked) s = null;
            User u = s == null ? null : byId(s.userId);
            if (!List.of("config", "slider", "send_code", "login", "login_code", "register", "reset_password", "logout", "categories",
                    "products", "product", "levels", "plans", "coupon/list", "review/list").contains(r)) {
                if (u == null) return env(401, token.isEmpty() ? "请先登录" : "登录已失效，请重新登录", null);
                if (u.banned && (u.banUntil == 0 || u.banUntil > now()) && !r.startsWith("appeal/")) {
                    return env(403, "账号已被封禁", o("banned", 1, "reason", u.banReason, "until", u.banUntil));
                }
            }
            JSONObject b = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            return route(r, q, b, method, s, u, dev, ua);
        } catch (Fail f) {
            return env(f.code, f.getMessage(), null);
        } catch (Exception e) {
            return env(400, "请求有误：" + e.getMessage(), null);
        }
    }

    private JSONObject route(String r, Map<String, String> q, JSONObject b, String method, Session s, User u, String dev, String ua) throws Exception {
        switch (r) {
            case "config":
                return env(0, "ok", config);
            case "slider": {
                String id = ShopServer.hex(bytes(12));
                int x = 60 + rnd.nextInt(200), y = 8 + rnd.nextInt(92);
                sliders.put(id, x);
                String[] img = Pics.slider(x, y);
                return env(0, "ok", o("slider_id", id, "y", y, "bg", img[0], "piece", img[1]));
            }
            case "send_code": {
                checkSlider(b);
                String email = b.optString("email").trim(), scene = b.optString("scene");
                User known = user(email);
                if (known != null && known.deleted) throw no("该邮箱已注销");
                if (scene.equals("register") && known != null) throw no("该邮箱已注册");
                if (scene.equals("reset") && known == null) throw no("该邮箱还没有注册");
                mail(email, scene, 0);
                return env(0, "验证码已发送，10 分钟内有效", null);
            }
            case "login": {
                checkSlider(b);
                String acc = b.optString("account").trim();
                for (User x : users) {
                    if (!x.deleted && (x.email.equalsIgnoreCase(acc) || acc.equals(x.username)) && check(b.optString("password"), x.password)) {
                        return env(0, "登录成功", login(x, dev, ua));
                    }
                }
                throw no("账号或密码错误");
            }
            case "login_code": {
                String email = b.optString("email").trim();
                User x = user(email);
                if (x != null && x.deleted) throw no("该邮箱已注销");
                useCode(email, "login", b.optString("code"), 0);
                if (x == null) x = newUser(email, email.replaceAll("@.*", ""), null);
                return env(0, "登录成功", login(x, dev, ua));
            }
            case "register": {
                String email = b.optString("email").trim(), name = b.optString("username").trim();
                if (user(email) != null) throw no("该邮箱已注册");
                if (name.length() < 2 || b.optString("password").length() < 6) throw no("昵称至少 2 个字，密码至少 6 位");
                useCode(email, "register", b.optString("code"), 0);
                return env(0, "注册成功", login(newUser(email, name, b.optString("password")), dev, ua));
            }
            case "reset_password": {
                String email = b.optString("email").trim();
                User x = user(email);
                if (x == null || x.deleted) throw no("该邮箱还没有注册");
                if (b.optString("password").length() < 6) throw no("密码至少 6 位");
                useCode(email, "reset", b.optString("code").trim(), 0);
                x.password = hash(b.optString("password"));
                revoke(x, null);
                return env(0, "密码已重置，请重新登录", null);
            }
            case "logout":
                if (s != null) s.revoked = true;
                return env(0, "已退出", null);
            case "me":
                return env(0, "ok", userJson(u));
            case "levels":
                return env(0, "ok", new JSONArray(levels));
            case "categories":
                return env(0, "ok", new JSONArray(categories));
            case "products": {
                int cat = num(q.get("cat_id")), page = Math.max(1, num(q.get("page"))), size = Math.max(1, num(q.get("size")));
                String kw = q.getOrDefault("keyword", "").trim().toLowerCase();
                List<JSONObject> hit = new ArrayList<>();
                for (JSONObject p : products) {
                    String text = (p.getString("title") + " " + p.getString("subtitle") + " " + categories.get(p.getInt("cat_id") - 1).getString("name")).toLowerCase();
                    if ((cat <= 0 || p.getInt("cat_id") == cat) && text.contains(kw)) hit.add(p);
                }
                List<JSONObject> list = hit.subList(Math.min(hit.size(), (page - 1) * size), Math.min(hit.size(), page * size));
                return env(0, "ok", o("list", new JSONArray(list), "total", hit.size(), "page", page, "size", size));
            }
            case "product": {
                JSONObject p = new JSONObject(product(num(q.get("id"))).toString());
                return env(0, "ok", p.put("favorite", u != null && favs(u).contains(p.getInt("id")) ? 1 : 0));
            }
            case "review/list": {
                JSONObject p = product(num(q.get("product_id")));
                JSONArray list = new JSONArray();
                for (int i = reviews.size() - 1; i >= 0; i--) if (reviews.get(i).getInt("product_id") == p.getInt("id")) list.put(reviews.get(i));
                return env(0, "ok", o("rating", p.getDouble("rating"), "total", p.getInt("review_count"), "list", list));
            }
            case "review/create": {
                JSONObject p = product(b.optInt("product_id"));
                String content = b.optString("content").trim();
                if (content.isEmpty()) throw no("评价内容不能为空");
                int stars = Math.max(1, Math.min(5, b.optInt("rating", 5)));
                reviews.add(o("product_id", p.getInt("id"), "user_id", u.id, "nickname", u.nickname, "rating", stars, "content", content, "created_at", now()));
                int n = p.getInt("review_count");
                double avg = n == 0 ? stars : (p.getDouble("rating") * n + stars) / (n + 1);
                p.put("review_count", n + 1).put("rating", Math.round(avg * 10) / 10.0);
                return env(0, "评价成功", null);
            }
            case "favorite/toggle": {
                int id = product(b.optInt("product_id")).getInt("id");
                boolean on = favs(u).remove(id) ? false : favs(u).add(id);
                return env(0, on ? "已收藏" : "已取消收藏", o("favorite", on ? 1 : 0));
            }
            case "favorite/list": {
                JSONArray list = new JSONArray();
                for (int id : favs(u)) list.put(product(id));
                return env(0, "ok", list);
            }
            case "coupon/list": {
                JSONArray list = new JSONArray();
                for (JSONObject c : coupons) {
                    int mine = 0;
                    for (JSONObject uc : userCoupons) if (u != null && uc.getInt("user_id") == u.id && uc.getInt("coupon_id") == c.getInt("id")) mine++;
                    list.put(new JSONObject(c.toString()).put("mine", mine).put("sold_out", c.getInt("stock") <= 0 ? 1 : 0).put("expired", expired(c) ? 1 : 0));
                }
                return env(0, "ok", list);
            }
            case "coupon/mine": {
                JSONArray list = new JSONArray();
                for (int i = userCoupons.size() - 1; i >= 0; i--) {
                    JSONObject uc = userCoupons.get(i), c = find(coupons, uc.getInt("coupon_id"));
                    int status = uc.getInt("status") == 0 && expired(c) ? 2 : uc.getInt("status");
                    if (uc.getInt("user_id") == u.id) list.put(new JSONObject(c.toString()).put("id", uc.getInt("id")).put("coupon_id", c.getInt("id")).put("status", status));
                }
                return env(0, "ok", list);
            }
            case "coupon/claim": {
                JSONObject c = find(coupons, b.optInt("coupon_id"));
                if (c == null) throw no("优惠券不存在");
                for (JSONObject uc : userCoupons) if (uc.getInt("user_id") == u.id && uc.getInt("coupon_id") == c.getInt("id")) throw no("已经领过了");
                if (c.getInt("stock") <= 0) throw no("已抢完");
                if (expired(c)) throw no("优惠券已过期");
                c.put("stock", c.getInt("stock") - 1);
                userCoupons.add(o("id", next(), "user_id", u.id, "coupon_id", c.getInt("id"), "status", 0));
                return env(0, "领取成功", null);
            }
            case "address/list": {
                JSONArray list = new JSONArray();
                for (JSONObject a : addresses) if (a.getInt("user_id") == u.id) list.put(a);
                return env(0, "ok", list);
            }
            case "address/save": {
                String[] keys = {"name", "phone", "region", "detail"};
                for (String k : keys) if (!k.equals("region") && b.optString(k).trim().isEmpty()) throw no("请填写完整的收货信息");
                JSONObject a = b.has("id") ? own(addresses, b.optInt("id"), u, "地址不存在") : null;
                if (a == null) addresses.add(a = o("id", next(), "user_id", u.id, "is_default", 0));
                for (String k : keys) a.put(k, b.optString(k).trim());
                boolean first = true;
                for (JSONObject x : addresses) if (x != a && x.getInt("user_id") == u.id) first = false;
                if (first || b.optInt("is_default") == 1) {
                    for (JSONObject x : addresses) if (x.getInt("user_id") == u.id) x.put("is_default", x == a ? 1 : 0);
                }
                return env(0, "已保存", null);
            }
            case "address/delete": {
                JSONObject a = own(addresses, b.optInt("id"), u, "地址不存在");
                addresses.remove(a);
                for (JSONObject x : addresses) {
                    if (a.getInt("is_default") == 1 && x.getInt("user_id") == u.id) {
                        x.put("is_default", 1);
                        break;
                    }
                }
                return env(0, "已删除", null);
            }
            case "order/create":
                return createOrder(b, u);
            case "orders": {
                JSONArray list = new JSONArray();
                for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).getInt("user_id") == u.id) list.put(orders.get(i));
                return env(0, "ok", list);
            }
            case "order/pay": {
                JSONObject ord = own(orders, b.optInt("order_id"), u, "订单不存在");
                if (ord.getInt("pay_status") != 0 || ord.getInt("status") != 0) throw no("该订单不能支付");
                return env(0, "请在收银台完成支付", o("pay_url", payUrl(ord.getString("order_no"))));
            }
            case "order/cancel": {
                JSONObject ord = own(orders, b.optInt("order_id"), u, "订单不存在");
                if (ord.getInt("pay_status") != 0 || ord.getInt("status") != 0) throw no("该订单不能取消");
                ord.put("status", 3);
                JSONArray items = ord.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject p = find(products, items.getJSONObject(i).getInt("product_id"));
                    p.put("stock", p.getInt("stock") + items.getJSONObject(i).getInt("qty"));
                }
                JSONObject uc = find(userCoupons, ord.getInt("coupon_id"));
                if (uc != null) uc.put("status", 0);
                if (ord.getInt("points_used") > 0) points(u, ord.getInt("points_used"), "取消订单退回");
                return env(0, "订单已取消", null);
            }
            case "points/me": {
                LocalDate today = LocalDate.now();
                boolean on = today.equals(u.lastSign) || today.minusDays(1).equals(u.lastSign);
                return env(0, "ok", o("points", u.points, "sign_streak", on ? u.streak : 0, "signed_today", today.equals(u.lastSign) ? 1 : 0,
                        "sign_points", reward(on ? u.streak + 1 : 1), "log", new JSONArray(u.pointsLog)));
            }
            case "points/sign": {
                LocalDate today = LocalDate.now();
                if (today.equals(u.lastSign)) throw no("今天已经签到过了");
                u.streak = today.minusDays(1).equals(u.lastSign) ? u.streak + 1 : 1;
                u.lastSign = today;
                int add = reward(u.streak);
                points(u, add, "每日签到");
                return env(0, "签到成功 +" + add, null);
            }
            case "plans":
                return env(0, "ok", new JSONArray(plans));
            case "vip/buy": {
                JSONObject plan = find(plans, b.optInt("plan_id"));
                if (plan == null) throw no("套餐不存在");
                int id = next();
                String no = "VIP" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + id;
                vipOrders.add(o("id", id, "order_no", no, "user_id", u.id, "plan_id", plan.getInt("id"), "days", plan.getInt("days"),
                        "price", plan.getDouble("price"), "pay_status", 0, "created_at", now()));
                return env(0, "请在收银台完成支付", o("order_no", no, "pay_url", payUrl(no)));
            }
            case "vip/redeem":
                throw no("兑换码无效");
            case "user/prefs":
                if (method.equals("POST")) {
                    for (String k : new String[] {"notify_chat", "notify_order", "notify_stock", "notify_promo"}) u.prefs.put(k, b.optInt(k) == 1 ? 1 : 0);
                    return env(0, "已保存", null);
                }
                return env(0, "ok", u.prefs);
            case "user/password": {
                if (u.password != null && !check(b.optString("old_password"), u.password)) throw no("原密码不正确");
                if (b.optString("new_password").length() < 6) throw no("新密码至少 6 位");
                u.password = hash(b.optString("new_password"));
                revoke(u, s);
                return env(0, "密码已修改，其他设备已下线", null);
            }
            case "user/rebind_code": {
                String email = b.optString("email").trim();
                if (user(email) != null) throw no("该邮箱已被使用");
                mail(email, "rebind", u.id);
                return env(0, "验证码已发送，10 分钟内有效", null);
            }
            case "user/rebind": {
                String email = b.optString("email").trim();
                if (user(email) != null) throw no("该邮箱已被使用");
                useCode(email, "rebind", b.optString("code").trim(), u.id);
                u.email = email;
                return env(0, "邮箱已更换", null);
            }
            case "user/devices": {
                JSONArray list = new JSONArray();
                for (Session x : sessions.values()) {
                    if (x.userId == u.id && !x.revoked) list.put(o("id", x.id, "device", x.label, "created_at", x.createdAt, "current", x == s ? 1 : 0));
                }
                return env(0, "ok", list);
            }
            case "user/kick":
                for (Session x : sessions.values()) {
                    if (x.userId == u.id && !x.revoked && x.id == b.optInt("id")) {
                        x.revoked = true;
                        return env(0, "已下线该设备", null);
                    }
                }
                throw no("该设备已下线");
            case "user/delete":
                u.deleted = true;
                u.nickname = u.username = "已注销用户";
                u.password = null;
                revoke(u, null);
                return env(0, "账号已注销", null);
            case "appeal/mine": {
                JSONArray list = new JSONArray();
                for (int i = appeals.size() - 1; i >= 0; i--) if (appeals.get(i).getInt("user_id") == u.id) list.put(appeals.get(i));
                return env(0, "ok", list);
            }
            case "appeal/submit": {
                String content = b.optString("content").trim();
                if (content.length() < 5) throw no("请把申诉理由写清楚（至少 5 个字）");
                appeals.add(o("id", next(), "user_id", u.id, "content", content, "contact", b.optString("contact").trim(), "status", 0, "reply", "", "created_at", now()));
                return env(0, "申诉已提交，请等待处理", null);
            }
            case "chat/list": {
                JSONArray list = new JSONArray();
                for (JSONObject m : chat) if (m.getInt("user_id") == u.id && m.getInt("id") > num(q.get("last_id"))) list.put(m);
                return env(0, "ok", o("list", list, "mode", u.chatMode));
            }
            case "chat/send": {
                String content = b.optString("content").trim();
                if (content.isEmpty()) throw no("消息不能为空");
                JSONObject m = say(u.id, content, 0);
                if (u.chatMode.equals("bot")) say(u.id, botReply(content), 1);
                return env(0, "ok", o("id", m.getInt("id"), "mode", u.chatMode));
            }
            case "chat/transfer":
                u.chatMode = "human";
                say(u.id, "已为你转接人工客服，请稍候…", 1);
                return env(0, "已转人工", null);
            default:
                return env(404, "接口不存在", null);
        }
    }

    private JSONObject createOrder(JSONObject b, User u) throws Exception {
        JSONArray items = b.optJSONArray("items"), lines = new JSONArray();
        if (items == null || items.length() == 0) throw no("请选择商品");
        double goods = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = product(items.getJSONObject(i).optInt("product_id"));
            int qty = Math.max(1, items.getJSONObject(i).optInt("qty", 1));
            if (p.getInt("stock") < qty) throw no("库存不足：" + p.getString("title"));
            lines.put(o("product_id", p.getInt("id"), "title", p.getString("title"), "cover", p.getString("cover"), "price", p.getDouble("price"), "qty", qty));
            goods += p.getDouble("price") * qty;
        }
        goods = r2(goods);
        double member = r2(goods * (1 - level(spent(u)).getDouble("discount"))), coupon = 0;
        JSONObject uc = null;
        if (b.optInt("coupon_id") > 0) {
            uc = find(userCoupons, b.optInt("coupon_id"));
            JSONObject c = uc == null ? null : find(coupons, uc.getInt("coupon_id"));
            if (c == null || uc.getInt("user_id") != u.id || uc.getInt("status") != 0 || expired(c) || goods < c.getDouble("min_total")) throw no("优惠券不可用");
            coupon = r2(c.getString("type").equals("percent") ? goods * (1 - c.getDouble("value")) : Math.min(goods, c.getDouble("value")));
        }
        // 100 points = 1 yuan, at most 30% of the goods and never more than what is left to pay
        int offered = Math.max(0, Math.min(b.optInt("use_points"), u.points));
        double pts = Math.floor(Math.max(0, Math.min(Math.min(goods * 0.3, offered / 100.0), goods - member - coupon)) * 100) / 100;
        int used = (int) Math.round(pts * 100);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject p = find(products, lines.getJSONObject(i).getInt("product_id"));
            p.put("stock", p.getInt("stock") - lines.getJSONObject(i).getInt("qty"));
        }
        if (uc != null) uc.put("status", 1);
        if (used > 0) points(u, -used, "下单抵扣");
        int id = next();
        String no = "SO" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + id;
        double total = r2(goods - member - coupon - pts);
        orders.add(o("id", id, "order_no", no, "user_id", u.id, "items", lines, "goods", goods, "member_amount", member,
                "coupon_id", uc == null ? 0 : uc.getInt("id"), "coupon_amount", coupon, "points_used", used, "points_amount", pts, "total", total,
                "receiver_name", b.optString("receiver_name"), "receiver_phone", b.optString("receiver_phone"), "receiver_addr", b.optString("receiver_addr"),
                "remark", b.optString("remark"), "pay_status", 0, "status", 0, "express_company", "", "express_no", "", "created_at", now()));
        return env(0, "下单成功", o("order_id", id, "order_no", no, "total", total, "pay_url", payUrl(no)));
    }

    // ---- helpers ----

    static JSONObject env(int code, String msg, Object data) {
        return o("code", code, "msg", msg, "data", data);
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static Fail no(String msg) {
        return new Fail(400, msg);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static int reward(int streak) {
        return streak % 7 == 0 ? 10 : 5;
    }

    int next() {
        return ++seq;
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    String payUrl(String no) {
        return origin + "/pay?no=" + no;
    }

    User byId(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    Set<Integer> favs(User u) {
        return favorites.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
    }

    static JSONObject find(List<JSONObject> list, int id) throws Exception {
        for (JSONObject j : list) if (j.getInt("id") == id) return j;
        return null;
    }

    static JSONObject own(List<JSONObject> list, int id, User u, String missing) throws Exception {
        JSONObject j = find(list, id);
        if (j == null || j.getInt("user_id") != u.id) throw no(missing);
        return j;
    }

    JSONObject product(int id) throws Exception {
        JSONObject p = find(products, id);
        if (p == null) throw new Fail(404, "商品不存在");
        return p;
    }

    static boolean expired(JSONObject c) throws Exception {
        return c.getString("end_at").compareTo(LocalDate.now().toString()) < 0;
    }

    void checkSlider(JSONObject b) {
        Integer x = sliders.remove(b.optString("slider_id"));
        if (x == null || Math.abs(b.optInt("slider_x", -100) - x) > 8) throw no("安全验证未通过，请重试");
    }

    void mail(String email, String scene, int userId) {
        Code c = new Code();
        c.code = String.format("%06d", rnd.nextInt(1000000));
        c.expires = now() + 600;
        c.userId = userId;
        codes.put(email.toLowerCase() + "|" + scene, c);
        System.out.println("[shop] mail to " + email + " (" + scene + "): code " + c.code);
    }

    void useCode(String email, String scene, String code, int userId) {
        Code c = codes.get(email.toLowerCase() + "|" + scene);
        if (c == null || !c.code.equals(code) || c.expires < now() || c.userId != userId) throw no("验证码错误或已过期");
        codes.remove(email.toLowerCase() + "|" + scene);
    }

    String hash(String pw) {
        byte[] salt = bytes(16);
        return ShopServer.hex(salt) + ":" + pbkdf2(pw, salt);
    }

    static boolean check(String pw, String stored) {
        return stored != null && stored.endsWith(":" + pbkdf2(pw, java.util.HexFormat.of().parseHex(stored.substring(0, 32))));
    }

    static String pbkdf2(String pw, byte[] salt) {
        try {
            return ShopServer.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 10000, 256)).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User newUser(String email, String name, String password) {
        User u = new User();
        u.id = next();
        u.email = email;
        u.username = u.nickname = name;
        u.password = password == null ? null : hash(password);
        u.createdAt = now();
        users.add(u);
        return u;
    }

    public JSONObject login(User u, String dev, String ua) throws Exception {
        Session s = new Session();
        s.id = next();
        s.userId = u.id;
        s.token = ShopServer.hex(bytes(24));
        s.sk = ShopServer.hex(bytes(32));
        s.device = dev;
        s.label = ua == null || ua.isEmpty() ? "未知设备" : ua;
        s.createdAt = now();
        sessions.put(s.token, s);
        return o("token", s.token, "sk", s.sk, "user", userJson(u));
    }

    /** Ends every session of u except keep. */
    void revoke(User u, Session keep) {
        for (Session x : sessions.values()) if (x.userId == u.id && x != keep) x.revoked = true;
    }

    void points(User u, int delta, String reason) {
        u.points += delta;
        u.pointsLog.add(0, o("reason", reason, "delta", delta, "created_at", now()));
    }

    /** totalSpent plus the totals of u's paid, not cancelled orders. */
    double spent(User u) throws Exception {
        double t = u.totalSpent;
        for (JSONObject ord : orders) if (ord.getInt("user_id") == u.id && ord.getInt("pay_status") == 1 && ord.getInt("status") != 3) t += ord.getDouble("total");
        return r2(t);
    }

    JSONObject level(double spent) throws Exception {
        JSONObject l = levels.get(0);
        for (JSONObject x : levels) if (x.getDouble("threshold") <= spent) l = x;
        return l;
    }

    /** vipExpireAt, extended by the days of each paid vip order (from paid_at, else created_at). */
    long vipUntil(User u) throws Exception {
        long t = u.vipExpireAt;
        for (JSONObject v : vipOrders) {
            if (v.getInt("user_id") == u.id && v.getInt("pay_status") == 1) t = Math.max(t, v.optLong("paid_at", v.getLong("created_at"))) + v.getInt("days") * 86400L;
        }
        return t;
    }

    JSONObject userJson(User u) throws Exception {
        double spent = spent(u);
        JSONObject l = level(spent);
        long vip = vipUntil(u);
        return o("id", u.id, "email", u.email, "username", u.username, "nickname", u.nickname,
                "level", o("id", l.getInt("id"), "name", l.getString("name"), "discount", l.getDouble("discount")), "level_id", l.getInt("id"),
                "total_spent", spent, "points", u.points, "vip_active", vip > now() ? 1 : 0, "vip_expire_at", vip, "created_at", u.createdAt);
    }

    static String botReply(String text) {
        if (text.matches(".*(发货|物流|快递).*")) return "付款后 48 小时内发货，发货后可在「我的订单」查看物流单号。";
        if (text.matches(".*(退|换).*")) return "未发货的订单可在「我的订单」直接取消；已发货的请点「转人工」。";
        if (text.contains("券")) return "领券中心每天都有新券，下单时在结算页选择使用即可。";
        return "您好，我是智能客服小禾，已收到您的问题；需要人工服务请点「转人工」。";
    }
}
