/*
 * Runnable run against a ChatActivity: mode 0 scrolls the chat to its end, and any other mode runs
 * pollMessages.
 */
package app.mall.ui;

import android.view.View;

import top.solnevan.mall.ChatActivity;

public final class ChatScrollTask implements Runnable {

    public final int mode;
    public final ChatActivity chatActivity;

    public ChatScrollTask(ChatActivity chatActivity, int mode) {
        this.mode = mode;
        this.chatActivity = chatActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            this.chatActivity.scrollView.fullScroll(View.FOCUS_DOWN);
            break;
        }
        default: {
            this.chatActivity.pollMessages();
            break;
        }
        }
    }
}
