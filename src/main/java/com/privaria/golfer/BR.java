/*
 * Integer ids naming the data binding variables, with _all as zero.
 */
package com.privaria.golfer;

public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
}
