// Stand-in for Apple's Cocoa-Java class NSObject, handed on to Swing.
package com.apple.cocoa.foundation;

public class NSObject {
}
