/*
 * Stand-in for the Android support library's Fragment, which Maven Central does not serve in the
 * version this app needs. Glide 3.7.0 names it in its API; the app uses no support fragments.
 */
package android.support.v4.app;

public class Fragment {
}
