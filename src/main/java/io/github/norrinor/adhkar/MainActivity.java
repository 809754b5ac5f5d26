/*
 * Arms the reminder and adhan alarms at launch. Each JSON extra that is present is applied as new
 * settings; an absent one falls back to rescheduling from saved settings. Then the app asks for
 * notification permission.
 */
package io.github.norrinor.adhkar;

import android.app.Activity;
import android.os.Bundle;

/** البداية: الإعدادات JSON من النية، وإلا المحفوظة. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String cfg = getIntent().getStringExtra("config"), adhan = getIntent().getStringExtra("adhan");
        if (cfg != null) Scheduler.applyConfig(this, cfg); else Scheduler.reschedule(this);
        if (adhan != null) Scheduler.applyAdhan(this, adhan); else Scheduler.rescheduleAdhan(this);
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
    }
}
