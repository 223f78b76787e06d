/*
 * A value object pairing a weather string with an own-city flag; it is filled by the constructor,
 * can be changed through setters and does no validation.
 */
package com.valrimex.xql.vo;

/**
 * @Description:天气对象
 */
public class WeatherInfo {
	
	private String weather;//天气

	private boolean isMyWeather;//是否是我的城市
	
	public WeatherInfo(String weather,boolean isMyWeather){
		this.weather = weather;
		this.isMyWeather = isMyWeather;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public boolean isMyWeather() {
		return isMyWeather;
	}

	public void setMyWeather(boolean isMyWeather) {
		this.isMyWeather = isMyWeather;
	}
	
}
