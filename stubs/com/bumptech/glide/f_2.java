// Stand-in for Glide's options builder (shortened name f_2): holds the decode format a module picks.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    public a_2 g;
}
