/*
 * Stand-in for the Amap search SDK's weather search (not served in a usable form by any registry:
 * the served jar talks only to Amap's servers). It asks the stub server (GET weather?city=..., base
 * URL from the app's string resource server_url) on a background thread and answers on the main
 * thread: rCode 1000 with the live weather, 1901 when the server knows no such city, 1802 when
 * the server can't be reached.
 */
package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrimex.stub.StubHttp;

import org.json.JSONObject;

public class WeatherSearch {
    private final String server;
    private WeatherSearchQuery query;
    private OnWeatherSearchListener listener;

    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }

    public WeatherSearch(Context context) {
        int id = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
        server = id == 0 ? null : context.getString(id);
    }

    public void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void searchWeatherAsyn() {
        final String city = query.getCity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LocalWeatherLiveResult result = null;
                int rCode;
                try {
                    String body = StubHttp.request(server + "weather?city=" + StubHttp.encode(city), null);
                    if (body != null) {
                        JSONObject live = new JSONObject(body);
                        result = new LocalWeatherLiveResult(new LocalWeatherLive(live.getString("city"), live.getString("weather")));
                        rCode = 1000;
                    } else {
                        rCode = 1901;
                    }
                } catch (Exception e) {
                    rCode = 1802;
                }
                final LocalWeatherLiveResult answer = result;
                final int answerCode = rCode;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onWeatherLiveSearched(answer, answerCode);
                        }
                    }
                });
            }
        }, "WeatherSearch");
        thread.setDaemon(true);
        thread.start();
    }
}
