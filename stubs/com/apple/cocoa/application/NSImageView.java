// Stand-in for Apple's Cocoa-Java class NSImageView, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

// no art: a blank placeholder box
public class NSImageView extends NSControl {
    NSImageView(NSRect frame) {
        super(new JPanel(), frame);
        c.setBorder(BorderFactory.createLineBorder(Color.gray));
    }
}
