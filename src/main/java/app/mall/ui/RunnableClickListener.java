/*
 * Wraps a Runnable as a click listener; kind 0 skips a null Runnable, while any other kind runs it
 * directly, so r must be non-null there.
 */
package app.mall.ui;

import android.view.View;

/** 通用 Runnable 点击监听 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable r;
    public RunnableClickListener(Runnable r, int k) { this.r = r; this.kind = k; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: // r 可能为 null
                if (r != null) r.run();
                break;
            default: // 直接运行
                r.run();
                break;
        }
    }
}
