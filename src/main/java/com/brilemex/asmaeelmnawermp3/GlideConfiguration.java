package com.brilemex.asmaeelmnawermp3;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Prefer higher-quality bitmaps over lower-memory
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
