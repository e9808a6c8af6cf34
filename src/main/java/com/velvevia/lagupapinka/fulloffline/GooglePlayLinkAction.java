/*
 * Opens a store page for a link path read from a string resource, in whichever store
 * MarketLauncher reports: Amazon, Samsung or, by default, Google Play. Each branch builds an
 * app-scheme URI plus a web fallback for MarketLauncher.openMarket, then logs the URI as a
 * "Market" event with EventTracker.
 */
package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLinkAction {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String uri = appContext.getResources().getString(R.string.Googleplay_1586649264_b0c76c2440_sublink);
        if (MarketLauncher.isAmazonStore()) {
            String appId = MarketLauncher.extractStoreId(uri);
            // An empty store ID leaves nothing to open, so the user sees a toast and no event is
            // tracked.
            if (appId.length() > 0) {
                String uriString = "amzn://apps/" + appId;
                MarketLauncher.openMarket(context, uriString, "http://www.amazon.com/gp/mas/dl/" + appId);
                EventTracker.track("Market", uriString, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isSamsungStore()) {
            String uriString = MarketLauncher.resolveStoreId(context, uri);
            // Unlike the Amazon branch, a null or empty result here does nothing at all and shows
            // no message.
            if (uriString != null && !uriString.equals("")) {
                MarketLauncher.openMarket(context, uriString, uriString);
                EventTracker.track("Market", uriString, null);
            }
        } else {
            String uriString = "market://" + uri;
            String webUrl;
            // The resource holds a path without a scheme: "details?id=x" becomes the market-scheme
            // URI, with the web apps page as fallback.
            if (uri.startsWith("details?") || uri.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + uri;
            } else if (uri.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/" + uri;
            } else {
                webUrl = "http://play.google.com/store/" + uri;
            }
            MarketLauncher.openMarket(context, uriString, webUrl);
            EventTracker.track("Market", uriString, null);
        }
    }

}
