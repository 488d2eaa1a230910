/*
 * A bound service: onBind hands out a WeatherBinder whose getService returns this instance, and
 * callers then pass a callback to startWeatherLoad, which builds a WeatherLoader from this service
 * and that callback.
 */
package com.peldevia.lnuplus.service;

import app.shared.core.callback.WeatherCallBack;
import app.shared.core.task.WeatherLoader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class LoadWeatherService extends Service {

    public final class WeatherBinder extends Binder {
        public LoadWeatherService getService() {
            return LoadWeatherService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A null intent throws NullPointerException, since Java raises one for throw null.
        if(intent == null) throw null;
        return new WeatherBinder();
    }


    public final void startWeatherLoad(WeatherCallBack callBack) {
        if(callBack == null) throw null;
        new WeatherLoader(LoadWeatherService.this, callBack);
    }

}
