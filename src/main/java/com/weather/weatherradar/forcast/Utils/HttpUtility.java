/*
 * Performs a blocking HTTP GET and hands back the body as lines, passing the open connection
 * between calls in one static field, so the three calls must come in order and two requests may
 * not overlap.
 */
package com.weather.weatherradar.forcast.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One GET request at a time: send, read, disconnect. A failed send keeps no connection, so the read
 * that follows throws IOException and disconnect does nothing.
 */
public class HttpUtility {
    private static HttpURLConnection httpConn;

    public static void sendGetRequest(String requestURL) throws IOException {
        httpConn = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        // getResponseCode sends the request and waits for the status, so network failures surface
        // as IOException here; an error status does not throw until getInputStream is called.
        connection.getResponseCode();
        httpConn = connection;
    }

    /** Throws IOException when there is no connection or the server answered with an error status. */
    public static String[] readMultipleLinesRespone() throws IOException {
        if (httpConn == null) {
            throw new IOException("No connection: the request was not sent");
        }
        List<String> response = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                response.add(line);
            }
        }
        // An empty body gives an empty array, not null.
        return response.toArray(new String[0]);
    }

    public static void disconnect() {
        if (httpConn != null) {
            httpConn.disconnect();
            httpConn = null;
        }
    }
}
