/*
 * Robolectric tests for GooglePlayLinkAction. They set the installer recorded by the package
 * manager, run the action and read the link it opened, or the toast it showed when it opened
 * nothing. Resources are overridden through a context wrapper for the case of a link with no app
 * id. Robolectric's activity check covers the case where no store or web activity resolves.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkActionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String openedLink(String installer) {
        // The installer is set before each run, so one test can check three stores in turn.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        new GooglePlayLinkAction().runIntent(app);
        // getNextStartedActivity removes the intent it returns, so each call sees only its own
        // run.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void eachStoreOpensItsOwnLink() {
        String id = app.getPackageName();
        // A null installer opens the market link.
        assertEquals("market://details?id=" + id, openedLink(null));
        assertEquals("amzn://apps/" + id, openedLink("com.amazon.venezia"));
        assertEquals("samsungapps://ProductDetail/" + id, openedLink("com.sec.android.app.samsungapps"));
    }

    @Test
    public void linkWithNoIdToastsInsteadOfOpening() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        // getApplicationContext returns the wrapper itself, so lookups made through the
        // application context still see the overridden resources.
        Context noIdLink = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Replaces the sublink with a developer-page path that holds no app id.
                        return id == R.string.Googleplay_1586649264_b0c76c2440_sublink
                                ? "developer?name=Someone" : super.getString(id);
                    }
                };
            }
        };
        new GooglePlayLinkAction().runIntent(noIdLink);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeThatCannotBeOpenedFallsBackToTheWebThenToasts() {
        // With activity checking on, a start that no activity resolves throws instead of being
        // recorded, so both the store link and its web fallback fail here.
        shadowOf(app).checkActivities(true);
        new GooglePlayLinkAction().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
