/*
 * End actions for the sign-in pop animations started by PointsCallback. Kind 0 returns the sign
 * button to full size over 220 ms, and any other kind does the same for the balance view over 240
 * ms. Each uses an overshoot, so the view springs slightly past its normal size before settling.
 */
package app.mall.ui;

import android.view.animation.OvershootInterpolator;

public final class PointsAnimator implements Runnable {
    public final int kind;
    public final PointsCallback owner;

    public PointsAnimator(PointsCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.activity.signInButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(220).setInterpolator(new OvershootInterpolator()).start();
                return;
            default:
                this.owner.activity.balanceView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(240).setInterpolator(new OvershootInterpolator()).start();
                return;
        }
    }
}
