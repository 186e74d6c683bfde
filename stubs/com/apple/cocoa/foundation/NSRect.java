// Stand-in for Apple's Cocoa-Java class NSRect, handed on to Swing.
package com.apple.cocoa.foundation;

public class NSRect {
    private final float x, y, w, h;

    public NSRect(float x, float y, float w, float h) { this.x = x; this.y = y; this.w = w; this.h = h; }

    public float x() { return x; }
    public float y() { return y; }
    public float width() { return w; }
    public float height() { return h; }

    // Cocoa style: "{{120, 150}, {675, 400}}"
    public String toString() { return "{{" + n(x) + ", " + n(y) + "}, {" + n(w) + ", " + n(h) + "}}"; }

    private static String n(float v) { return v == (int) v ? "" + (int) v : "" + v; }

    // reads toString's form back (also plain "x,y,w,h")
    public static NSRect fromString(String s) {
        String[] p = s.replaceAll("[{} ]", "").split(",");
        return new NSRect(Float.parseFloat(p[0]), Float.parseFloat(p[1]),
                          Float.parseFloat(p[2]), Float.parseFloat(p[3]));
    }
}
