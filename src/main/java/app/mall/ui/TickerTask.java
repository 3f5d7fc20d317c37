/*
 * Provides two self-repeating timers for HomePage, chosen by mode. Mode 0 fills the hour, minute
 * and second boxes with the time left until 23:59:59 today and posts itself again every second.
 * Any other mode moves the banner through three pages, fades the title out with ActionRunnable
 * mode 1 as the end action, and restyles the dots. It then posts itself again after 4.2 seconds.
 */
package app.mall.ui;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

public final class TickerTask implements Runnable {
    public final int mode;

    public final HomePage holder;

    public TickerTask(HomePage holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // 按真实时分秒算"今日场"距离 23:59:59 的剩余，到点后自动滚到明天 24h
                Calendar now = Calendar.getInstance();
                // The clone keeps today's date and the current milliseconds, and only the clock fields
                // move to the end of the day.
                Calendar end = (Calendar) now.clone();
                end.set(Calendar.HOUR_OF_DAY, 23);
                end.set(Calendar.MINUTE, 59);
                end.set(Calendar.SECOND, 59);
                // Dividing by 1000 floors to whole seconds, and max keeps the value from going negative;
                // at 22:30:15 remain is 5384, shown as 01:29:44.
                long remain = Math.max(0, (end.getTimeInMillis() - now.getTimeInMillis()) / 1000L);
                holder.hourBox.setText(String.format(Locale.CHINA, "%02d", remain / 3600));
                holder.minuteBox.setText(String.format(Locale.CHINA, "%02d", (remain % 3600) / 60));
                holder.secondBox.setText(String.format(Locale.CHINA, "%02d", remain % 60));
                holder.mainHandler.postDelayed(this, 1000L);
                return;
            }
            default: {
                // pageIndex cycles 0, 1, 2, 0; the dots switch at once while the title waits for its
                // fade-out.
                holder.pageIndex = (holder.pageIndex + 1) % 3;
                // 切换动画：标题渐隐
                holder.bannerTitle.animate().alpha(0.0f).setDuration(120).withEndAction(new ActionRunnable(this, 1)).start();
                // 指示点动态宽度
                for (int i = 0; i < holder.bannerDots.getChildCount(); i++) {
                    View child = holder.bannerDots.getChildAt(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    // The active dot is 14 dp wide and the others 5 dp, each with its own fixed color
                    // value.
                    params.width = holder.dpToPx(i == holder.pageIndex ? 14 : 5);
                    child.setLayoutParams(params);
                    child.setBackgroundColor(i == holder.pageIndex ? -12899818 : 1429940758);
                }
                // Posting itself again is what keeps the banner rotating.
                holder.mainHandler.postDelayed(this, 4200);
                return;
            }
        }
    }
}
