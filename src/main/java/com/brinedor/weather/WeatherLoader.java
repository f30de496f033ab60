/*
 * Fetches one city's weather over HTTP and parses the JSON reply into a WeatherSetModel; load()
 * defers request() until subscription and turns any failure into a null item.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import rx.Observable;

/**
 * Loads the weather of the config's city from the weather API.
 */
public class WeatherLoader {

    private final Context context;

    private WeatherLoader(Context context) {
        // Keeps the application context, so holding the loader never holds the activity or service
        // passed in.
        this.context = context.getApplicationContext();
    }

    public static WeatherLoader with(Context context) {
        return new WeatherLoader(context);
    }

    /**
     * Emits the weather, or null when the request fails; never an error.
     */
    public Observable<WeatherSetModel> load(WeatherConfig config) {
        return Observable.fromCallable(() -> request(config)).onErrorReturn(e -> null);
    }

    private WeatherSetModel request(WeatherConfig config) throws Exception {
        URL url = new URL(context.getString(R.string.weather_api_url) + "?city=" + URLEncoder.encode(config.city, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // For an error status such as 404, getInputStream throws, and load() turns that into null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder body = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line);
            }
            // readLine drops line breaks, so the lines are joined as they are; a missing key or a
            // non-numeric temperature makes the getters below throw.
            JSONObject json = new JSONObject(body.toString());
            return new WeatherSetModel(json.getString("city"), json.getInt("temperature"), json.getString("weather"));
        } finally {
            connection.disconnect();
        }
    }
}
