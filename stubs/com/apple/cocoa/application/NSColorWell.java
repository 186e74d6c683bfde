// Stand-in for Apple's Cocoa-Java class NSColorWell, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.Color;
import javax.swing.JButton;
import javax.swing.JColorChooser;

public class NSColorWell extends NSControl {
    private volatile NSColor color;

    // rgb from the nib, "r,g,b" (0 to 1)
    NSColorWell(NSRect frame, String rgb) {
        super(new JButton(), frame);
        String[] s = rgb.split(",");
        setColor(NSColor.colorWithCalibratedRGB(Float.parseFloat(s[0]), Float.parseFloat(s[1]), Float.parseFloat(s[2]), 1));
        ((JButton) c).addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(c, "Colors", color.awt());
            // The colour is stored but no action goes out; a Cocoa colour well sends its action.
            if (chosen != null) { setColor(NSColor.of(chosen)); }
        });
    }

    public NSColor color() { return color; }

    public void setColor(NSColor col) {
        color = col;
        NSApplication.later(() -> c.setBackground(col.awt()));
    }
}
