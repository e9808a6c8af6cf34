package com.velvevia.lagupapinka.fulloffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Tells which store installed the app and opens store links.
 */
final class MarketLauncher {

    private MarketLauncher() {
    }

    static boolean isAmazonStore() {
        // A sideloaded app has no installer (null), which matches neither store.
        return "com.amazon.venezia".equals(getInstaller());
    }

    static boolean isSamsungStore() {
        return "com.sec.android.app.samsungapps".equals(getInstaller());
    }

    private static String getInstaller() {
        Context context = AudioPlayerApplication.getContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * Returns the id of a link like "details?id=X", or an empty string when it has none.
     */
    static String extractStoreId(String link) {
        // Prefixed only so the query can be parsed: "details?id=com.example.app" gives
        // "com.example.app".
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * Returns the Samsung store link for the link's id, or an empty string when it has none.
     */
    static String resolveStoreId(Context context, String link) {
        // The context is not used. A link without an id gives an empty string, not a bare prefix.
        String id = extractStoreId(link);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    /**
     * Views the store URI, else the web URL; toasts when neither can be opened.
     */
    static void openMarket(Context context, String uri, String webUrl) {
        for (String link : new String[] {uri, webUrl}) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // try the next link
            }
        }
        // Shown only when both links fail.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
