package app.shared.core.callback

/**
 * Called on the main thread. `weather` has the keys TodayViewModel.getWeatherInfo returns
 * (city, tem, weather, update_time, tem1, tem2, win, win_speed, humidity, air).
 */
interface WeatherCallBack {
    fun onSuccess(weather: Map<String, String>)
    /**
     * Takes no argument, so the cause of a failure is never passed on.
     */
    fun onFailure()
}
