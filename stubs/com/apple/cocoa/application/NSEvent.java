// Stand-in for Apple's Cocoa-Java class NSEvent, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;

public class NSEvent extends NSObject {
    public static final int ShiftKeyMask = 1 << 17;
    public static final int CommandKeyMask = 1 << 20;
    /**
     * Holds only location and flags: no type or clickCount.
     */
    private final NSPoint location;
    private final int flags;

    NSEvent(NSPoint location, int flags) { this.location = location; this.flags = flags; }

    public NSPoint locationInWindow() { return location; }
    public int modifierFlags() { return flags; }
}
