/*
 * Manual harness run as a test. It starts the app with the config and adhan system properties and
 * prints every scheduled alarm with its trigger date, time and extras. It then sends each alarm at
 * once, whatever its trigger time, and prints the notifications that result.
 */
package io.github.norrinor.adhkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Starts the app with -Dconfig and -Dadhan, prints its alarms, fires them and prints the notifications. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unset property passes null, so MainActivity falls back to saved settings, and a fresh
        // app has none.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("config", System.getProperty("config")).putExtra("adhan", System.getProperty("adhan"))).setup();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Sends only queue the broadcasts, so alarms that receivers re-arm do not join this loop.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            System.out.printf("alarm %tF %<tR %s%n", a.triggerAtTime, shadowOf(a.operation).getSavedIntent().getExtras());
            a.operation.send(); // delivered when the main looper idles
        }
        // Running the queued broadcasts here posts all the notifications before they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification " + n.getChannelId() + ": " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT));
    }
}
