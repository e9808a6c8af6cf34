package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;

/**
 * Loads images with Glide (so GlideConfiguration applies) and hands them to a Listener. A load
 * still running when the same loader starts a newer one is dropped.
 */
final class ImageLoader {
    /** The source can't be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The load was dropped for a newer one. */
    static final int ERROR_DROPPED = -2;
    /** The data isn't an image. */
    static final int ERROR_NOT_AN_IMAGE = -3;

    interface Listener {
        void onLoaded(LoadedImage image);

        void onError(String source, int code);
    }

    private final Context context;
    private ImageTarget running;

    ImageLoader(Context context) {
        // The application context, so the loader holds no activity and Glide ties requests to the
        // application's lifecycle.
        this.context = context.getApplicationContext();
    }

    /**
     * Loads the source (a URL, a file path or a content URI); call on the UI thread.
     */
    void load(String source, Listener listener) {
        // One load per loader: the previous target is cleared and its listener told ERROR_DROPPED
        // before the new load starts.
        if (running != null) {
            Glide.clear(running);
            running.listener.onError(running.source, ERROR_DROPPED);
        }
        running = new ImageTarget(source, listener);
        Glide.with(context).load(source).asBitmap().into(running);
    }

    private final class ImageTarget extends SimpleTarget<Bitmap> {
        final String source;
        final Listener listener;

        ImageTarget(String source, Listener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
            // Marks the loader idle so the next load doesn't report this one as dropped.
            running = null;
            listener.onLoaded(new LoadedImage(source, bitmap));
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            running = null;
            // An IOException means unreadable; any other failure, null included, is reported as
            // not an image.
            listener.onError(source, e instanceof IOException ? ERROR_UNREADABLE : ERROR_NOT_AN_IMAGE);
        }
    }
}
