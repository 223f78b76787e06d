/*
 * Stand-in for the Amap search SDK's live weather (not served in a usable form by any registry).
 */
package com.amap.api.services.weather;

public class LocalWeatherLive {
    private final String city;
    private final String weather;

    public LocalWeatherLive(String city, String weather) {
        this.city = city;
        this.weather = weather;
    }

    public String getCity() {
        return city;
    }

    public String getWeather() {
        return weather;
    }
}
