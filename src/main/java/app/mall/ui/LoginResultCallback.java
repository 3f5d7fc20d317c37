/*
 * Serves two flows, chosen by the constructor. Built from LoginActivity, it holds account and
 * password strings, and onSelect posts them to login with the slider id and x position. Built from
 * ChatActivity, password holds the TextView to re-enable and account holds the message text, and
 * onResult handles the chat send reply.
 */
package app.mall.ui;

import android.widget.TextView;

import org.json.JSONObject;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.LoginActivity;

/**
 * Sends the login request once the slider check is passed, and handles
 * the reply to a chat message sent from ChatActivity.
 */
public final class LoginResultCallback implements ResultCallback, OnValueSelected {

    public final FontScaleActivity host;
    public final Object password;
    public final String account;

    public LoginResultCallback(ChatActivity host, TextView password, String account) {
        this.host = host;
        this.password = password;
        this.account = account;
    }

    @Override
    public void onSelect(String sliderId, int sliderX) {
        try {
            JSONObject body = new JSONObject();
            body.put("account", account);
            // The cast to String holds only for the LoginActivity constructor, just as onResult's
            // casts hold only for the ChatActivity one.
            body.put("password", (String) password);
            body.put("slider_id", sliderId);
            body.put("slider_x", sliderX);
            ApiClient.post("login", body, new ApiCallback(this, 5));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResult(String error, int code, String body) {
        TextView sendButton = (TextView) password;
        sendButton.setEnabled(true);
        sendButton.setAlpha(1f);
        String sentText = this.account;
        ChatActivity chat = (ChatActivity) host;
        // On failure, the typed text goes back into inputBox so it can be sent again. On success,
        // the returned id is recorded so the follow-up fetch and later polls skip it.
        if (code != 0) {
            AppUtils.showToast(chat, error);
            chat.inputBox.setText(sentText);
            return;
        }
        try {
            JSONObject reply = new JSONObject(body);
            int sid = reply.optInt("id", 0);
            if (sid > 0) chat.seenIds.add(sid);
            chat.lastId = Math.max(chat.lastId, sid);
            ChatActivity.updateMode(chat, reply.optString("mode", "bot"));
        } catch (Exception ignored) {
        }
        // Show the sent message, then fetch anything newer.
        chat.addBubble(sentText, false);
        // Fetching from the new lastId with SEND_MESSAGE_DONE adds replies newer than the sent
        // message without scheduling another poll.
        ApiClient.get("chat/list&last_id=" + chat.lastId, new ChatResultCallback(chat, ChatResultCallback.SEND_MESSAGE_DONE));
    }

    public LoginResultCallback(LoginActivity host, String account, String password) {
        this.host = host;
        this.account = account;
        this.password = password;
    }
}
