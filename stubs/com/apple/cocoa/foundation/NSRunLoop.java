// Stand-in for Apple's Cocoa-Java class NSRunLoop, handed on to Swing.
package com.apple.cocoa.foundation;

public class NSRunLoop extends NSObject {
    private static final NSRunLoop current = new NSRunLoop();

    public static NSRunLoop currentRunLoop() { return current; }

    public void addTimerForMode(NSTimer timer, String mode) { timer.timer.start(); }
}
