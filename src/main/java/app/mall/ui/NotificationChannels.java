/*
 * Static helpers that build the notification channels for customer-service chat and for order
 * updates, with ids "chat" and "order", plus a notification builder bound to a channel id.
 * NotificationChannel and this Notification.Builder constructor need API 26, so these helpers can
 * only be called on Android 8.0 or later.
 */
package app.mall.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationChannels {
    public static Notification.Builder newNotificationBuilder(Context ctx, String id) {
        return new Notification.Builder(ctx, id);
    }

    public static NotificationChannel createChatChannel() {
        return new NotificationChannel("chat", "客服消息", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setChatChannelDescription(NotificationChannel channel) {
        channel.setDescription("客服回复你的消息时提醒");
    }

    public static NotificationChannel createOrderChannel() {
        return new NotificationChannel("order", "订单状态", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setOrderChannelDescription(NotificationChannel channel) {
        channel.setDescription("付款、发货、订单状态变化时提醒");
    }
}
