package io.github.norrinor.adhkar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** يؤذّن عند حلول الصلاة بصوت المؤذن المختار، ثم يجدول الأذان التالي. */
public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String prayer = i.getStringExtra("prayer");
        int m = i.getIntExtra("muezzin", 2);
        // صوت القناة يثبت عند إنشائها، فلكل مؤذن قناته
        ReminderReceiver.notify(c, "adhan" + m, "الأذان", "أذان " + prayer, "حان الآن موعد صلاة " + prayer,
                Uri.parse("android.resource://" + c.getPackageName() + "/raw/adhan" + m));
        Scheduler.rescheduleAdhan(c);
    }
}
