// Stand-in for Apple's Cocoa-Java class NSSize, handed on to Swing.
package com.apple.cocoa.foundation;

public class NSSize {
    private final float w, h;

    public NSSize(float w, float h) { this.w = w; this.h = h; }

    public float width() { return w; }
    public float height() { return h; }
}
