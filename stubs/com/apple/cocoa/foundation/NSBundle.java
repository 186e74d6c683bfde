// Stand-in for Apple's Cocoa-Java class NSBundle, handed on to Swing.
package com.apple.cocoa.foundation;

// the bundle: system property lux.bundle, else the working directory
public class NSBundle extends NSObject {
    private static final NSBundle main = new NSBundle();

    public static NSBundle mainBundle() { return main; }

    public String bundlePath() { return System.getProperty("lux.bundle", System.getProperty("user.dir")); }
}
