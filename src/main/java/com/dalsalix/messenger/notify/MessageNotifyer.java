/*
 * Turns session-bus events into system notifications. Chat messages, verification state and
 * forced-logout notices each post under their own fixed id (100, 99, 98), so the three kinds can
 * be shown at once and a newer one replaces an older one of the same kind. The service registers
 * on the session bus in onStart and unregisters in onDestroy. handleNewMessage classifies each
 * message with resolveNotifyType, records its type and chat id for clearNotification, drops it if
 * the chat is on screen, picks the screen to open and hands off to showNotification.
 */
package com.dalsalix.messenger.notify;
import android.text.TextUtils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalsalix.messenger.AppGlobals;
import com.dalsalix.messenger.ui.conversation.IMEConversationDetailController;
import com.dalsalix.messenger.ui.conversation.IMEConversationMUDetailController;
import com.dalsalix.messenger.ui.invites.InvitesAct;
import com.dalsalix.messenger.utils.BadgeManager;
import com.dalsalix.messenger.utils.MsgContentUtil;

import java.util.List;

import unnamed.AnalyticsFacade;
import unnamed.AppState;
import unnamed.ChatDatabase;
import unnamed.ClientSession;
import unnamed.Logger2;
import unnamed.Events;
import unnamed.LoadingStateEvent;
import unnamed.ResourceIds;
import unnamed.Subscribe;
import unnamed.SyncResult;

public class MessageNotifyer extends Service {
	public MessageNotifyer() {
	}

	/**
	 * Points at the most recently started service and stays null until onStart has run.
	 */
	public static MessageNotifyer instance;

	private static int messageNotifyId = 100;

	private static int authNotifyId = 99;

	public static int kickNotifyId = 98;

	/**
	 * Set for every message that passes the sender and chatId checks, before the foreground and
	 * type-4 filters, so it tracks the last message received, not the last one shown.
	 */
	private static int lastNotifyType = 0;//当前通知消息类型
	private static String lastJid = "";//当前接收到通知类型的jid

