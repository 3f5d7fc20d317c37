/*
 * Drives the cart, checkout, order list and address book through their screens as a user would,
 * then checks the screen text, the intents started and the records left in server.shop. Small
 * helpers wrap the repeated gestures: waiting out a chained reload, confirming a dialog, filling
 * the address form, adding to the cart and ordering through checkout. orderOf finds what checkout
 * created. Tests change server.shop inside a synchronized block before acting on it, then read the
 * screen back through shown, whose text the assertions match as newline-separated runs of rows.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.mall.ui.AppUtils;

/** The cart, checkout, orders and the address book, run as a user runs them against stubs/. */
public class CartOrdersAddressTest extends Harness {
    /**
     * All text under the activity's decor view, so one contains check can cover a whole run of
     * rows in display order.
     */
    static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Pops the next queued start from the application, so each call sees a different intent; two
     * calls in a row read two starts in the order they were made.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A tap whose reply chains a reload: lets the chained request start, then waits for it too. */
    static void tapChained(Activity a, String t) throws Exception {
        // The first settle inside tap only covers the first request; the sleep gives the reply
        // time to fire the reload, and the second settle waits for that reload too.
        tap(a, t);
        Thread.sleep(100);
        settle();
    }

    /**
     * Accepts the newest dialog, then settles twice around a short sleep, because saving or
     * deleting answers with a request that itself triggers a list reload.
     */
    static void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Thread.sleep(100);
        settle();
    }

    /** Fills the address form dialog (name, phone, region, detail; null keeps a field) and saves. */
    static void fillAddress(String... v) throws Exception {
        // The form's children are read by position, so the varargs order must match the dialog's
        // field order; fewer values than fields leave the rest alone.
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < v.length; i++) if (v[i] != null) ((EditText) form.getChildAt(i)).setText(v[i]);
        confirm();
    }

    /**
     * Goes through the product detail screen rather than writing the cart directly, so each call
     * adds one unit; calling twice for id 2 gives quantity 2.
     */
    static void addToCart(int id) {
        tap(launch(DetailActivity.class, new Intent().putExtra("id", id)), "加入购物车");
    }

    /** Places an order for qty of product id through the checkout screen, with the default address. */
    static void order(int id, int qty) {
        // The items extra is a JSON array of id and qty; with no address extra, checkout uses
        // whatever address the server reports as default.
        tap(launch(CheckoutActivity.class, new Intent().putExtra("items", "[{\"id\":" + id + ",\"qty\":" + qty + "}]")), "提交订单");
    }

    /**
     * Matches on the first line item's product_id only, returning the first such order or null, so
     * each test orders a product at most once.
     */
    JSONObject orderOf(int productId) throws Exception {
        synchronized (server.shop) {
            for (JSONObject o : server.shop.orders) if (o.getJSONArray("items").getJSONObject(0).getInt("product_id") == productId) return o;
        }
        return null;
    }

    @Test
    public void cartTabEditsRowsAndChecksOutTheCheckedOnes() throws Exception {
        login("test@example.com");
        // Adds products 1 and 2, and product 2 a second time, giving two rows and three units.
        addToCart(1);
        addToCart(2);
        addToCart(2);
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "购物车");
        String s = shown(m);
        // 199.00 + 89.00 × 2 = 377.00 with both rows checked by default.
        assertTrue(s, s.contains("购物车（2）\n编辑\n无线蓝牙耳机 Pro\n￥199.00\n−\n1\n+\n65W 氮化镓快充头\n￥89.00\n−\n2\n+\n全选\n合计 ￥377.00"));
        // The tab bar badge counts units (1 + 2 = 3), not rows.
        assertTrue(s, s.contains("购物车\n3\n我的"));
        ViewGroup rows = m.findViewById(R.id.cartList);
        assertTrue(((android.widget.ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getDrawable() != null);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick(); // uncheck the first row
        assertTrue(shown(m).contains("合计 ￥178.00"));
        ((ViewGroup) ((ViewGroup) rows.getChildAt(2)).getChildAt(3)).getChildAt(2).performClick(); // + on the second row
        // Quantity 3 makes the checked total 89.00 × 3 = 267.00 and the badge 1 + 3 = 4.
        assertTrue(shown(m), shown(m).contains("−\n3\n+\n全选\n合计 ￥267.00") && shown(m).contains("购物车\n4\n我的"));
        tap(m, "全选");
        // Select-all rechecks both rows: 199.00 + 267.00 = 466.00; a second tap clears every
        // check, hence 0.00.
        assertTrue(shown(m).contains("合计 ￥466.00"));
        tap(m, "全选");
        assertTrue(shown(m).contains("合计 ￥0.00"));
        ((ViewGroup) rows.getChildAt(2)).getChildAt(0).performClick(); // check the second row only
        // Only checked rows go to checkout, carrying their current quantity 3.
        tap(m, "去结算");
        Intent i = started();
        assertEquals(CheckoutActivity.class.getName(), i.getComponent().getClassName());
        JSONArray items = new JSONArray(i.getStringExtra("items"));
        assertEquals(1, items.length());
        assertEquals(2, items.getJSONObject(0).getInt("id"));
        assertEquals(3, items.getJSONObject(0).getInt("qty"));
        tap(m, "编辑");
        // In edit mode each row shows 删除 instead of the quantity box; the first 删除 removes product
        // 1, and the total stays at the surviving row's 267.00.
        tap(m, "删除");
        s = shown(m);
        assertTrue(s, s.contains("购物车（1）\n完成\n65W 氮化镓快充头\n￥89.00\n删除\n全选\n合计 ￥267.00"));
        tap(m, "完成");
        assertTrue(shown(m).contains("购物车（1）\n编辑\n65W 氮化镓快充头\n￥89.00\n−\n3\n+"));
    }

    @Test
    public void cartRefusesAnEmptySelectionAndLoggedOutCheckoutAndLeadsHomeWhenEmpty() throws Exception {
        // Not logged in: the cart works locally, but checkout must refuse.
        addToCart(1);
        CartActivity c = launch(CartActivity.class, new Intent());
        assertTrue(shown(c).startsWith("‹\n购物车（1）"));
        tap(c, "全选");
        // With nothing checked, checkout shows a toast and starts nothing, checked before any
        // login redirect.
        tap(c, "去结算");
        assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        tap(c, "全选");
        // With a row checked but no login, the app sends the user to LoginActivity instead.
        tap(c, "去结算");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        // Decrementing from 1 removes the row from the stored cart instead of keeping a zero
        // quantity.
        tap(c, "−"); // qty 1 less is no row at all
        assertEquals(0, AppUtils.getCart().length());
        assertTrue(shown(c), shown(c).contains("购物车\n编辑\n购物车还是空的\n去逛逛\n全选\n合计 ￥0.00"));
        // In the standalone CartActivity, 去逛逛 and the back arrow both just finish the screen.
        tap(c, "去逛逛");
        assertTrue(c.isFinishing());
        c = launch(CartActivity.class, new Intent());
        tap(c, "‹");
        assertTrue(c.isFinishing());
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "购物车");
        // Inside MainActivity the same button switches to the home tab instead, whose
        // recommendations replace the empty-cart message.
        tap(m, "去逛逛");
        assertTrue(shown(m), shown(m).contains("为你推荐") && !shown(m).contains("购物车还是空的"));
    }

    @Test
    public void checkoutTakesPickedAddressCouponPointsAndRemarkAndLeavesAnUnpaidOrder() throws Exception {
        // totalSpent is set before login, and login happens before any checkout screen loads its
        // prices.
        synchronized (server.shop) { server.shop.user("test@example.com").totalSpent = 800; }
        login("test@example.com");
        synchronized (server.shop) {
            // Clears the seeded address's default flag so the new address 77 is the one checkout
            // picks first.
            server.shop.addresses.get(0).put("is_default", 0);
            server.shop.addresses.add(new JSONObject().put("id", 77).put("user_id", 1).put("name", "李四").put("phone", "13900000000")
                    .put("region", "北京市 海淀区").put("detail", "中关村 1 号").put("is_default", 1));
            // User coupons 81 to 84 point at coupons 1 to 4; only 81 has status 1, and that coupon
            // is left out of the list shown below.
            for (int c = 1; c <= 4; c++) server.shop.userCoupons.add(new JSONObject().put("id", 80 + c).put("user_id", 1).put("coupon_id", c).put("status", c == 1 ? 1 : 0));
        }
        addToCart(2);
        addToCart(4);
        CartActivity cart = launch(CartActivity.class, new Intent());
        tap(cart, "去结算");
        CheckoutActivity c = (CheckoutActivity) next();
        // Checkout opens on the default address 77 and lists both cart items.
        assertTrue(shown(c), shown(c).contains("李四  13900000000\n北京市 海淀区 中关村 1 号\n65W 氮化镓快充头\n￥89.00 ×1\n北欧陶瓷马克杯\n￥39.90 ×1"));
        // 89.00 + 39.90 = 128.90, and the amount due is already 2.58 lower before any coupon or
        // points, with totalSpent at 800.
        assertTrue(shown(c), shown(c).contains("可用 200 积分\n实付 ￥126.32"));

        tap(c, "李四  13900000000\n北京市 海淀区 中关村 1 号");
        // The address row starts AddressActivity for a result; the test launches it with that same
        // intent, so it opens in pick mode.
        ShadowActivity.IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
        AddressActivity a = launch(AddressActivity.class, pick.intent);
        assertTrue(shown(a).contains("选择收货地址"));
        tap(a, "张三  13800000000");
        assertTrue(a.isFinishing());
        // Hands the picker's result back to checkout by hand, as the system would.
        shadowOf(c).receiveResult(pick.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(shown(c).contains("张三  13800000000\n上海市 浦东新区 世纪大道 100 号"));

        tap(c, "选择优惠券 ›");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String coupons = String.join("|", java.util.Arrays.stream(shadowOf(d).getItems()).map(String::valueOf).toArray(String[]::new));
        // Item 0 is the no-coupon choice, so item 2 is the second usable coupon, user coupon 82.
        assertEquals("不使用优惠券|全场9折券（满 50.00 可用）|满100减20（满 100.00 可用）", coupons);
        shadowOf(d).clickOnItem(2);
        settle();
        // 126.32 − 20.00 = 106.32.
        assertTrue(shown(c), shown(c).contains("-￥20.00 满100减20") && shown(c).contains("实付 ￥106.32"));
        tap(c, "可用 200 积分");
        // 200 points at 100 points per yuan take off 2.00: 106.32 − 2.00 = 104.32.
        assertTrue(shown(c), shown(c).contains("已用 200 积分，抵 ￥2.00\n实付 ￥104.32"));
        c.remarkInput.setText("周末送达");
        tap(c, "提交订单");
        // A successful order clears the cart, closes checkout and starts two activities: the order
        // list, then a browser view of the pay page.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下单成功：SO"));
        assertEquals(0, AppUtils.getCart().length());
        assertTrue(c.isFinishing());
        Intent orders = started(), pay = started();
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        JSONObject o = orderOf(2);
        assertTrue(pay.getDataString().endsWith("/pay?no=" + o.getString("order_no")));
        assertEquals("张三", o.getString("receiver_name"));
        assertEquals("周末送达", o.getString("remark"));
        // coupon_id holds the user coupon's id (82), not the coupon's.
        assertEquals(82, o.getInt("coupon_id"));
        assertEquals(200, o.getInt("points_used"));
        assertEquals(104.32, o.getDouble("total"), 0.001);

        OrdersActivity list = launch(OrdersActivity.class, new Intent().putExtra("status", 0));
        // Status 0 lists unpaid orders; 已优惠 sums coupon and points, 20.00 + 2.00 = 22.00.
        assertTrue(shown(list), shown(list).contains("订单号 " + o.getString("order_no") + "\n待付款\n65W 氮化镓快充头\n数量 1\n￥89.00\n北欧陶瓷马克杯\n数量 1\n￥39.90\n已优惠 ￥22.00\n共 2 件\n实付 ￥104.32\n取消订单\n立即支付"));
    }

    @Test
    public void checkoutSpendsOnlyThePointsThatTheThirtyPercentCapTurnsIntoDiscount() throws Exception {
        login("test@example.com");
        // Points are set after login, so the checkout opened next sees 5000.
        synchronized (server.shop) { server.shop.user("test@example.com").points = 5000; }
        CheckoutActivity c = launch(CheckoutActivity.class, new Intent().putExtra("items", "[{\"id\":10,\"title\":\"视频会员月卡\",\"price\":15,\"qty\":1}]"));
        tap(c, "可用 5000 积分");
        // A 15.00 item caps the points discount at 30 %, 4.50, so only 450 of the 5000 points are
        // spent, leaving 10.50.
        assertTrue(shown(c), shown(c).contains("已用 450 积分，抵 ￥4.50\n实付 ￥10.50"));
    }

    @Test
    public void checkoutRefusesWithoutAddressWithoutPointsAndOnShortStock() throws Exception {
        login("test@example.com");
        synchronized (server.shop) {
            // No addresses and no points: both checks must fail on the screen before any order
            // reaches the server.
            server.shop.addresses.clear();
            server.shop.user("test@example.com").points = 0;
        }
        String items = "[{\"id\":3,\"title\":\"磁吸充电宝 10000mAh\",\"price\":129,\"qty\":4}]";
        CheckoutActivity c = launch(CheckoutActivity.class, new Intent().putExtra("items", items));
        // 129.00 × 4 = 516.00.
        assertTrue(shown(c), shown(c).contains("请选择收货地址 ›") && shown(c).contains("暂无积分\n实付 ￥516.00"));
        tap(c, "暂无积分");
        assertEquals("暂无可用积分", ShadowToast.getTextOfLatestToast());
        tap(c, "提交订单");
        assertEquals("请先选择收货地址", ShadowToast.getTextOfLatestToast());
        // setAddress fills the receiver directly, skipping the picker, so the next submit reaches
        // the stock check on the server.
        c.setAddress(9, "王五", "13700000000", "浙江省 杭州市");
        tap(c, "提交订单"); // product 3 has stock 3
        assertEquals("库存不足：磁吸充电宝 10000mAh", ShadowToast.getTextOfLatestToast());
        // After a refused order, the submit button is enabled again and the screen stays open for
        // another try.
        assertTrue(c.submitButton.isEnabled() && !c.isFinishing());
        assertTrue(server.shop.orders.isEmpty());
    }

    @Test
    public void ordersFromMineTabPayCancelReviewAndRefresh() throws Exception {
        login("test@example.com");
        // Three orders: product 1 stays unpaid, product 4 (quantity 2) is paid and shipped below,
        // product 6 is paid with status 1.
        order(1, 1);
        order(4, 2);
        order(6, 1);
        synchronized (server.shop) {
            orderOf(4).put("pay_status", 1).put("express_company", "顺丰").put("express_no", "SF123");
            orderOf(6).put("pay_status", 1).put("status", 1);
        }
        // Each order() left an OrdersActivity start and a pay start queued; clearing them makes
        // next() return the screen opened from the Mine tab.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "我的");
        tap(m, "待收货");
        OrdersActivity o = (OrdersActivity) next();
        String s = shown(o);
        // The 待收货 tab lists only order 4: 39.90 × 2 = 79.80, one line item, with its courier and
        // tracking number.
        assertTrue(s, s.endsWith("已完成\n订单号 " + orderOf(4).getString("order_no") + "\n待收货\n北欧陶瓷马克杯\n数量 2\n￥39.90\n共 1 件\n实付 ￥79.80\n物流：顺丰 SF123\n复制单号\n评价商品\n"));
        tap(o, "已完成");
        assertTrue(shown(o).contains("氨基酸洁面乳") && !shown(o).contains("北欧陶瓷马克杯"));
        tap(o, "评价商品");
        Intent review = started();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // The review intent carries the product of the completed order's line.
        assertEquals(6, review.getIntExtra("product_id", 0));
        tap(o, "全部");
        assertEquals(3, o.orderList.getChildCount());
        tap(o, "待付款");
        assertTrue(shown(o).contains("无线蓝牙耳机 Pro") && o.orderList.getChildCount() == 1);
        tap(o, "立即支付");
        Intent pay = started();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().endsWith("/pay?no=" + orderOf(1).getString("order_no")));
        // Cancelling replies and then reloads the list, hence the chained wait.
        tapChained(o, "取消订单");
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(3, orderOf(1).getInt("status"));
        // Once cancelled, the order leaves the 待付款 tab and appears under 全部 as 已取消.
        assertTrue(shown(o), shown(o).contains("暂无订单") && o.orderList.getChildCount() == 0);
        tap(o, "全部");
        assertTrue(shown(o).contains("已取消"));
        synchronized (server.shop) {
            // Changed only on the server: the tab still shows one order until 刷新 fetches the list
            // again.
            orderOf(4).put("status", 1);
        }
        tap(o, "已完成");
        assertEquals(1, o.orderList.getChildCount());
        tap(o, "刷新");
        assertEquals(2, o.orderList.getChildCount());
    }

    @Test
    public void ordersAndAddressesSendALoggedOutUserToLogin() throws Exception {
        // With no login, the orders screen finishes itself at once and sends the user to login.
        OrdersActivity o = launch(OrdersActivity.class, new Intent());
        assertTrue(o.isFinishing());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "我的");
        tap(m, "收货地址");
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        // A token the stub server rejects: the address screen shows the login prompt, and the
        // orders screen also clears the login.
        AppUtils.getPrefs().edit().putString("token", "expired").apply();
        AddressActivity a = launch(AddressActivity.class, new Intent());
        assertTrue(shown(a), shown(a).contains("请先登录"));
        o = launch(OrdersActivity.class, new Intent());
        assertTrue(o.isFinishing());
        assertFalse(AppUtils.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void addressBookAddsEditsAndDeletesAfterConfirm() throws Exception {
        login("test@example.com");
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "我的");
        tap(m, "收货地址");
        AddressActivity a = (AddressActivity) next();
        // The seeded address is listed as default, followed by the add button at the bottom.
        assertTrue(shown(a), shown(a).contains("收货地址\n新增\n张三  13800000000\n默认\n上海市 浦东新区 世纪大道 100 号\n编辑\n删除\n新增收货地址"));
        tap(a, "新增");
        // fillAddress takes name, phone, region and detail in that order.
        fillAddress("王五", "13700000000", "浙江省 杭州市", "文三路 5 号");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        tap(a, "新增收货地址");
        // An empty name and detail are refused with a toast and nothing reaches the server,
        // leaving two addresses.
        fillAddress("", "13600000000", "江苏省", "");
        assertEquals("请填写完整的收货信息", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.shop.addresses.size());
        // The first 编辑 belongs to the first listed address, the seeded one.
        tap(a, "编辑"); // 张三, the first added, comes first
        assertEquals("张三", ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getText().toString());
        // The null values keep the phone and region already in the form.
        fillAddress("张三丰", null, null, "世纪大道 200 号");
        String s = shown(a);
        assertTrue(s, s.contains("张三丰  13800000000\n默认\n上海市 浦东新区 世纪大道 200 号\n编辑\n删除\n王五  13700000000\n浙江省 杭州市 文三路 5 号\n编辑\n删除"));
        // The first 删除 targets the edited default address; a confirm dialog guards it.
        tap(a, "删除");
        assertEquals("删除这个地址？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // With the default gone, the remaining address is shown as default.
        assertTrue(shown(a), shown(a).contains("新增\n王五  13700000000\n默认\n浙江省 杭州市 文三路 5 号"));
        assertEquals(1, server.shop.addresses.size());
        // Outside pick mode, tapping an address does not finish the screen.
        tap(a, "王五  13700000000"); // not in pick mode: stays
        assertFalse(a.isFinishing());
    }
}
