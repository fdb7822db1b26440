/*
 * Runs AlarmReceiver under Robolectric and checks it through shadows: scheduled alarms and their
 * PendingIntent extras, the boot receiver's enabled state, and, through AlarmStart.fireAlarm, the
 * notifications a fired alarm posts. Weather answers come over the network from the local service
 * the build starts, while preferences, connectivity and location are set in each test before
 * firing.
 */
package com.weather.weatherradar.forcast.service;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static com.weather.weatherradar.forcast.service.AlarmStart.fireAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.weather.weatherradar.forcast.R;
import com.weather.weatherradar.forcast.Utils.HttpUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Setting, cancelling and restoring the alarm, and its notification from the stand-in weather service that the build starts. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    private final AlarmReceiver receiver = new AlarmReceiver();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The enabled setting of this component is the state the tests expect to follow setting and
     * cancelling the alarm.
     */
    private final ComponentName bootReceiver = new ComponentName(context, BootReceiver.class);

    private int bootReceiverState() {
        return context.getPackageManager().getComponentEnabledSetting(bootReceiver);
    }

    @Test
    public void setAlarmSetsOneAlarmAtTheCalendarTime() {
        Calendar inOneHour = Calendar.getInstance();
        inOneHour.add(Calendar.HOUR, 1);
        receiver.setAlarm(context, inOneHour, 3, 0, 0, 0);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).type);
        assertEquals(0, alarms.get(0).interval);
        // An hour ahead on the elapsed-realtime clock is about now plus 3,600,000 ms; 5,000 ms of
        // slack covers time passing between building the Calendar and reading the clock.
        assertEquals(SystemClock.elapsedRealtime() + 3_600_000, alarms.get(0).triggerAtTime, 5_000);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void setRepeatAlarmRepeatsEveryHalfHourWithItsId() {
        receiver.setRepeatAlarm(context, 4, Calendar.getInstance());
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Repeats every 1,800,000 ms, thirty minutes, and the PendingIntent carries the id as the
        // int extra "id".
        assertEquals(1_800_000, alarm.interval);
        assertEquals(4, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void isAlaramSetSeesRequestCodeZeroUntilItIsCancelled() {
        receiver.setRepeatAlarm(context, 5, Calendar.getInstance());
        // Only request code 0 counts as set, so an alarm under id 5 leaves isAlaramSet false.
        assertFalse(receiver.isAlaramSet(context));
        receiver.setRepeatAlarm(context, 0, Calendar.getInstance());
        assertTrue(receiver.isAlaramSet(context));
        receiver.cancelAlarm(context, 0);
        // Cancelling id 0 removes only that alarm; the id 5 alarm stays scheduled, yet the boot
        // receiver is still expected to end disabled.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFalse(receiver.isAlaramSet(context));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void rebootRestoresTheAlarm() {
        context.getPackageManager().setComponentEnabledSetting(bootReceiver, COMPONENT_ENABLED_STATE_ENABLED, 0);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before the restored
        // alarm can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.isAlaramSet(context));
        assertEquals(1_800_000, shadowOf(alarmManager).getNextScheduledAlarm().interval);
    }

    @Test
    public void notificationIdsCountUpFromOne() {
        assertEquals(1, AlarmReceiver.NotificationID.getID());
        assertEquals(2, AlarmReceiver.NotificationID.getID());
    }

    private static void assertShows(Notification posted, String text, int smallIcon) {
        assertEquals("Weather", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(smallIcon, posted.icon);
    }

    @Test
    public void gpsFixNotifiesTheConditionsThereInMetric() throws Exception {
        AlarmStart.setFix(context, 51.5, -0.12);
        // The notification is looked up under alarm id 7, so the post uses the alarm's id; with no
        // unit stored the text is in Celsius, followed by the WeatherText in brackets.
        assertShows(fireAlarm(context, 7).getNotification(7), "8.2\u00b0C (Cloudy)", R.drawable.ic_weather_cloudy);
    }

    @Test
    public void withoutFixTheIpLookupFindsThePlaceInImperial() throws Exception {
        // commit writes synchronously, so the receiver reads the new unit when the alarm fires
        // right after.
        preferences.edit().putString("temparature_unit", "Imperial").commit();
        // No location is set, so the place comes from the caller's address through the IP lookup,
        // and the Imperial preference selects the Fahrenheit value.
        assertShows(fireAlarm(context, 0).getNotification(0), "29.3\u00b0F (Snow)", R.drawable.ic_weather_snow);
    }

    @Test
    public void nothingIsPostedWhenSwitchedOffOfflineOrTheAnswerFails() throws Exception {
        preferences.edit().putString("notification_on_off", "off").commit();
        assertEquals(0, fireAlarm(context, 1).size());
        // An answer without the unit that the chain reads
        preferences.edit().remove("notification_on_off").putString("temparature_unit", "Kelvin").commit();
        // The conditions answer has only Metric and Imperial entries, so "Kelvin" finds no value
        // and nothing is posted; the unit is removed next so the later cases use Metric.
        assertEquals(0, fireAlarm(context, 1).size());
        preferences.edit().remove("temparature_unit").commit();
        // The IP lookup service is down
        System.setProperty("http.proxyHost", "localhost");
        // Only plain HTTP uses the http.proxy properties, so the IP lookup goes through this proxy
        // and fails, while HTTPS requests go direct.
        System.setProperty("http.proxyPort", "9");
        try {
            assertEquals(0, fireAlarm(context, 1).size());
        } finally {
            // System properties are shared by the whole JVM, so they are cleared even when the
            // assert fails, or later HTTP requests in the run would fail too.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // With no active network, ConnectionDetector reports false.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(0, fireAlarm(context, 1).size());
    }

    @Test
    public void aFailedRequestReadsAsIOExceptionAndDisconnectsQuietly() {
        // The first URL is expected to fail at send and leave no connection; the second to reach a
        // server that answers with an error status, so the connection is kept but getInputStream
        // throws.
        for (String url : new String[] {"http://localhost:9/", "https://api.accuweather.com/currentconditions/v1/0.json"}) {
            try {
                HttpUtility.sendGetRequest(url);
            } catch (IOException sendFailed) {
                // the read below must still fail as IOException
            }
            assertThrows(IOException.class, HttpUtility::readMultipleLinesRespone);
            // Resets the static connection so the next round and later tests start with none.
            HttpUtility.disconnect();
        }
    }
}