	/**
	 * Used for resources, intents and the notification manager. It is never assigned in this
	 * class, and the message and verification handlers return early while it is null.
	 */
	public static Context appContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		instance = this;
		// From here on the two handler methods and clearNotification receive session-bus events.
		AppState.getSessionHandle().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppState.getSessionHandle().unregister(this);
	}

	@Subscribe
	public void newMessageEvent(final Events.MessageResult event) {
		if ( appContext == null) {
			return;
		}

		handleNewMessage(event);
	}

	@Subscribe
	public void authMessageEvent(final LoadingStateEvent event) {
		if ( appContext == null || event == null) {
			return;
		}

        // The notification follows the latest state event: enabled posts it, disabled removes it.
        if (event.enabled) {
            showAuthNotification();
        } else {
            cancelNotification(authNotifyId);
        }
	}

    private void showAuthNotification() {
        Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(appContext, InvitesAct.class);

        String appName = appContext.getResources().getString(ResourceIds.StringRes.app_name);
		String msgText = "您有新的验证消息了";
        showNotification(authNotifyId, intent, appName, msgText);
    }

	/**
	 * The caller chooses which screen opens on tap. appContext must already be set, because the
	 * intent and app name both read it.
	 */
	public void showKickedNotification(Class cls) {
		Intent intent = new Intent(appContext, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String appName = appContext.getResources().getString(ResourceIds.StringRes.app_name);
		String msgText = "您的账号已被强制下线";
		showNotification(kickNotifyId, intent, appName, msgText);
	}

	public void cancelNotification(int notifyId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifyId);
	}

	/**
	 * Only the verification and message ids are cancelled, so a forced-logout notification stays
	 * visible.
	 */
	public void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(authNotifyId);
		notificationManager.cancel(messageNotifyId);
	}

	void handleNewMessage(Events.MessageResult event) {
		Logger2.logError("bodytype:" + event.message.packetBuilder.getBodytype());
		Logger2.logError("srcid:" + event.message.packetBuilder.getSrcid());
		Logger2.logError("desid:" + event.message.packetBuilder.getDstid());
		// Nothing is notified while no user jid is known. Messages sent by the current user are
		// dropped next.
		if (TextUtils.isEmpty(ClientSession.rootNode.currentUser.userBuilder.getJid())) {
			return;
		}

		if ( event.message.packetBuilder.getSrcid().equals(ClientSession.rootNode.currentUser.userBuilder.getJid())   ) {
			// just skip it
			return ;
		}

        if (event.message.chatId == null) {
            return;
        }

		// The type is resolved once for local use and once more for the stored copy. Both calls
		// give the same value for the same event.
		int notifyType = resolveNotifyType(event);
		lastNotifyType = resolveNotifyType(event);
		lastJid = event.message.chatId;
		Boolean showNotification = true;

		// The on-screen check runs only while this app's package owns the top task. In the
		// background, every message that qualifies notifies.
		if (isPackageOnTop(appContext.getPackageName())) {
			boolean isViewingThisChat = isViewingChat(event.message.chatId, notifyType);   //判断当前要更新的jid是否显示在屏幕上
			showNotification = !isViewingThisChat;
		}

		if ( !showNotification) {
			return;
		}

		// Type 4 covers the body types resolveNotifyType marks as silent, so they never reach the
		// notification tray.
		if ( notifyType == 4 ) {
			return;
		}

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		switch (notifyType) {
		case 1:
			intent.setClass(appContext, IMEConversationDetailController.class);
			break;
		case 2:
			intent.setClass(appContext, IMEConversationMUDetailController.class);
			break;
		case 3:
			intent.setClass(appContext, InvitesAct.class);
			break;
		}

        // The target screen reads the chat id from "toJid", and "fromNotify" marks the launch as
        // coming from a notification.
        intent.putExtra("toJid", event.message.chatId);
        intent.putExtra("fromNotify", true);

		// Every chat gets a room-config lookup, and an error result suppresses the notification.
		SyncResult syncResult = ChatDatabase.roomConfigDao.queryRoomConfig(event.message.chatId);
		// Trace: for a chat id with the group-chat suffix the test reduces to isDebugEnabled();
		// for any other chat id it reduces to isEnabled().
		if ((AnalyticsFacade.getInstance().isEnabled() || event.message.chatId.indexOf("#muc@chatapp.example") >= 0) &&
				(AnalyticsFacade.getInstance().isDebugEnabled() || event.message.chatId.indexOf("#muc@chatapp.example") < 0)) {
			if (!syncResult.isError()) {
				String appName = appContext.getResources().getString(ResourceIds.StringRes.app_name);
				String msgText = MsgContentUtil.getText(event.message,true);

				showNotification(messageNotifyId, intent, appName, msgText);
			}
		}
	}

	/**
	 * Returns 1 for a one-to-one chat, 2 for a group chat, 3 for invites and 4 for silent. Any
	 * unlisted body type, or a null event, gives 0.
	 */
	int resolveNotifyType(Events.MessageResult event) {
		int notifyType = 0;
		if (event != null) {
			switch (event.message.packetBuilder.getBodytype()) {
				case 403:
					// Body type 403 is silent when its sender is the system group account, and is
					// otherwise treated as a group message.
					if (event.message.packetBuilder.getSrcid().equals("system.group@chatapp.example")) {
						notifyType = 4;
					} else {
						notifyType = 2;
					}
					break;
				case 0:
				case 1:
				case 3:
				case 2:
				case 5:
				case 404:
				case 401:
				case 409:
				case 414:
				case 421:
				case 412:
				case 424:
					// For these body types the chat id suffix decides the screen. Example: an id
					// ending in the group-chat suffix gives 2, any other id gives 1, and a null id
					// leaves 0.
					if (event.message.chatId != null) {
					if (event.message.chatId.endsWith("#muc@chatapp.example")) {
						notifyType = 2;
					} else {
						notifyType = 1;
					}
				}
					break;
				case 406:
					notifyType = 3;
					break;
				case 416:
				case 405:
				case 407:
				case 418:
					notifyType = 4;
					break;
			}
		}
		return notifyType;
	}

	private Boolean isViewingChat(String jid, int notifyType) {
		if (AppGlobals.deviceId != null && notifyType == AppGlobals.versionCode && jid.equals(AppGlobals.deviceId)) {
			return true;
		}
		return false;
	}

	/**
	 * With clearAll set, the message notification is always cancelled. Otherwise it is cancelled
	 * only when both type and jid match the last recorded message, so clearing some other chat
	 * leaves it in place.
	 */
	@Subscribe
	public void clearNotification(NotifyInfo info) {
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (info.clearAll) {
			notificationManager.cancel(messageNotifyId);
		} else {
			if (info.type == lastNotifyType && info.jid.equals(lastJid)) {
				notificationManager.cancel(messageNotifyId);
			}
		}
	}

    private void showNotification(int notifyId, Intent intent, String appName, String msgText) {
        // The notification id also serves as the request code. FLAG_UPDATE_CURRENT therefore swaps
        // the extras of the existing pending intent, and tapping an older message notification
        // opens the newest chat.
        final PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(appContext);
        builder.setContentTitle(appName);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(msgText);
        builder.setSmallIcon(ResourceIds.DrawableRes.ic_launcher);
        // Tapping the notification also removes it.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.getNotification();
        // BadgeManager gets the built notification before it is posted.
        BadgeManager.getInstance().setBadgeForXiaomi(getApplicationContext(), notification);
        notificationManager.notify(notifyId, notification);
    }

	/**
	 * 判断应用程序是否处于激活状态(非后台模式)
	 * @param packageName 应用程序包名
	 * @return true 处于激活状态，false处于后台状态
	 */
	public boolean isPackageOnTop(String packageName) {
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Asks for at most one task, the topmost, and compares the package of its top activity. An
		// empty list counts as background.
		List<ActivityManager.RunningTaskInfo> runningTopActivity = am.getRunningTasks(1);
		if (runningTopActivity.size()>0 && packageName.equals(runningTopActivity.get(0).topActivity.getPackageName())) {
			return true;
		}else {
			return false;
		}
	}
}
