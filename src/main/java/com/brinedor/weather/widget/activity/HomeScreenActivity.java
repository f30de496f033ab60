package com.brinedor.weather.widget.activity;

import android.app.Activity;

/**
 * The widget's skin page, opened by the widget's skin button.
 */
public class HomeScreenActivity extends Activity {
}
