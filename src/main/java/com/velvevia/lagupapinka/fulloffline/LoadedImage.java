package com.velvevia.lagupapinka.fulloffline;

import android.graphics.Bitmap;

/**
 * An image ImageLoader has loaded: its source and its bitmap.
 */
final class LoadedImage {
    /**
     * The source exactly as passed to ImageLoader.load.
     */
    final String source;
    final Bitmap bitmap;

    LoadedImage(String source, Bitmap bitmap) {
        this.source = source;
        this.bitmap = bitmap;
    }
}
