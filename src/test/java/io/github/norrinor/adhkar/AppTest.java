/*
 * Robolectric tests that drive the app through MainActivity and Scheduler, then inspect the shadow
 * AlarmManager and NotificationManager. Alarms are identified by their PendingIntent request code.
 * fire delivers one alarm and returns the notification it posts, and hoursTo measures how far
 * ahead the re-armed alarm sits.
 */
package io.github.norrinor.adhkar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager am = app.getSystemService(AlarmManager.class);
    NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * setup runs the activity through create, start and resume; a null argument leaves that extra
     * absent, so saved settings are used.
     */
    void start(String config, String adhan) {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("config", config).putExtra("adhan", adhan)).setup();
    }

    /**
     * Keyed by request code in sorted order, so the tests can compare key sets; alarms sharing a
     * code keep only the last one.
     */
    Map<Integer, ScheduledAlarm> alarms() {
        Map<Integer, ScheduledAlarm> m = new TreeMap<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) m.put(shadowOf(a.operation).getRequestCode(), a);
        return m;
    }

    /**
     * Rounds to whole hours, so a few minutes of drift still matches.
     */
    long hoursTo(int id) { return Math.round((alarms().get(id).triggerAtTime - System.currentTimeMillis()) / 3.6e6); }

    /**
     * Notifications are cleared first so that index 0 is the one this alarm posts. The broadcast
     * only runs once the main looper idles.
     */
    Notification fire(int id) {
        nm.cancelAll();
        shadowOf(am).fireAlarm(alarms().get(id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test public void startArmsFromExtrasThenFromSavedSettings() {
        // A fresh app has no saved settings, so nothing is armed.
        start(null, null);
        assertTrue(alarms().isEmpty());
        start("{\"morning\":true,\"salawat\":true}", "{\"enabled\":true}");
        assertEquals(Set.of(1, 3, 11, 12, 13, 14, 15), alarms().keySet());
        for (ScheduledAlarm a : alarms().values()) am.cancel(a.operation);
        // All alarms were cancelled, yet starting without extras restores the same set, which
        // shows the settings were saved.
        start(null, null);
        assertEquals(Set.of(1, 3, 11, 12, 13, 14, 15), alarms().keySet());
    }

    @Test public void reminderShowsAndComesAgain() {
        // The morning time is set to the current HH:MM, so firing alarm 1 re-arms it 24 hours
        // ahead.
        start(String.format("{\"morning\":true,\"morningTime\":\"%tR\",\"salawat\":true}", new Date()), null);
        Notification n = fire(3);
        assertEquals("reminders", n.getChannelId());
        assertEquals("الصلاة على النبي ﷺ", n.extras.getString(Notification.EXTRA_TITLE));
        // Alarm 3 re-arms about one hour after it fires.
        assertEquals(1, hoursTo(3));
        n = fire(1);
        assertEquals("صباح الخير، يلا نحصّن يومنا بأذكار الصباح", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(24, hoursTo(1));
    }

    @Test public void adhanSoundsAndNextIsArmed() {
        // خط طول يجعل الظهر قبل ساعتين، فيُجدول للغد
        Calendar now = Calendar.getInstance();
        // Dhuhr ≈ 12 + tz − lng/15, so this longitude puts it at 12 + tz − (14 + tz − hour) = hour
        // − 2, two hours ago. ZONE_OFFSET excludes daylight saving.
        double lng = 15 * (14 + now.get(Calendar.ZONE_OFFSET) / 3.6e6 - now.get(Calendar.HOUR_OF_DAY));
        start(null, "{\"enabled\":true,\"lat\":0,\"lng\":" + lng + "}");
        Notification n = fire(12);
        assertEquals("أذان الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://io.github.norrinor.adhkar/raw/adhan2",
                nm.getNotificationChannel(n.getChannelId()).getSound().toString());
        assertNotEquals(0, app.getResources().getIdentifier("adhan2", "raw", app.getPackageName()));
        // The next dhuhr is tomorrow, about 22 hours away; the one-hour tolerance absorbs the
        // equation of time and the minutes.
        assertEquals(22, hoursTo(12), 1);
    }

    @Test public void settingsSwitchAlarmsOff() {
        Scheduler.applyConfig(app, "{\"morning\":true,\"evening\":true,\"salawat\":true}");
        Scheduler.applyAdhan(app, "{\"enabled\":true,\"prayers\":{\"asr\":false}}");
        // Turning asr off removes alarm 13 and leaves the other adhan alarms.
        assertEquals(Set.of(1, 2, 3, 11, 12, 14, 15), alarms().keySet());
        Scheduler.applyConfig(app, "{\"morning\":true,\"salawat\":true,\"salawatEvery\":20}");
        Scheduler.applyAdhan(app, "{\"enabled\":false}");
        assertEquals(Set.of(1), alarms().keySet());
        Scheduler.applyAdhan(app, "{\"enabled\":true,\"lat\":90}");
        // At latitude 90 only alarm 12 survives, because dhuhr is the one time that does not go
        // through arc.
        assertEquals(Set.of(1, 12), alarms().keySet());
    }

    static void at(String hhmm, double h) {
        // Parses "HH:MM" into minutes and allows two minutes of error against hours × 60.
        assertEquals(hhmm, Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)), h * 60, 2);
    }

    /**
     * Cairo's coordinates with a 19.5° fajr angle and a 17.5° isha angle.
     */
    static PrayerTimes.Times cairo(Calendar d, double ishaMin, int asrFactor) {
        return PrayerTimes.compute(d, 30.0444, 31.2357, 19.5, 17.5, ishaMin, asrFactor);
    }

    @Test public void prayerTimesForCairo() {
        Calendar d = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        d.set(2026, Calendar.JUNE, 21);
        PrayerTimes.Times t = cairo(d, 0, 1);
        at("04:08", t.fajr); at("12:57", t.dhuhr); at("16:32", t.asr); at("19:59", t.maghrib); at("21:33", t.isha);
        // Asr factor 2 pushes asr later than factor 1 does, to 17:50.
        at("17:50", cairo(d, 0, 2).asr);
        assertEquals(t.maghrib + 1.5, cairo(d, 90, 1).isha, 1e-9);
        d.set(2026, Calendar.DECEMBER, 16);
        t = cairo(d, 0, 1);
        at("05:11", t.fajr); at("11:51", t.dhuhr); at("14:39", t.asr); at("16:57", t.maghrib); at("18:20", t.isha);
    }
}
