/*
 * Stand-in for the Amap search SDK's forecast result (not served in a usable form by any
 * registry). The stand-in answers live weather only, so no forecast is ever made.
 */
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {
}
