/*
 * Posts a local notification when it receives the broadcast action ending in vp_notif_1, and
 * ignores any other action. onReceive stores the context in a field before calling
 * showNotification, which reads it. The notification opens SplashActivity with the job id as an
 * extra, and its text is chosen from that id.
 */
package com.obbeno.primeapp.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SplashActivity;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("com.obbeno.primeapp.receivers.vp_notif_1")) {
			showNotification(1);
		}
	}
	
	/**
	 * Depends on the context field set by onReceive; called on a fresh instance, context is still
	 * null.
	 */
	public void showNotification(int notificationJobId) {
        Intent launchIntent = new Intent(context,SplashActivity.class); 
        launchIntent.putExtra("notification_job_id", notificationJobId);
        // Request code 0 with FLAG_ONE_SHOT makes the pending intent usable only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("ObbeNo Prime");
        //Show the entire body of text if the notification is big and expandable
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(getNotificationText(notificationJobId)));  
        mBuilder.setContentText(getNotificationText(notificationJobId));
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(resultPendingIntent);
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The job id doubles as the notification id, so posting the same job again replaces the
        // earlier notification.
        notificationManager.notify(notificationJobId, mBuilder.build());
        
	}
	
	private String getNotificationText(int notificationJobId) {
		String text = null;
		switch(notificationJobId) {
			// Only job 1 has specific expiry text; every other id gets the default promotional
			// line.
			case 1 :
				text = "Your 60 minutes of free internet access is expired! Keep using Obbeno Prime to get more";
				break;
			default:
				text = "Enjoy full movies on Obbeno Prime.";
		}
		
		return text;
	}
}
