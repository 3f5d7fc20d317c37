/*
 * Handles a chat poll response for PollService. It parses the message list and saves the highest
 * message id seen under "last_chat" in the service's preferences. It then posts a chat
 * notification with the newest admin message, but only when an earlier id was known and the chat
 * screen isn't visible.
 */
package app.mall.ui;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.PollService;

// ========== 聊天轮询结果：记录最新消息 id，有客服新消息时发通知 ==========

public final class PollResultHandler implements ResultCallback {
    public final int lastChatId;
    public final PollService service;
    public PollResultHandler(PollService svc, int last) { service = svc; lastChatId = last; }
    
    @Override
    public final void onResult(String error, int code, String body) {
        // A non-zero code or null body is ignored, leaving last_chat unchanged.
        if (code != 0 || body == null) return;
        try {
            JSONArray list;
            // Accepts either an object holding a "list" array or a bare array.
            if (body.trim().startsWith("{")) list = new JSONObject(body).optJSONArray("list");
            else list = new JSONArray(body);
            if (list == null) return;
            int maxId = lastChatId;
            String adminContent = null;
            for (int i = 0; i < list.length(); i++) {
                JSONObject msg = list.optJSONObject(i);
                if (msg == null) continue;
                int id = msg.optInt("id");
                // maxId never falls below lastChatId, so an empty list writes back the old value.
                maxId = Math.max(maxId, id);
                if (msg.optInt("from_admin") == 1) {
                    adminContent = msg.optString("content");
                }
            }
            service.prefs.edit().putInt("last_chat", maxId).apply();
            // A lastChatId of 0 means no earlier id was known, so old messages don't raise a
            // notification. Only the last admin message in list order is shown.
            if (lastChatId != 0 && adminContent != null && !ChatActivity.chatVisible) {
                AppUtils.showNotification(service, 1001, "chat", "星禾优选客服", adminContent, new Intent(service, ChatActivity.class));
            }
        } catch(Exception e) {}
    }
}
