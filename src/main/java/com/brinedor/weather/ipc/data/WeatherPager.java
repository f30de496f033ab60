/*
 * Parcelable with no state: nothing is written and createFromParcel reads nothing, so every copy
 * unparcels as a new empty object.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of weather the provider may send; the widget ignores it, so it carries no fields.
 */
public class WeatherPager implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writing nothing matches createFromParcel reading nothing; a field added here must be read
     * there in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            return new WeatherPager();
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
