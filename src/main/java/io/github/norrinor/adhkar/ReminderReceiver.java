/*
 * Posts a notification when a reminder alarm fires, then arms the next one. A positive repeat
 * extra re-arms alarm 3 that many milliseconds from now with the same text. Otherwise
 * Scheduler.reschedule re-arms from saved settings.
 */
package io.github.norrinor.adhkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

/** يعرض التذكير عند حلول منبهه ثم يعيد جدولته. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String title = i.getStringExtra("title"), body = i.getStringExtra("body");
        // A missing extra reads as 0, which takes the reschedule branch.
        long repeat = i.getLongExtra("repeat", 0);
        notify(c, "reminders", "التذكيرات", title, body, null);
        // الصباح والمساء لليوم التالي من المحفوظ
        if (repeat > 0) Scheduler.setAlarm(c, 3, System.currentTimeMillis() + repeat, title, body, repeat);
        else Scheduler.reschedule(c);
    }

    /**
     * The channel is created on every call, but an existing Android channel keeps its first sound.
     * The notification id is the title's hash, so a repeat with the same title replaces the
     * earlier notification.
     */
    static void notify(Context c, String channel, String name, String title, String body, Uri sound) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_HIGH);
        if (sound != null) ch.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        nm.createNotificationChannel(ch);
        nm.notify(title.hashCode(), new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title).setContentText(body).build());
    }
}
