// Stand-in for Apple's Cocoa-Java class NSBezierPath, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.awt.geom.Rectangle2D;

public class NSBezierPath extends NSObject {
    private static Rectangle2D box(NSRect r) { return new Rectangle2D.Float(r.x(), r.y(), r.width(), r.height()); }

    public static void fillRect(NSRect r) { NSView.graphics.fill(box(r)); }

    public static void strokeRect(NSRect r) { NSView.graphics.draw(box(r)); }

}
