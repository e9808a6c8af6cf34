/*
 * Stand-in for the Android support library's FragmentActivity, which Maven Central does not serve
 * in the version this app needs. Glide 3.7.0 checks for it; the app's activity is a plain one.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
