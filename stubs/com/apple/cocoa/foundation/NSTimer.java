// Stand-in for Apple's Cocoa-Java class NSTimer, handed on to Swing.
package com.apple.cocoa.foundation;

import javax.swing.Timer;

public class NSTimer extends NSObject {
    final Timer timer;

    public NSTimer(double seconds, Object target, NSSelector sel, Object userInfo, boolean repeats) {
        timer = new Timer((int) Math.round(seconds * 1000), e -> sel.invoke(target, userInfo));
        timer.setRepeats(repeats);
    }

    public void invalidate() { timer.stop(); }
}
