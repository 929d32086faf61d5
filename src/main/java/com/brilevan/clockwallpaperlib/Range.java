/*
 * Holds a mutable pair of float bounds, begin and end.
 */
package com.brilevan.clockwallpaperlib;

public final class Range {
    public float begin;
    public float end;

    public Range(float b, float e) {
        begin = b;
        end = e;
    }
}
