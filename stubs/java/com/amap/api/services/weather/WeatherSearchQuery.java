/*
 * Stand-in for the Amap search SDK's weather query (not served in a usable form by any registry).
 * The stand-in answers live weather only.
 */
package com.amap.api.services.weather;

public class WeatherSearchQuery {
    public static final int WEATHER_TYPE_LIVE = 1;

    private final String city;

    public WeatherSearchQuery(String city, int type) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }
}
