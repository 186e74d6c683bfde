// Stand-in for Apple's Cocoa-Java class NSMenuItem, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import javax.swing.JMenuItem;

public class NSMenuItem extends NSObject {
    final JMenuItem item;
    private final NSMenu menu;
    private final String title;
    private volatile int state;

    // action: "target.method", names from the nib
    NSMenuItem(NSMenu menu, String title, String action) {
        this.menu = menu;
        this.title = title;
        item = new JMenuItem(title);
        item.addActionListener(e -> NSApplication.send(action, this));
        menu.menu.add(item);
    }

    public NSMenu menu() { return menu; }

    public int state() { return state; }

    public void setState(int s) {
        state = s;
        NSApplication.later(() -> item.setText((s == 1 ? "\u2713 " : "") + title));
    }

    // chooses it, on the Swing thread; for tests
    public void performClick(Object sender) { NSApplication.now(() -> { item.doClick(0); return null; }); }
}
