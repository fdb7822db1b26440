/*
 * Receives a scheduled broadcast and, while the stored notification_on_off value is empty, fetches
 * the current weather for the device's position and posts it as a notification; it also schedules,
 * cancels and checks the alarms that send that broadcast. With a location fix, onReceive starts
 * GetKey to turn coordinates into a location key, and GetCurrentWeatherData then fetches
 * conditions for that key; without a fix, GetLatLongPlug first fetches coordinates. Each step is
 * an AsyncTask whose onPostExecute starts the next one and stores it in mTask. The receiver stays
 * alive through goAsync until the last task in the chain calls finish on pendingResult. setAlarm
 * and setRepeatAlarm enable BootReceiver, and cancelAlarm disables it when isAlaramSet finds no
 * broadcast.
 */
package com.weather.weatherradar.forcast.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.weather.weatherradar.forcast.R;
import com.weather.weatherradar.forcast.Utils.Constant;
import com.weather.weatherradar.forcast.Utils.HttpUtility;
import com.weather.weatherradar.forcast.Utils.Utils;
import com.weather.weatherradar.forcast.customclass.ConnectionDetector;
import com.weather.weatherradar.forcast.customclass.GPSTracker;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task classes are inner, non-static classes, so they read and write this instance's mTask,
 * pendingResult, mContext, Id and cd; the whole request chain belongs to the receiver instance
 * that handled the broadcast.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
    private static final String ACCUWEATHER_API_KEY = "YOUR_ACCUWEATHER_API_KEY";

    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;
    private Calendar mCalendar;
    /**
     * Request code of the alarm that fired, read from the "id" extra in onReceive. It is 0 when
     * the extra is absent, as with alarms from setAlarm. It is reused as the notification id and
     * the content PendingIntent request code, so a later notification for the same alarm replaces
     * the earlier one.
     */
    int Id;
    ConnectionDetector cd;
    Boolean isInternetPresent = false;
    Context mContext;
    /** Keeps the alarm's broadcast, and so the device, awake until the request in mTask ends the chain. */
    PendingResult pendingResult;
    /**
     * The request most recently started in the chain. Each onPostExecute compares itself with this
     * field in its finally block. Starting the next request reassigns the field first, so only a
     * task that starts nothing further calls pendingResult.finish.
     */
    AsyncTask<String, Integer, String> mTask;

    public AlarmReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // Nothing is fetched, and goAsync is not called, unless the stored notification_on_off
        // value is empty.
        if (Utils.getFromUserDefaults(mContext, "notification_on_off").equals("")) {
            Id = intent.getIntExtra("id", 0);
            cd = new ConnectionDetector(mContext);
            isInternetPresent = cd.isConnectingToInternet();
            GPSTracker gps = new GPSTracker(context, context);
            // With a location fix, the coordinates go straight to the location-key search;
            // otherwise the coordinates are first requested over the network.
            if (gps.canGetLocation()) {
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();
                isInternetPresent = cd.isConnectingToInternet();
                if (isInternetPresent) {
                    // goAsync is called only on paths that start a request, because only the
                    // request chain calls finish on the returned PendingResult.
                    pendingResult = goAsync();
                    // The doubles become text by concatenation, e.g. 51.5 becomes "51.5".
                    getData(latitude + "", longitude + "");


                }
            } else {
                if (isInternetPresent) {
                    pendingResult = goAsync();
                    getLatLong();
                }
            }

        }


    }

    private void getData(String key) {
        // Second request: key is the "Key" value that GetKey read from the location search, e.g. a
        // key of 123 gives .../currentconditions/v1/123.json?apikey=...
        String url = "https://api.accuweather.com/currentconditions/v1/" +
                key + ".json?apikey=" +
                ACCUWEATHER_API_KEY + "&language=en-gb&details=true&getphotos=false";
        mTask = new GetCurrentWeatherData().execute(url);
    }
    private void getLatLong() {

        mTask = new GetLatLongPlug().execute("http://www.geoplugin.net/json.gp");

    }

    private void getData(String latitude, String longitude) {
        // %2C is the URL-encoded comma, so latitude 51.5 and longitude -0.12 are sent as
        // q=51.5,-0.12.
        String url = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?apikey=" + ACCUWEATHER_API_KEY + "&q=" + latitude + "%2C" + longitude + "&language=en-gb&details=true&toplevel=false";

        mTask = new GetKey().execute(url);

    }
    // Triggers the alarm once at the given calendar time (does not wake the device)
    public void setAlarm(Context context, Calendar instance, int Id, int Second, long later, int minutes) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT drops any existing broadcast with the same request code, so calling
        // again with the same Id reschedules instead of adding a second alarm. This intent carries
        // no "id" extra, so onReceive reads Id as 0.
        mPendingIntent = PendingIntent.getBroadcast(context, Id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Current Time
        final Calendar now = Calendar.getInstance();
        long currentTime = now.getTimeInMillis();
        // ELAPSED_REALTIME counts from boot, not wall-clock time, so the wall-clock gap is added
        // to elapsedRealtime. For example, an instance of 10:30 with now at 10:00 gives a trigger
        // 1,800,000 ms after the current elapsed time. A time already past gives a negative gap
        // and a trigger time in the past.
        long difference = instance.getTimeInMillis() - currentTime;

        // Start alarm as (current time + difference)
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + difference, mPendingIntent);

        // Restart alarm if device is rebooted
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // Triggers the alarm every 30 minutes starting at the given calendar time (does not wake the device)
    public void setRepeatAlarm(Context context, int Id, Calendar instance) {
        this.mCalendar = instance;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The Id is sent as an extra so onReceive can use it as the notification id. Extras take
        // no part in PendingIntent matching, so cancelAlarm finds this broadcast with a plain
        // intent.
        intent.putExtra("id", Id);
        mPendingIntent = PendingIntent.getBroadcast(context, Id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Current Time
        final Calendar now = Calendar.getInstance();
        long currentTime = now.getTimeInMillis();
        long difference = this.mCalendar.getTimeInMillis() - currentTime;

        // Start alarm as (current time + difference), repeating every 30 minutes
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + difference, AlarmManager.INTERVAL_HALF_HOUR, mPendingIntent);

        // Restart alarm if device is rebooted
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // Cancels the alarm delivered to this AlarmReceiver
    public void cancelAlarm(Context context, int Id) {

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // With flags 0, this returns the existing broadcast for this request code if there is one
        // and creates one otherwise; either way, the next two calls stop it.
        mPendingIntent = PendingIntent.getBroadcast(context, Id, intent, 0);
        mAlarmManager.cancel(mPendingIntent);
        // The PendingIntent itself is cancelled too, so isAlaramSet no longer finds it.
        mPendingIntent.cancel();

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // The boot receiver is disabled only when isAlaramSet reports no matching broadcast.
        if (!isAlaramSet(context)) {
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    // To check if the Alarm is already set or not
    public boolean isAlaramSet(Context context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this tests only for
        // a live broadcast to this receiver with request code 0.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;
    }
    public static class NotificationID {
        /**
         * Shared by all instances. incrementAndGet is atomic, so concurrent callers get distinct
         * values, starting with 1.
         */
        public static AtomicInteger c = new AtomicInteger(0);

        public static int getID() {
            return c.incrementAndGet();
        }
    }
    /**
     * Fetches coordinates when no location fix is available, then passes them to getData(String,
     * String).
     */
    private class GetLatLongPlug extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            StringBuilder stringBuilder = new StringBuilder();
            try {

                // No connection handle is passed around, so HttpUtility keeps the request between
                // sendGetRequest, readMultipleLinesRespone and disconnect, which are called in
                // that order on this background thread.
                HttpUtility.sendGetRequest(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The response is read even if sending the request failed
            String[] response = null;
            try {
                response = HttpUtility.readMultipleLinesRespone();
                for (String line : response) {
                    // Lines are joined with no separator before JSON parsing.
                    stringBuilder.append(line);

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            HttpUtility.disconnect();
            // If reading fails, the returned string is empty, and onPostExecute then skips
            // parsing.
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);

                    // Connectivity is checked again before the next request; if this check fails,
                    // nothing is started and the finally block finishes the broadcast.
                    isInternetPresent = cd.isConnectingToInternet();
                    if (isInternetPresent) {
                        // Both coordinates are read as strings and placed unchanged into the
                        // location search URL.
                        getData(jsonObject.getString("geoplugin_latitude"),jsonObject.getString("geoplugin_longitude"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            } finally {
                // getData reassigns mTask to the next task before this block runs, so finish
                // happens here only when the result was empty, parsing failed or no further
                // request started.
                if (mTask == this) {
                    pendingResult.finish();
                }
            }

        }
    }

    private class GetKey extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            StringBuilder stringBuilder = new StringBuilder();
            try {

                HttpUtility.sendGetRequest(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The response is read even if sending the request failed
            String[] response = null;
            try {
                response = HttpUtility.readMultipleLinesRespone();
                for (String line : response) {
                    stringBuilder.append(line);

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            HttpUtility.disconnect();
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    JSONObject jsonObject = new JSONObject(result);
                    // The response is parsed as a single JSON object whose "Key" identifies the
                    // place for the conditions request.
                    getData(jsonObject.getString("Key"));
                }
            } catch (JSONException e) {
                e.printStackTrace();

            } finally {
                // The same rule applies as in GetLatLongPlug: after a successful getData, mTask
                // points at GetCurrentWeatherData, which finishes the broadcast instead.
                if (mTask == this) {
                    pendingResult.finish();
                }
            }

        }
    }

    private class GetCurrentWeatherData extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            StringBuilder stringBuilder = new StringBuilder();
            try {

                HttpUtility.sendGetRequest(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The response is read even if sending the request failed
            String[] response = null;
            try {
                response = HttpUtility.readMultipleLinesRespone();
                for (String line : response) {
                    stringBuilder.append(line);

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            HttpUtility.disconnect();
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    // The response is parsed as an array, and one notification is built per
                    // element. All of them are posted under the same Id, so the last element's
                    // notification is the one left showing.
                    JSONArray resultJ = new JSONArray(result);
                    if (resultJ.length() > 0 && resultJ != null) {
                        for (int index = 0; index < resultJ.length(); index++) {
                            JSONObject conditions = resultJ.getJSONObject(index);
                            // The temperature block is chosen by the unit name stored under
                            // temparature_unit. That name must match a key inside
                            // RealFeelTemperature, or a JSONException skips the notification.
                            JSONObject jsonRealFeelTemperature = conditions.getJSONObject("RealFeelTemperature").getJSONObject(Utils.getUnitFromUserDefaults(mContext,"temparature_unit"));

                            Intent intent = new Intent();
                            // An empty Intent is wrapped here with FLAG_UPDATE_CURRENT under
                            // request code Id; setAutoCancel below removes the notification when
                            // it is tapped.
                            PendingIntent contentIntent = PendingIntent.getActivity(mContext, Id,
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.iv_notification))
                                    .setSmallIcon(Constant.weatherIcon[Integer.parseInt(conditions.getString("WeatherIcon"))])
                                    .setContentTitle(mContext.getResources().getString(R.string.app_name))
                                    .setContentText(jsonRealFeelTemperature.getString("Value") + "\u00b0" + jsonRealFeelTemperature.getString("Unit") + " (" + conditions.getString("WeatherText") + ")")
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .setOnlyAlertOnce(true);

                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                            Notification notification = notificationBuilder.build();
                            // Default sound and vibration are ORed into defaults after build,
                            // alongside the explicit sound. setOnlyAlertOnce keeps a repost under
                            // the same Id from alerting again while the notification is still
                            // shown.
                            notification.defaults |= Notification.DEFAULT_SOUND;
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.notify(Id, notification);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            } finally {
                // As the last step of the chain, this task is normally still mTask, so it finishes
                // the broadcast whether or not a notification was posted.
                if (mTask == this) {
                    pendingResult.finish();
                }
            }

        }
    }
}
