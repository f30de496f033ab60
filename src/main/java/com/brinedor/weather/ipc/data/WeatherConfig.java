/*
 * Parcelable holder of the city setting that crosses the provider binder and is kept in App.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main app's weather settings that the widget follows: the city whose weather it shows.
 */
public class WeatherConfig implements Parcelable {

    public final String city;

    public WeatherConfig(String city) {
        this.city = city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the city, which createFromParcel reads back; a null city
        // round-trips as null, and a new field must be written and read in the same order.
        dest.writeString(city);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readString());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
