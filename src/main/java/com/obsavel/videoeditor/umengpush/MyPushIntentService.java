/*
 * An IntentService that turns an incoming push intent into a notification, on its worker thread.
 * The "type" extra must match a kind whose switch in VideoEditorPrefs is on; otherwise nothing is
 * shown. The notification opens AlbumActivity with either the pushed moment or a page index. The
 * index also serves as the request code and notification id, so each kind keeps a single
 * notification.
 */
package com.obsavel.videoeditor.umengpush;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.activity.AlbumActivity;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;

/**
 * Receives a push message (extras "type": "version" or "moment", "title", "text") and shows it as
 * a notification that opens the gallery: a version notice on its first page ("index" 1), a moment
 * notice on that moment's day (a "moment" extra) or else on the moments page ("index" 2). Each
 * kind is shown only while its switch in the notification settings is on.
 */
public class MyPushIntentService extends IntentService {

    /**
     * On Android O and later, every notification is posted to this one channel.
     */
    private static final String CHANNEL_ID = "push";

    public MyPushIntentService() {
        super("MyPushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent, which is ignored.
        if (intent == null) {
            return;
        }
        String type = intent.getStringExtra("type");
        int index;
        if ("version".equals(type) && VideoEditorPrefs.isVersionPushMessage(this)) {
            index = 1;
        } else if ("moment".equals(type) && VideoEditorPrefs.isMomentPushMessage(this)) {
            index = 2;
        } else {
            return;
        }
        Intent open = new Intent(this, AlbumActivity.class);
        Parcelable moment = intent.getParcelableExtra("moment");
        // A pushed moment takes precedence, so the activity gets "moment" and no "index".
        if (moment != null) {
            open.putExtra("moment", moment);
        } else {
            open.putExtra("index", index);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the index as the request code gives each kind its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces that kind's extras with the newest push.
        PendingIntent pending = PendingIntent.getActivity(this, index, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so doing it on
            // every push is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.vbase_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Falls back to a system icon when the application declares none.
        builder.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // A new notice of the same kind replaces the earlier one, because both share the id.
        manager.notify(index, builder.build());
    }
}
