package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

interface IWeatherProviderService {
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
    void join(IBinder client, String packageName, int type);
    void leave(IBinder client);
    void requestData(IBinder client);
    void registerWeatherDataListener(IBinder client, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener);
}
