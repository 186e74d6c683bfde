// Stand-in for Apple's Cocoa-Java class NSTextField, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

// an edit field or a label ('\n' breaks lines)
public class NSTextField extends NSControl {
    NSTextField(NSRect frame, String text, boolean editable) {
        super(editable ? new JTextField(text) : label(text), frame);
    }

    private static JTextArea label(String text) {
        JTextArea a = new JTextArea(text);
        a.setEditable(false);
        a.setFocusable(false);
        a.setOpaque(false);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setFont(UIManager.getFont("Label.font"));
        return a;
    }
}
