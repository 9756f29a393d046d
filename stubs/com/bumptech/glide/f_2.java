// Stand-in for Glide's builder under its shrunk name: only the decode format option (g) that a
// module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
