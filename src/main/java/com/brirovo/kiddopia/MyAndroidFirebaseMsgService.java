/*
 * Turns each incoming Firebase data message into a system notification that opens MainActivity.
 * onMessageReceived copies the payload's title, message, category, child_nid and child_name into
 * instance fields and then calls createNotification, which reads those fields, so they must be set
 * first. createNotification wraps the fields as extras in a PendingIntent and posts the
 * notification. On Android O and later it goes through notification channels; older releases use a
 * plain builder with the default notification sound.
 */
package com.brirovo.kiddopia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService
{
    /**
     * These fields are shared between the two methods and overwritten by each message; a missing
     * payload key sets a field to null, even one that starts as an empty string.
     */
    String title,text,category="",child_name="",child_nid="";
    private static final String TAG = "MyAndroidFCMService";
     public static final String CHANNEL_ID = "raabta_chat";
    public static final String ANDROID_CHANNEL_ID = "com.brirovo.coolgurukul";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    private NotificationManager mManager;
    public static final int NOTIFICATION_ID = 10001;
    Notification notification;
    Context context;




    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {

        title = remoteMessage.getData().get("title");
        text = remoteMessage.getData().get("message");
        category=remoteMessage.getData().get("category");
        child_nid=remoteMessage.getData().get("child_nid");
        child_name=remoteMessage.getData().get("child_name");

        Log.e("NotificationData", "message" + text);
        Log.e("NotificationData", "child_nid" + child_nid);
        Log.e("NotificationData", "title" + title);
        Log.e("NotificationData", "category" + category);



        String idValue = remoteMessage.getData().get("id");
        // A missing id becomes 0 and "7" becomes 7; a non-numeric value such as "abc" throws
        // NumberFormatException before any notification is built.
        int id = idValue == null ? 0: Integer.valueOf(idValue);
        // msg only appears in log lines; the notification content comes from the fields set above.
        createNotification(remoteMessage.getData().toString(),id,this);
    }


                private void createNotification(String msg,int id,Context context)
                {
                    Log.d(TAG, "Notification: createNotification"+msg);
                    // Extras carry the payload to MainActivity under these keys, with the title
                    // under "New Task". CLEAR_TOP closes any activities above an existing
                    // MainActivity in the task.
                    Intent activityIntent = new Intent(this, MainActivity.class);
                    activityIntent.putExtra("TEXT",text);
                    activityIntent.putExtra("New Task",title);
                    activityIntent.putExtra("category",category);
                    activityIntent.putExtra("child_nid",child_nid);
                    activityIntent.putExtra("child_name",child_name);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 and the same target give every message the same PendingIntent
                    // identity, because extras are not part of it, so FLAG_UPDATE_CURRENT puts this
                    // message's extras in it. FLAG_ONE_SHOT lets it be sent only once.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    // Taken from the passed context, which is this service when called from
                    // onMessageReceived.
                    mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mManager == null)

                    {
                        Log.d(TAG, "Notification if: "+msg);
                        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    }
                    // Only the pre-O builder uses this sound; on O and later, sound follows the
                    // channel.
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    /* Android Oreo and above notifications  */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                        androidChannel.enableLights(true);
                        androidChannel.enableVibration(true);
                        androidChannel.setLightColor(Color.GREEN);
                        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        Log.d(TAG, "Notification SDK_INT: "+msg);
                        // When ANDROID_CHANNEL_ID is not registered yet, it is created with high
                        // importance, and a notification is posted through it as well.
                        if (mManager.getNotificationChannel(ANDROID_CHANNEL_ID) == null) /* Create channel if not exist */
                        {

                            androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                            androidChannel.enableVibration(true);
                            // The pattern alternates off and on durations in milliseconds: wait
                            // 100, vibrate 200, pause 300, vibrate 400, and so on.
                            androidChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                            mManager.createNotificationChannel(androidChannel);
                            notification = new Notification.Builder(context, ANDROID_CHANNEL_ID).setContentTitle(title).setContentIntent(contentIntent)
                                    .setContentText(text).setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher_round).build();
                            // Posted under NOTIFICATION_ID, the same id used below, so the later
                            // notify replaces this one.
                            mManager.notify(NOTIFICATION_ID, notification);



                        }
                        Log.d(TAG, "Notification builder: "+msg);
                        // The app-named channel is requested on every message. For an id that
                        // already exists, createNotificationChannel keeps the importance and
                        // vibration it was created with. Settings here only take effect where the
                        // channel does not exist yet.
                        androidChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

                        androidChannel.enableLights(true);
                        androidChannel.setLightColor(Color.RED);
                        androidChannel.enableVibration(true);
                        androidChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        mManager.createNotificationChannel(androidChannel);

                        notification = new Notification.Builder(context, CHANNEL_ID).setContentTitle(title).setContentIntent(contentIntent)
                                .setContentText(text).setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher_round).build();

                        // Every message on O and later uses the fixed id 10001, so a new message
                        // replaces the previous notification instead of adding another.
                        mManager.notify(NOTIFICATION_ID, notification);

                        Log.d(TAG, "Notification notification: "+msg);

                    }
                    else
                    {
                        // This constructor takes no channel and serves releases before O.
                        Notification.Builder notificationBuilder = new Notification.Builder(context);
                        notificationBuilder.setContentTitle(title)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .setContentText(text)
                                .setSound(sound)
                                .setSmallIcon(R.mipmap.ic_launcher_round)
                                .setOngoing(true);

                        // setOngoing keeps the notification from being swiped away; auto-cancel
                        // still removes it when tapped.
                        notification = notificationBuilder.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        // Uses id 0 rather than NOTIFICATION_ID, so on older releases each new
                        // message also replaces the previous one.
                        mManager.notify(0, notification);
                    }
                }
            }
