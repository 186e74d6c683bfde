// Stand-in for Apple's Cocoa-Java class NSColor, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.awt.Color;

public class NSColor extends NSObject {
    private final float r, g, b, a;

    private NSColor(float r, float g, float b, float a) { this.r = r; this.g = g; this.b = b; this.a = a; }

    public static NSColor colorWithCalibratedRGB(float r, float g, float b, float a) { return new NSColor(r, g, b, a); }
    public static NSColor blackColor() { return new NSColor(0, 0, 0, 1); }
    public static NSColor whiteColor() { return new NSColor(1, 1, 1, 1); }

    static NSColor of(Color c) {
        float[] f = c.getRGBComponents(null);
        return new NSColor(f[0], f[1], f[2], f[3]);
    }

    // every colour here is calibrated RGB already
    public NSColor colorUsingColorSpaceName(String space) { return this; }

    public float redComponent() { return r; }
    public float greenComponent() { return g; }
    public float blueComponent() { return b; }

    Color awt() { return new Color(r, g, b, a); }

    // the colour of what is drawn next (inside NSView.drawRect)
    public void set() { NSView.graphics.setColor(awt()); }
}
