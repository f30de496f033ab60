/*
 * Immutable value of city, integer temperature and weather text, parceled field by field in a
 * fixed order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather of one city, as the provider and the weather API hand it to the widget.
 */
public class WeatherSetModel implements Parcelable {

    public final String city;
    public final int temperature;
    public final String weather;

    public WeatherSetModel(String city, int temperature, String weather) {
        this.city = city;
        this.temperature = temperature;
        this.weather = weather;
    }

    @Override
    public String toString() {
        // For city Oslo, temperature -3 and weather Snow this gives "Oslo: -3, Snow".
        return city + ": " + temperature + ", " + weather;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order string, int, string must match createFromParcel, or the fields read back
        // shifted.
        dest.writeString(city);
        dest.writeInt(temperature);
        dest.writeString(weather);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads happen in the order
            // writeToParcel wrote them.
            return new WeatherSetModel(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
