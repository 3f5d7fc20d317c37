/*
 * One Runnable class serves delayed tasks for several screens: action picks a case in run, and
 * target is cast to the object that case needs. The cases restart chat polling, swap banner texts,
 * play short scale animations, place the slider piece and animate the VIP hero. LONG_POLL_TICK
 * reposts itself every minute through PollService.mainHandler, so one instance keeps ticking after
 * its first post.
 */
package app.mall.ui;

import android.widget.FrameLayout;
import android.widget.ImageView;

import top.solnevan.mall.PollService;
import top.solnevan.mall.R;

/**
 * Runnable shared by several screens. {@code action} selects the task;
 * {@code target} holds the object it works on.
 */
public final class ActionRunnable implements Runnable {

    static final int ACTIVITY_PEEK_POLL = 0;
    static final int BANNER_TICKER_TICK = 1;
    static final int IMAGE_SCALE_UP = 2;
    static final int LONG_POLL_TICK = 3;
    static final int RIPPLE_ENTER_END = 4;
    static final int PLACE_SLIDER_PIECE = 5;
    static final int VIP_POPUP = 6;

    public final int action;
    public final Object target;

    public ActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case ACTIVITY_PEEK_POLL:
                // target is a ChatResultCallback, as posted after each poll reply; only its
                // activity is used.
                ((ChatResultCallback) target).activity.pollMessages();
                break;
            case BANNER_TICKER_TICK:
                TickerTask tickerTask = (TickerTask) target;
                // pageIndex must be a valid row of promoTexts; column 0 feeds the title and column
                // 1 the subtitle.
                tickerTask.holder.bannerTitle.setText(HomePage.promoTexts[tickerTask.holder.pageIndex][0]);
                tickerTask.holder.bannerSubtitle.setText(HomePage.promoTexts[tickerTask.holder.pageIndex][1]);
                tickerTask.holder.bannerTitle.animate().alpha(1f).setDuration(180).start();
                break;
            case IMAGE_SCALE_UP:
                ((ImageView) target).animate().scaleX(1.04f).scaleY(1.04f).setDuration(160).start();
                break;
            case LONG_POLL_TICK:
                PollService service = (PollService) target;
                if (AppUtils.isLoggedIn()) {
                    int lastChat = service.prefs.getInt("last_chat", 0);
                    ApiClient.get(StringUtil.concat("chat/list&last_id=", lastChat), new PollResultHandler(service, lastChat));
                    ApiClient.get("orders", new ApiCallback(service, 6));
                }
                // self-reschedule via mainHandler
                service.mainHandler.postDelayed(this, 60000);
                break;
            case RIPPLE_ENTER_END:
                ((FormClickListener) target).targetView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                break;
            case PLACE_SLIDER_PIECE:
                // Offsets and size scale with track width relative to 320. For example, a 640 px
                // track gives scale 2.0, so pieceY[0] of 10 becomes a 20 px offset and the piece
                // becomes 104 px square.
                float scale = ((SliderResetTask) ((ApiCallback) target).target).track.getWidth() / 320f;
                ((SliderResetTask) ((ApiCallback) target).target).pieceView.setTranslationY(((SliderResetTask) ((ApiCallback) target).target).pieceY[0] * scale);
                int s = (int) (52 * scale);
                ((SliderResetTask) ((ApiCallback) target).target).pieceView.setLayoutParams(new FrameLayout.LayoutParams(s, s));
                break;
            default:
                AppUtils.animateIn(((VipResponseHandler) target).activity.findViewById(R.id.vipHero), 0);
                break;
        }
    }
}
