// Stand-in for Apple's Cocoa-Java class NSControl, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class NSControl extends NSView {
    NSControl(JComponent comp, NSRect frame) { super(comp, frame); }

    public String stringValue() { return NSApplication.now(() -> ((JTextComponent) c).getText()); }

    public void setStringValue(String s) { NSApplication.later(() -> ((JTextComponent) c).setText(s)); }
}
