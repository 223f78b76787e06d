/*
 * Stand-in for the Amap search SDK's live weather (not served in a usable form by any registry).
 */
package com.amap.api.services.weather;

public class LocalWeatherLive {
    private final String weather;

    public LocalWeatherLive(String weather) {
        this.weather = weather;
    }

    public String getWeather() {
        return weather;
    }
}
