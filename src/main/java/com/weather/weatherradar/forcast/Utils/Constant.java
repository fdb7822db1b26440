/*
 * Maps the weather service's numeric WeatherIcon codes to drawable resource ids, so a code read
 * from a conditions answer can index weatherIcon directly to pick a notification's small icon.
 */
package com.weather.weatherradar.forcast.Utils;

import com.weather.weatherradar.forcast.R;

public class Constant {
    private static final int UNKNOWN = R.drawable.ic_weather_unknown, SUNNY = R.drawable.ic_weather_sunny,
            CLOUDY = R.drawable.ic_weather_cloudy, RAIN = R.drawable.ic_weather_rain,
            STORM = R.drawable.ic_weather_storm, SNOW = R.drawable.ic_weather_snow, ICE = R.drawable.ic_weather_ice,
            NIGHT = R.drawable.ic_weather_night;

    /** Small notification icons, indexed by the weather service's WeatherIcon number (0 and unused numbers: UNKNOWN). */
    public static final int[] weatherIcon = {
            UNKNOWN, SUNNY, SUNNY, SUNNY, SUNNY, SUNNY, CLOUDY, CLOUDY, CLOUDY, UNKNOWN, // 0-9
            UNKNOWN, R.drawable.ic_weather_fog, RAIN, RAIN, RAIN, STORM, STORM, STORM, RAIN, SNOW, // 10-19
            SNOW, SNOW, SNOW, SNOW, ICE, ICE, ICE, UNKNOWN, UNKNOWN, ICE, // 20-29
            R.drawable.ic_weather_hot, R.drawable.ic_weather_cold, R.drawable.ic_weather_windy, NIGHT, NIGHT, NIGHT, NIGHT, NIGHT, NIGHT, RAIN, // 30-39
            RAIN, STORM, STORM, SNOW, SNOW // 40-44
    };
}
