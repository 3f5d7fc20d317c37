package top.solnevan.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mall.ui.AppUtils;
import shop.ShopServer;

/** Shared by the tests and the start: the shop API's replacement on 127.0.0.1, a login, and the waits for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
        System.setProperty("mall.api", server.base());
        AppUtils.appContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the app's worker threads, running on the main looper what they post, until all is quiet. */
    public static void settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = t.getStackTrace();
                // a worker of the app's, or one just started that has not reached its run yet
                busy |= t != Thread.currentThread() && t.getName().startsWith("Thread-") && stack.length <= 2;
                for (StackTraceElement e : stack) busy |= t != Thread.currentThread() && e.getClassName().startsWith("app.mall.ui.");
            }
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 5 : 2); } catch (InterruptedException ignored) {}
        }
    }

    /** Stores a session of the replacement's user, as a finished login leaves the app. */
    protected void login(String email) throws Exception {
        JSONObject r;
        synchronized (server.shop) {
            r = server.shop.login(server.shop.user(email), AppUtils.getDeviceId(), "test");
        }
        AppUtils.getPrefs().edit().putString("token", r.getString("token")).putString("sk", r.getString("sk")).apply();
        AppUtils.saveUser(r.getJSONObject("user").toString());
    }

    /** Starts an activity as the app does, and lets its first replies arrive. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    /** The next activity that the app started, launched in turn. */
    protected static Activity next() throws Exception {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    /** The texts of every shown TextView under v, one per line. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The shown TextView under v whose text is t, or null. */
    public static TextView find(View v, String t) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the shown view with text t (or its nearest clickable parent) and lets the replies arrive. */
    public static void tap(Activity a, String t) {
        View v = find(a.getWindow().getDecorView(), t);
        if (v == null) throw new AssertionError("no \"" + t + "\" on " + a.getClass().getSimpleName() + ":\n" + texts(a.getWindow().getDecorView()));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }
}
