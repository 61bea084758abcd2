/*
 * Gets a GCM token in the background, stores it with the app version it was issued for and reports
 * it through SiteIT. Incoming pushes become chat updates, in-app banners or system notifications.
 * onReceive hands each push to MessageHandler while keeping the device awake, and each normal path
 * through onHandleIntent releases that wake lock with completeWakefulIntent.
 */
package com.jaltanor.appyou.interfaces;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.E;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.PushAlert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.InAppNotification;

import java.io.IOException;

public class GcmIT extends WakefulBroadcastReceiver {
	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	
	public static void register() {
		// A stored token from another app version is cleared and a matching one is only logged; a
		// new token is requested either way.
		if (AppSettings.getString("deviceToken", null) != null) {
			String verNumber = AppSettings.getString("deviceTokenAppVer", null);
			if (!verNumber.equals(C.appVerNumber())) {
				AppSettings.clear("deviceToken");
				AppSettings.clear("deviceTokenAppVer");
			} else {
				C.LOG("GCM Stored (v%s): %s", verNumber, AppSettings.getString("deviceToken", null));
			}
		}
		
		new E(true) {
			@Override
			protected Object runAsync() {
				try {
					return (InstanceID.getInstance(C.activity())
							.getToken(PROJECT_NUMBER,
									GoogleCloudMessaging.INSTANCE_ID_SCOPE,
									null));
				} catch (IOException e) {
					// The IOException is returned rather than thrown so processResult can tell it
					// from a token string.
					return e;
				}
			}

			@Override
			protected void processResult(Object result) {
				if (result instanceof Exception) {
					C.LOG("GCM Error: %s", result);
				} else {
					String token = (String) result;
					C.LOG("GCM Registered: %s", token);
					// Token and version are stored together so the next register can spot an app
					// update; the server is told of the new token after that.
					AppSettings.set("deviceToken", token);
					AppSettings.set("deviceTokenAppVer", C.appVerNumber());
					new SiteIT(SiteIT.ACTION.UPDATE_DEVICE_TOKEN);
				}
			}
		};
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Pointing the intent at MessageHandler makes the same intent, extras and all, start that
		// service.
		ComponentName comp = new ComponentName(context.getPackageName(),
				MessageHandler.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}

	public static class MessageHandler extends IntentService {

		public MessageHandler() {
			super("MessageHandler");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			final Bundle extras = intent.getExtras();

			// A message with no type is only logged, key by key, and no alert is built.
			if (GoogleCloudMessaging.getInstance(MessageHandler.this)
					.getMessageType(intent) == null) {
				// message without type: just log its contents
				C.LOG("GCM: Received special");
				for (String key : extras.keySet()) {
					C.LOG("- %s: %s", key, extras.get(key) != null ? extras.get(key).toString() : "");
				}
			} else {				
				final PushAlert pushAlert = new PushAlert(extras);
				
				C.LOG(C.SF("GCM: Received | nType: %s, alert: %s", pushAlert.type.toString(), pushAlert.alert));

				// While the app is active a push is shown in-app, or dropped when no one is logged
				// in; otherwise a system notification is posted.
				if (C.appIsActive()) {
					if (!Me.isLoggedIn()) {
						GcmIT.completeWakefulIntent(intent);
						return;
					}

					// UI work runs on the main thread: a MESSAGE joins the pending notifications
					// and refreshes the chat, and any other type shows a banner whose tap selects
					// left-menu item 10.
					C.runOnMain(new Runnable() {
						@Override
						public void run() {
							if (pushAlert.type == PushAlert.Type.MESSAGE) {
								C.pendingNotifications().add(pushAlert);
								M.updateChat();
							} else {
								new InAppNotification(pushAlert.alert) {
									@Override
									protected void action() {
										M.leftMenuSelectItem(10);
										hide();
									}
								};
							}
						}
					});
				} else {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							MessageHandler.this, null);
					
					// The title and text come from the alert's name and message split.
					mBuilder.setContentTitle(pushAlert.getName())
						.setContentText(pushAlert.getMessage())
						.setSmallIcon(R.drawable.icon)
						.setDefaults(Notification.DEFAULT_ALL)
						.setAutoCancel(true);
					
					final Intent notificationIntent = new Intent(
							MessageHandler.this, C.class);
					
					// The parcelable alert travels in the intent, so whatever a tap starts can
					// read it.
					notificationIntent.putExtra("pushAlert", pushAlert);
					
					// A random id keeps notifications from replacing each other. Ids fall in
					// 0..777153776, and repeats are possible. As the request code it gives each
					// notification its own PendingIntent, so a tap delivers that notification's alert.
					final int id = (int) (Math.random() * 777153777);
					final PendingIntent intentToStart = PendingIntent
							.getActivity(MessageHandler.this, id,
									notificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT); // necessary for putExtras

					mBuilder.setContentIntent(intentToStart);
				
					mNotificationManager.notify(id, mBuilder.build());
				}
			}
			GcmIT.completeWakefulIntent(intent);
		}
	}
}
