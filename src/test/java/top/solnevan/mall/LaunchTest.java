/*
 * Checks the cold start: the launcher intent must name SplashActivity, creating the splash must
 * not wait on the network, and the activity it starts next must be MainActivity showing the four
 * tab labels and a product from the replacement shop. Holding the shop's lock while the splash is
 * built makes any request the splash sends block until setup returns.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class LaunchTest extends Harness {
    @Test
    public void launcherReachesMainWithFourTabs() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("top.solnevan.mall");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        long start = System.nanoTime();
        synchronized (server.shop) { // the replacement answers nothing, the device's registration included, until the splash is up
            Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        }
        assertTrue("the main thread waited on the network", System.nanoTime() - start < 5_000_000_000L);
        settle();
        // Runs main-looper tasks posted with delays of up to 5 seconds, so next() also finds an
        // activity started from a timer.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity main = next();
        assertTrue(main instanceof MainActivity);
        String shown = texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("首页\n分类\n购物车\n我的"));
        assertTrue(shown, shown.contains("无线蓝牙耳机 Pro"));
    }
}
