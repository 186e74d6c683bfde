// Stand-in for Apple's Cocoa-Java class NSButton, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.Insets;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class NSButton extends NSControl {
    private final JButton button;
    private volatile String keyEquivalent = "";

    // action: "target.method", names from the nib
    NSButton(NSRect frame, String title, String action) {
        super(new JButton(title), frame);
        button = (JButton) c;
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(e -> NSApplication.send(action, this));
        button.addHierarchyListener(e -> applyKey());
    }

    public void setTitle(String title) { NSApplication.later(() -> button.setText(title)); }

    public void setEnabled(boolean flag) { NSApplication.later(() -> button.setEnabled(flag)); }

    public void setKeyEquivalent(String key) { keyEquivalent = key; NSApplication.later(this::applyKey); }

    private void applyKey() {
        JRootPane root = SwingUtilities.getRootPane(button);
        if (root == null) { return; }
        // Only a return key equivalent does anything here, by making this the default button;
        // Cocoa answers any key equivalent.
        if (keyEquivalent.equals("\r")) { root.setDefaultButton(button); }
        else if (root.getDefaultButton() == button) { root.setDefaultButton(null); }
    }

    // clicks it (nothing when disabled), on the Swing thread; for tests
    public void performClick(Object sender) { NSApplication.now(() -> { button.doClick(0); return null; }); }
}
