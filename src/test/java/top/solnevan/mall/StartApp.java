package top.solnevan.mall;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The start: `mvn -q test -Dtest=StartApp`. Launches the app through its launcher intent under
 * Robolectric, against the shop API's replacement, and prints what the main screen shows.
 */
public class StartApp extends Harness {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("top.solnevan.mall");
        launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Activity main = next();
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + texts(main.getWindow().getDecorView()));
    }
}
