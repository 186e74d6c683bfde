// Stand-in for Apple's Cocoa-Java class NSSystem, handed on to Swing.
package com.apple.cocoa.foundation;

public class NSSystem {
    public static String currentHomeDirectory() { return System.getProperty("user.home"); }

    public static String currentUserName() { return System.getProperty("user.name"); }
}
