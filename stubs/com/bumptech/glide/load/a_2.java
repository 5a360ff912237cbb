// Stand-in for Glide's DecodeFormat (shortened name a_2): the bitmap formats a decode may prefer.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
