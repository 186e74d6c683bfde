// Stand-in for Apple's Cocoa-Java class NSPopUpButton, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import javax.swing.JComboBox;

public class NSPopUpButton extends NSControl {
    @SuppressWarnings("unchecked")
    private final JComboBox<String> box = (JComboBox<String>) c;

    // items from the nib, "a|b|c": the first or sel is selected
    NSPopUpButton(NSRect frame, String items, String sel) {
        super(new JComboBox<String>(items == null ? new String[0] : items.split("\\|")), frame);
        if (sel != null) { box.setSelectedItem(sel); }
    }

    // does not select it
    public void addItem(String title) {
        NSApplication.later(() -> {
            box.addItem(title);
            if (box.getItemCount() == 1) { box.setSelectedIndex(-1); }
        });
    }

    // a missing or null title leaves nothing selected
    public void selectItemWithTitle(String title) {
        NSApplication.later(() -> { box.setSelectedIndex(-1); box.setSelectedItem(title); });
    }

    public void selectItemAtIndex(int index) { NSApplication.later(() -> box.setSelectedIndex(index)); }

    // the selected title, null when none
    public Object selectedItem() { return NSApplication.now(() -> box.getSelectedItem()); }

    public String titleOfSelectedItem() { return (String) selectedItem(); }
}
