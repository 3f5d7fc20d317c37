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

    public LoginResultCallback(ChatActivity targetA, TextView targetB, String targetC) {
        this.host = targetA;
        this.password = targetB;
        this.account = targetC;
    }

    @Override
    public void onSelect(String slider, int col) {
        try {
            JSONObject j = new JSONObject();
            j.put("account", account);
            // The cast to String holds only for the LoginActivity constructor, just as onResult's
            // casts hold only for the ChatActivity one.
            j.put("password", (String) password);
            j.put("slider_id", slider);
            j.put("slider_x", col);
            ApiClient.post("login", j, new ApiCallback(this, 5));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResult(String error, int code, String body) {
        TextView btn = ((TextView) password);
        btn.setEnabled(true);
        btn.setAlpha(1f);
        String emailStr = this.account;
        ChatActivity x = (ChatActivity) host;
        // On failure, the typed text goes back into inputBox so it can be sent again. On success,
        // the returned id is recorded so the follow-up fetch and later polls skip it.
        if (code != 0) {
            AppUtils.showToast(x, error);
            x.inputBox.setText(emailStr);
            return;
        }
        try {
            JSONObject j = new JSONObject(body);
            int sid = j.optInt("id", 0);
            if (sid > 0) x.seenIds.add(sid);
            x.lastId = Math.max(x.lastId, sid);
            ChatActivity.updateMode(x, j.optString("mode", "bot"));
        } catch (Exception ignored) {
        }
        // Show the sent message, then fetch anything newer.
        x.addBubble(emailStr, false);
        // Fetching from the new lastId with SEND_MESSAGE_DONE adds replies newer than the sent
        // message without scheduling another poll.
        ApiClient.get("chat/list&last_id=" + x.lastId, new ChatResultCallback(x, ChatResultCallback.SEND_MESSAGE_DONE));
    }

    public LoginResultCallback(LoginActivity targetA, String targetB, String targetC) {
        this.host = targetA;
        this.account = targetB;
        this.password = targetC;
    }
}
