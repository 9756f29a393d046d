package com.garsario.hariharan.audiosongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 gb) {
        // Glide decodes images with 32-bit ARGB pixels, keeping alpha and full colour depth.
        gb.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
