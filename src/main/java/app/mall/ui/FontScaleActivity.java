/*
 * Base activity that clamps the system font scale before any resources load, and keeps the resumed
 * instance in a static field.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

// ========== Activity 基类：限制字体缩放范围 ==========

public abstract class FontScaleActivity extends Activity {
    /**
     * 当前处于前台的 Activity，暂停时清空。
     */
    public static Activity current;

    @Override
    public void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        // Scales above 1.08 are capped, e.g. 1.3 becomes 1.08. Scales below 0.9 are set to 1.0,
        // not to 0.9.
        if (config.fontScale > 1.08f) config.fontScale = 1.08f;
        if (config.fontScale < 0.9f) config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override public void onResume() { super.onResume(); current = this; }
    @Override public void onPause() {
        // Clears the field only when it still points to this activity, so a different activity
        // stored there is kept.
        if (current == this) current = null;
        super.onPause();
    }
}
