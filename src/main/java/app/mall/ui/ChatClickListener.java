/*
 * Click handler for ChatActivity buttons: mode 0 requests a transfer to a human, mode 1 closes the
 * chat, and any other mode sends the trimmed input text.
 */
package app.mall.ui;

import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.ChatActivity;

public final class ChatClickListener implements View.OnClickListener {

    public final int mode;
    public final ChatActivity chatActivity;

    public ChatClickListener(ChatActivity chatActivity, int mode) {
        this.mode = mode;
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
            ChatActivity activity = this.chatActivity;
            // The button is disabled before posting so it cannot be tapped again while the
            // chat/transfer request is out; ChatResultCallback mode 1 gets the reply.
            activity.toHumanButton.setEnabled(false);
            ApiClient.post("chat/transfer", new JSONObject(), new ChatResultCallback(activity, 1));
            break;
        }
        case 1: {
            this.chatActivity.finish();
            break;
        }
        default: {
            ChatActivity activity = this.chatActivity;
            String text = activity.inputBox.getText().toString().trim();
            ChatActivity.sendMessage(activity, text);
            break;
        }
        }
    }
}
