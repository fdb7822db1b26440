/*
 * Drives the alarm path end to end under Robolectric: start turns the gps and unit system
 * properties into a last known location and a unit preference, then fireAlarm schedules, fires and
 * waits for the alarm's work, and every posted notification is printed as title and text.
 * AlarmReceiverTest calls setFix and fireAlarm as well.
 */
package com.weather.weatherradar.forcast.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start, under Robolectric as the host: it plays Android's part only. It sets the app's alarm as its settings
 * would, takes the device's state from the command line, fires the alarm and prints each notification posted.
 * With the stand-in running (the build starts it): mvn test -Dtest=AlarmStart [-Dgps=LAT,LON] [-Dunit=Imperial]
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty("gps") != null) {
            // -Dgps=51.5,-0.12 gives latitude 51.5 and longitude -0.12; a value without a comma
            // throws ArrayIndexOutOfBoundsException.
            String[] fix = System.getProperty("gps").split(",");
            setFix(context, Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        }
        if (System.getProperty("unit") != null) {
            // Stored as given; a unit other than Metric or Imperial makes the alarm post nothing.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("temparature_unit", System.getProperty("unit")).commit();
        }
        for (Notification posted : fireAlarm(context, 0).getAllNotifications()) {
            System.out.println(posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    static void setFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Must come before the alarm fires, because GPSTracker reads the last known location only
        // when it is constructed.
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Sets the repeating alarm under this id, fires it as Android would and lets the chained requests finish. */
    static ShadowNotificationManager fireAlarm(Context context, int id) throws Exception {
        // Scheduling is needed only to obtain the PendingIntent, whose intent is then broadcast at
        // once without waiting for the trigger time.
        new AlarmReceiver().setRepeatAlarm(context, id, Calendar.getInstance());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowNotificationManager posted = shadowOf(context.getSystemService(NotificationManager.class));
        int[] postedAtEnd = {-1};
        // Android keeps the device awake for the alarm only until its broadcast ends
        context.sendOrderedBroadcast(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent(), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Runs once the ordered broadcast has finished, so it records how many
                // notifications had been posted by then.
                postedAtEnd[0] = posted.size();
            }
        }, null, 0, null, null);
        // The broadcast, then three requests: each result, delivered on the main looper, may start the next.
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the empty task
            // completes only after every background task queued before it; a hung request ends in
            // a TimeoutException after 30 seconds.
            queued.get(30, TimeUnit.SECONDS);
        }
        // Delivers the last request's result on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("posted when the broadcast ended", posted.size(), postedAtEnd[0]);
        return posted;
    }
}
