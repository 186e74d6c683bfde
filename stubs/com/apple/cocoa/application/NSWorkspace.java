// Stand-in for Apple's Cocoa-Java class NSWorkspace, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.net.URL;

// no browser here: openURL prints the URL
public class NSWorkspace extends NSObject {
    private static final NSWorkspace shared = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() { return shared; }

    public boolean openURL(URL url) {
        System.out.println("open " + url);
        return true;
    }
}
