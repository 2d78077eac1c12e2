/*
 * Exercises the push side under Robolectric: a started message service must post one notification
 * whose tap opens MainActivity with the message's fields, the token service must log that it got a
 * token, and DatabaseHelper.saveRecord must write one row. Each test starts its service itself
 * with buildService and startCommand.
 */
package com.brirovo.kiddopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Robolectric's application, used for the notification manager and the database path.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dataMessagePostsANotificationThatOpensMainActivity() {
        // startCommand hands this intent, extras included, to the service's onStartCommand.
        Intent message = new Intent().putExtra("title", "Diary").putExtra("message", "New entry for Asha")
                .putExtra("category", "diary").putExtra("child_nid", "42").putExtra("child_name", "Asha").putExtra("id", "5");
        Robolectric.buildService(MyAndroidFirebaseMsgService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("raabta_chat", notification.getChannelId());
        assertEquals("Diary", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New entry for Asha", notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is the one wrapped in the notification's PendingIntent, i.e. what a tap
        // would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The title travels under the extra "New Task" and the text under "TEXT"; joining all five
        // with spaces checks them in one assertion.
        assertEquals("New entry for Asha Diary diary 42 Asha", tap.getStringExtra("TEXT") + " " + tap.getStringExtra("New Task")
                + " " + tap.getStringExtra("category") + " " + tap.getStringExtra("child_nid") + " " + tap.getStringExtra("child_name"));

        // A second message before the first is tapped: its notification opens the second child.
        message.putExtra("message", "New entry for Ravi").putExtra("child_nid", "43").putExtra("child_name", "Ravi");
        Robolectric.buildService(MyAndroidFirebaseMsgService.class, message).create().startCommand(0, 1);
        // Reading the first listed notification again must show the second message's extras, so a
        // tap intent still holding the first message's extras fails here.
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("New entry for Ravi 43 Ravi", tap.getStringExtra("TEXT") + " " + tap.getStringExtra("child_nid")
                + " " + tap.getStringExtra("child_name"));
    }

    @Test
    public void tokenRefreshLogsThatATokenWasReceived() {
        // No intent is given; starting the service alone must produce the log line.
        Robolectric.buildService(MyAndroidFirebaseInstanceIdService.class).create().startCommand(0, 1);

        // Matches the exact text, so the logged message must be that fixed phrase and not one
        // carrying the token value.
        assertTrue(ShadowLog.getLogsForTag("MyAndroidFCMIIDService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: received")));
    }

    @Test
    public void saveRecordStoresTheNotificationWithItsCountAsANumber() {
        // The count is passed as the text "3"; the row is then read straight from the database
        // file, read-only, not through DatabaseHelper.
        new DatabaseHelper(context).saveRecord("n1", "diary", "Diary", "42", "Asha", "New entry", "3");

        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("Notification_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = database.rawQuery("SELECT not_id, category, title, child_nid, child_name, message, messagecount,"
                + " typeof(messagecount) FROM notificationtable", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            for (int i = 0; i < 6; i++) {
                assertEquals(new String[]{"n1", "diary", "Diary", "42", "Asha", "New entry"}[i], row.getString(i));
            }
            assertEquals(3, row.getInt(6));
            // typeof gives SQLite's storage class, so "integer" proves the count was stored as a
            // number; getInt alone would convert the text "3" and pass either way.
            assertEquals("integer", row.getString(7));
        }
        database.close();
    }
}
