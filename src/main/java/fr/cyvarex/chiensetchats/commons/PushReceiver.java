/*
 * Turns an incoming push broadcast into a notification about one pet. onReceive copies the
 * message, pet name and type extras and queues a NotificationBuilder on a single background
 * thread. The builder looks the pet up, updates and saves its embrittlement state, sets the
 * FRAGILE flag and posts a notification that opens MainActivity. An unknown pet yields nothing,
 * and exceptions are printed and dropped.
 */
package fr.cyvarex.chiensetchats.commons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.objects.Animal;
import fr.cyvarex.chiensetchats.ui.MainActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushReceiver extends BroadcastReceiver implements Constants{

	/**
	 * Single shared worker thread: jobs run one at a time, in arrival order, off the main thread
	 * that runs onReceive.
	 */
	private static final ExecutorService sThreadPool = Executors.newSingleThreadExecutor();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String message = intent.getStringExtra(PARAM_MESSAGE);
			String petName = intent.getStringExtra(PARAM_PET_NAME);

			String type = intent.getStringExtra(PARAM_TYPE_NOTIF);
			sThreadPool.submit(new NotificationBuilder(context, petName, type, message));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class NotificationBuilder implements Runnable {

		private Context context;
		private String message, petName, typeNotif;
		private NotificationManager notificationManager;

		public NotificationBuilder(Context context, String petName, String typeNotif, String message) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			this.context = context;
			this.message = message;
			this.petName = petName;
			this.typeNotif = typeNotif;
		}

		@Override
		public void run() {
			try {

				Animal animalEntity = Animal.getByName(context, petName);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
				builder.setContentTitle(String.format(Locale.US, Constants.PARAM_TITLE_NOTIF, petName));
				builder.setDefaults(Notification.DEFAULT_ALL);
				builder.setSmallIcon(R.drawable.placeholder_dog);
				builder.setContentText(message);

				builder.setAutoCancel(true);

				if (animalEntity != null) {
					// A null type throws here and is caught below. The six-month type resets the
					// level to 1; any other type raises it to 2 only if the pet had already sent,
					// otherwise the level is left as is.
					if(typeNotif.equals(PARAM_SIX_MONTH)) {
						animalEntity.setEmbrittlement(1);
						animalEntity.setHasSentEmbrittlement(false);
					}
					else {
						if(animalEntity.hasSentEmbrittlement()) {
							animalEntity.setEmbrittlement(2);
							animalEntity.setHasSentEmbrittlement(false);
						} 
					}
					animalEntity.update(context);


					SimpleStorage.setBoolean(this.context, FRAGILE, true);
					Intent intent = new Intent(this.context, MainActivity.class);
					intent.putExtra(WHICH_MENU_ITEM, 1);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// The time-based request code, and the notify id below, keep notifications
					// from different milliseconds apart, so FLAG_UPDATE_CURRENT does not rewrite
					// an earlier one's extras.
					builder.setContentIntent(PendingIntent.getActivity(this.context,
							(int) System.currentTimeMillis(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT));

					notificationManager.notify((int) System.currentTimeMillis(), builder.build());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
