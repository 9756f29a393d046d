// Stand-in for Glide's module interface under its shrunk name: Glide calls a(builder) so that a
// module can set the builder's options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
