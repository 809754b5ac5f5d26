/*
 * Stores reminder and adhan settings as JSON strings in one shared-preferences file and turns them
 * into AlarmManager broadcasts. applyConfig and applyAdhan save the JSON, then call reschedule or
 * rescheduleAdhan. Those read the JSON back, cancel earlier alarms by request code and set new
 * ones. Reminder alarms use codes 1–3 and go to ReminderReceiver; adhan alarms use codes 11–15 and
 * go to AdhanReceiver. Each alarm is one-shot; the salawat reminder carries its interval in the
 * "repeat" extra.
 */
package io.github.norrinor.adhkar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;

/** جدولة التذكيرات + الأذان بـ AlarmManager. */
public class Scheduler {

    /**
     * Both settings share this prefs file: reminder JSON is stored under KEY, adhan JSON under the
     * literal "adhan".
     */
    static final String PREFS = "reminder_cfg";
    static final String KEY = "json";

    // ===== جدولة التذكيرات (SharedPrefs) =====
    static void applyConfig(Context c, String json) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
        reschedule(c);
    }

    /**
     * The intent carries no extras, but PendingIntent matching ignores extras, so the same request
     * code and receiver class still find the alarm that setAlarm registered.
     */
    static void cancel(Context c, int id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, id,
                new Intent(c, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }

    static void setAlarm(Context c, int id, long when, String title, String body, long repeatMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, ReminderReceiver.class);
        i.putExtra("title", title); i.putExtra("body", body); i.putExtra("repeat", repeatMs);
        PendingIntent pi = PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The exact call can throw SecurityException when exact alarms are not permitted; the
        // fallback sets an inexact alarm for the same time.
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
        catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
    }

    /**
     * Parses "HH:mm" onto today's date with zero seconds. Example: at 07:00 with "06:00", today's
     * 06:00 has passed, so the result is tomorrow at 06:00; a time exactly equal to now also rolls
     * over. Malformed input throws, and reschedule's catch swallows it.
     */
    static long nextOccurrence(String hhmm) {
        String[] p = hhmm.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(p[1]));
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static void reschedule(Context c) {
        String json = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (json == null) return; // لا توجد إعدادات محفوظة بعد
        try {
            JSONObject o = new JSONObject(json);
            // All three codes are cleared first, so a reminder switched off in the new config also
            // loses its old alarm.
            cancel(c, 1); cancel(c, 2); cancel(c, 3);
            if (o.optBoolean("morning"))
                setAlarm(c, 1, nextOccurrence(o.optString("morningTime", "06:00")),
                        "أذكار الصباح ☀️", "صباح الخير، يلا نحصّن يومنا بأذكار الصباح", 0);
            if (o.optBoolean("evening"))
                setAlarm(c, 2, nextOccurrence(o.optString("eveningTime", "17:00")),
                        "أذكار المساء 🌙", "يلا نختم يومنا بأذكار المساء", 0);
            // salawatEvery is in minutes, and values below 30 schedule nothing. Example: 45 gives
            // a first firing at now + 2,700,000 ms and passes the same value as the repeat
            // interval.
            int every = o.optInt("salawatEvery", 60);
            if (o.optBoolean("salawat") && every >= 30)
                setAlarm(c, 3, System.currentTimeMillis() + every * 60_000L,
                        "الصلاة على النبي ﷺ",
                        "اللهم صل وسلم وبارك على سيدنا محمد 🤍", every * 60_000L);
        } catch (Exception ignored) {}
    }

    // ===== جدولة الأذان =====
    static void applyAdhan(Context c, String json) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("adhan", json).apply();
        rescheduleAdhan(c);
    }

    static void rescheduleAdhan(Context c) {
        String json = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adhan", null);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // ألغِ كل منبهات الأذان السابقة (IDs 11-15)
        for (int i = 11; i <= 15; i++) {
            PendingIntent pi = PendingIntent.getBroadcast(c, i,
                    new Intent(c, AdhanReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        }
        // Cancellation runs before this check, so leftover adhan alarms are removed even when no
        // adhan settings are saved.
        if (json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            if (!o.optBoolean("enabled")) return;
            // Missing fields fall back to fixed coordinates, angles and factors, which are passed
            // unchanged to PrayerTimes.compute.
            double lat = o.optDouble("lat", 30.0444), lng = o.optDouble("lng", 31.2357);
            double fa = o.optDouble("fajrDeg", 19.5), is = o.optDouble("ishaDeg", 17.5), im = o.optDouble("ishaMin", 0);
            int asrF = o.optInt("asrFactor", 1), muezzin = o.optInt("muezzin", 2);
            JSONObject en = o.optJSONObject("prayers");
            // حسابات اليوم من التطبيق (PrayerTimes) → نحوّل لحظتها إلى وقت نظام
            Calendar today = Calendar.getInstance();
            PrayerTimes.Times t = PrayerTimes.compute(today, lat, lng, fa, is, im, asrF);
            String[] names = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
            String[] keys = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
            double[] hs = {t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
            long now = System.currentTimeMillis();
            for (int i = 0; i < 5; i++) {
                // && binds tighter than ||. A prayer is skipped when its flag in "prayers" is
                // false (an absent flag counts as enabled) or when its computed time is NaN.
                if (en != null && !en.optBoolean(keys[i], true) || Double.isNaN(hs[i])) continue;
                long when = t.millis(hs[i], today);
                if (when <= now) { // فات اليوم → جدولة لغداً
                    // A passed time is recomputed from tomorrow's date instead of adding 24 hours,
                    // and a NaN result for tomorrow drops that prayer.
                    Calendar tm = (Calendar) today.clone(); tm.add(Calendar.DAY_OF_YEAR, 1);
                    PrayerTimes.Times t2 = PrayerTimes.compute(tm, lat, lng, fa, is, im, asrF);
                    double[] h2 = {t2.fajr, t2.dhuhr, t2.asr, t2.maghrib, t2.isha};
                    if (Double.isNaN(h2[i])) continue;
                    when = t2.millis(h2[i], tm);
                }
                // Request code 11+i gives each prayer one fixed slot, so a new schedule replaces
                // the old alarm instead of adding a second one.
                setAdhanAlarm(c, 11 + i, when, names[i], muezzin);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Mirrors setAlarm for AdhanReceiver, passing the prayer name and muezzin number as extras,
     * with the same exact-then-inexact fallback.
     */
    static void setAdhanAlarm(Context c, int id, long when, String prayerName, int muezzin) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, AdhanReceiver.class);
        i.putExtra("prayer", prayerName); i.putExtra("muezzin", muezzin);
        PendingIntent pi = PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
        catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
    }
}
