package com.velvevia.lagupapinka.fulloffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder resultBuilder) {
        // Decodes images as ARGB_8888, trading memory for quality and transparency.
        resultBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
