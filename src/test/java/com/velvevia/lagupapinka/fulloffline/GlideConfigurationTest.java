/*
 * Checks that an opaque JPEG loaded through Glide arrives as an ARGB_8888 bitmap; the image is
 * written, loaded into an 8 by 8 target and polled for on the main looper.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void opaqueImageDecodesAsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Filled with solid blue, so the JPEG has no transparency.
        Bitmap opaque = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.BLUE);
        File file = new File(app.getFilesDir(), "opaque.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            opaque.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // A one-element array lets the anonymous target store its result.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(app).load(file).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = resource;
            }
        });
        // Polls up to 500 times, 10 ms apart, about five seconds, idling the main looper so
        // Glide's callback can run; if no bitmap arrives, decoded[0] stays null and the assertion
        // throws.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
