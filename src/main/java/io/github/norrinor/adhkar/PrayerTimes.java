/*
 * Computes one day's prayer times for a place as fractional local clock hours, using low-precision
 * formulas for the sun's declination and the equation of time at local noon. Dhuhr is solar noon,
 * and the other prayers are offset from it by the hour angle that arc gives for each prayer's sun
 * altitude.
 */
package io.github.norrinor.adhkar;

import static java.lang.Math.*;

import java.util.Calendar;

/** مواقيت الصلاة ليوم ومكان، من ميل الشمس ومعادلة الزمن. */
class PrayerTimes {

    static class Times {
        double fajr, dhuhr, asr, maghrib, isha;

        /**
         * Hours count from the day's local midnight, so 12.5 gives midnight plus 45,000,000 ms; a
         * value past 24 lands on the next day.
         */
        long millis(double hours, Calendar day) { return midnight(day) + round(hours * 3_600_000); }
    }

    static long midnight(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static Times compute(Calendar day, double lat, double lng, double fajrDeg, double ishaDeg, double ishaMin, int asrFactor) {
        long mid = midnight(day);
        // The offset is read at midday, so a daylight-saving change around midnight does not shift
        // the whole day.
        double tz = day.getTimeZone().getOffset(mid + 43_200_000L) / 3_600_000.0;
        // أيام منذ J2000 عند الزوال المحلي
        double d = (mid + (tz + 12 - lng / 15) * 3_600_000) / 86_400_000 - 10957.5;
        double g = toRadians(357.529 + 0.98560028 * d), q = 280.459 + 0.98564736 * d;
        double l = toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g)), e = toRadians(23.439 - 0.00000036 * d);
        double dec = asin(sin(e) * sin(l)), la = toRadians(lat);
        double eqt = q / 15 - toDegrees(atan2(cos(e) * sin(l), cos(l))) / 15;
        // q keeps growing with d, so eqt is wrapped to within 12 hours of zero before it is used.
        eqt -= 24 * round(eqt / 24);
        Times t = new Times();
        t.dhuhr = 12 + tz - lng / 15 - eqt;
        t.fajr = t.dhuhr - arc(-fajrDeg, la, dec);
        t.maghrib = t.dhuhr + arc(-0.833, la, dec);
        // A positive ishaMin overrides the isha angle; for example, 90 gives maghrib + 1.5 hours.
        t.isha = ishaMin > 0 ? t.maghrib + ishaMin / 60 : t.dhuhr + arc(-ishaDeg, la, dec);
        // العصر: ظل الشيء = asrFactor × طوله + ظله عند الزوال
        t.asr = t.dhuhr + arc(toDegrees(atan(1 / (asrFactor + tan(abs(la - dec))))), la, dec);
        return t;
    }

    // الساعات بين الزوال وارتفاع الشمس alt
    static double arc(double alt, double la, double dec) {
        // Solves cos H = (sin alt − sin lat·sin dec) / (cos lat·cos dec) and converts degrees to
        // hours at 15 per hour. Near the poles the quotient leaves [−1, 1] and acos returns NaN.
        return toDegrees(acos((sin(toRadians(alt)) - sin(la) * sin(dec)) / (cos(la) * cos(dec)))) / 15;
    }
}
