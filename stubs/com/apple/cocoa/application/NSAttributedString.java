// Stand-in for Apple's Cocoa-Java class NSAttributedString, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSize;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class NSAttributedString extends NSObject {
    /**
     * Every string is measured and drawn in this one fixed font, in black; unlike Cocoa, no text
     * attributes are stored.
     */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private static final FontMetrics METRICS =
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(FONT);
    private final String[] lines;

    public NSAttributedString(String text) { lines = text.split("\n", -1); }

    public NSSize size() {
        int w = 0;
        for (String l : lines) { w = Math.max(w, METRICS.stringWidth(l)); }
        return new NSSize(w, lines.length * METRICS.getHeight());
    }

    // p is the bottom left of the whole block
    public void drawAtPoint(NSPoint p) {
        Graphics2D g = (Graphics2D) NSView.graphics.create();
        g.translate(p.x(), p.y());
        g.scale(1, -1); // upright again
        g.setColor(Color.black);
        g.setFont(FONT);
        int h = METRICS.getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 0, (i - lines.length) * h + METRICS.getAscent());
        }
        g.dispose();
    }
}
