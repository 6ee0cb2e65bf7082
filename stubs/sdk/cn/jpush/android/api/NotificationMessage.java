// Stand-in for the JPush (极光推送) SDK's cn.jpush.android.api.NotificationMessage, the notification
// handed to JPushMessageReceiver callbacks. The app reads none of its fields.
package cn.jpush.android.api;

public class NotificationMessage {
}
