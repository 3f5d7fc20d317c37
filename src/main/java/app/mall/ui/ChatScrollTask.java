/*
 * Runnable run against a ChatActivity: mode 0 scrolls the chat to its end, and any other mode runs
 * pollMessages.
 */
package app.mall.ui;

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
        ChatActivity activity = this.chatActivity;
        switch (mode) {
        case 0: {
            // 130 is View.FOCUS_DOWN, which scrolls to the bottom.
            activity.scrollView.fullScroll(130);
            break;
        }
        default: {
            boolean running = ChatActivity.chatVisible;
            activity.pollMessages();
            break;
        }
        }
    }
}
