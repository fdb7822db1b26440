/*
 * Sets the repeating alarm again after a device restart and ignores any other broadcast action it
 * receives.
 */
package com.weather.weatherradar.forcast.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Enabled while an alarm is set; after a reboot it sets the app's alarm (request code 0) again from now. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Starts from the current time, since AlarmManager alarms do not survive a reboot.
            new AlarmReceiver().setRepeatAlarm(context, 0, Calendar.getInstance());
        }
    }
}
