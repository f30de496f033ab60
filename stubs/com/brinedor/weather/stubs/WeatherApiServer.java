/*
 * Reads the data file once into a map keyed by each line's first field, so a repeated city keeps
 * its last line; any query but exactly city=X, extra parameters included, gets 404.
 */
package com.brinedor.weather.stubs;

import android.content.Context;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather API that WeatherLoader requests: a small HTTP server on this machine, at
 * the host, port and path of the string weather_api_url. It answers GET ?city=X with the city's
 * weather as JSON, read from the data file stubs/cities.txt (city,temperature,weather a line), and
 * with 404 for a city that file doesn't hold.
 */
public class WeatherApiServer {

    public static HttpServer start(Context context) throws IOException {
        Map<String, String[]> cities = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/cities.txt"))) {
            String[] fields = line.split(",");
            cities.put(fields[0], fields);
        }
        URL url = new URL(context.getString(R.string.weather_api_url));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String[] city = query != null && query.startsWith("city=") ? cities.get(query.substring(5)) : null;
            if (city == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("{\"city\":" + JSONObject.quote(city[0]) + ",\"temperature\":" + Integer.parseInt(city[1])
                        + ",\"weather\":" + JSONObject.quote(city[2]) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
