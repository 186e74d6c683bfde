// Stand-in for Apple's Cocoa-Java class NSMenu, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import javax.swing.JMenu;

public class NSMenu extends NSObject {
    final JMenu menu;

    NSMenu(String title) { menu = new JMenu(title); }

    public void removeItem(NSMenuItem item) { NSApplication.later(() -> menu.remove(item.item)); }
}
