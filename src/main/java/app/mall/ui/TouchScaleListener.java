/*
 * Gives touched views a press animation: they shrink on down and return to full size on up or
 * cancel. Mode 0 adds haptic feedback, a deeper shrink and an overshooting rebound, while any
 * other mode uses a slight, plain shrink. Touch events are never consumed.
 */
package app.mall.ui;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public final class TouchScaleListener implements View.OnTouchListener {
    public final int mode;

    public TouchScaleListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View target, MotionEvent motion) {
        switch (mode) {
            case 0: {
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    target.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Shrinks to 88% over 100 ms, slowing toward the end.
                    target.animate()
                            .scaleX(0.88f)
                            .scaleY(0.88f)
                            .setDuration(100)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                } else if (motion.getAction() == MotionEvent.ACTION_UP || motion.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Overshoot tension 2.4 makes the view briefly grow past full size before
                    // settling at 1.0.
                    target.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(240)
                            .setInterpolator(new OvershootInterpolator(2.4f))
                            .start();
                }
                // Returning false lets the view's own click and press handling still receive the
                // event.
                return false;
            }
            default: {
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    target.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                } else if (motion.getAction() == MotionEvent.ACTION_UP || motion.getAction() == MotionEvent.ACTION_CANCEL) {
                    target.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                }
                return false;
            }
        }
    }
}
