// Stand-in for Apple's Cocoa-Java class NSView, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class NSView extends NSObject {
    // the Graphics2D of the drawRect running now (Swing thread only)
    static Graphics2D graphics;

    // places each subview by its Cocoa frame; a view marked fill covers its superview
    private static final LayoutManager LAYOUT = new LayoutManager() {
        public void layoutContainer(Container p) {
            for (Component k : p.getComponents()) {
                NSView v = (NSView) ((JComponent) k).getClientProperty(NSView.class);
                NSRect r = v.frame;
                if (v.fill) { k.setBounds(0, 0, p.getWidth(), p.getHeight()); }
                else { k.setBounds((int) r.x(), p.getHeight() - (int) (r.y() + r.height()), (int) r.width(), (int) r.height()); }
            }
        }
        public Dimension preferredLayoutSize(Container p) { return p.getSize(); }
        public Dimension minimumLayoutSize(Container p) { return new Dimension(); }
        public void addLayoutComponent(String s, Component k) {}
        public void removeLayoutComponent(Component k) {}
    };

    final JComponent c;
    boolean fill;
    private volatile NSRect frame;
    private volatile NSView superview;
    private final Vector<NSView> subviews = new Vector<>();

    public NSView(NSRect frame) { this(null, frame); }

    NSView(JComponent comp, NSRect frame) {
        this.frame = frame;
        c = comp != null ? comp : new JPanel(LAYOUT) {
            protected void paintComponent(Graphics g) { super.paintComponent(g); paintView(g); }
            // subviews overlap (buttons over the board)
            public boolean isOptimizedDrawingEnabled() { return false; }
        };
        c.putClientProperty(NSView.class, this);
        if (comp == null) {
            // Only presses reach mouseDown or rightMouseDown; no mouseUp, drag or move events are
            // passed on, unlike Cocoa.
            c.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) { mouse(e); }
            });
        }
    }

    private void paintView(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(0, c.getHeight());
        g2.scale(1, -1);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics = g2;
        // drawRect always gets the whole view here, not just the area needing redraw as in Cocoa.
        try { drawRect(new NSRect(0, 0, c.getWidth(), c.getHeight())); }
        finally { graphics = null; g2.dispose(); }
    }

    private void mouse(MouseEvent e) {
        NSPoint o = origin();
        // Control is reported as CommandKeyMask; Cocoa reports the Control key with its own mask
        // and Command separately.
        int flags = (e.isShiftDown() ? NSEvent.ShiftKeyMask : 0) | (e.isControlDown() ? NSEvent.CommandKeyMask : 0);
        NSEvent ev = new NSEvent(new NSPoint(o.x() + e.getX(), o.y() + c.getHeight() - e.getY()), flags);
        if (SwingUtilities.isRightMouseButton(e)) { rightMouseDown(ev); } else { mouseDown(ev); }
    }

    public void drawRect(NSRect rect) {}
    public void mouseDown(NSEvent event) {}
    public void rightMouseDown(NSEvent event) {}

    public NSRect frame() { return frame; }

    public NSRect bounds() { return new NSRect(0, 0, frame.width(), frame.height()); }

    // a new size, passed on to the subviews that fill this one
    void setSize(float w, float h) {
        frame = new NSRect(frame.x(), frame.y(), w, h);
        for (Object v : subviews.toArray()) {
            if (((NSView) v).fill) { ((NSView) v).setSize(w, h); }
        }
    }

    public void setFrameOrigin(NSPoint p) {
        frame = new NSRect(p.x(), p.y(), frame.width(), frame.height());
        NSApplication.later(() -> {
            Container parent = c.getParent();
            if (parent != null) { parent.revalidate(); parent.repaint(); }
        });
    }

    /**
     * The flag is ignored: even false repaints, while in Cocoa false clears a pending redraw.
     */
    public void setNeedsDisplay(boolean flag) { c.repaint(); }

    public NSView superview() { return superview; }

    // on top of its siblings
    public void addSubview(NSView v) {
        if (v.superview != null) { v.superview.subviews.remove(v); }
        v.superview = this;
        subviews.add(v);
        NSApplication.later(() -> { c.add(v.c, 0); c.revalidate(); c.repaint(); });
    }

    public void removeFromSuperview() {
        if (superview == null) { return; }
        superview.subviews.remove(this);
        superview = null;
        NSApplication.later(() -> {
            Container parent = c.getParent();
            if (parent != null) { parent.remove(c); parent.revalidate(); parent.repaint(); }
        });
    }

    // this view's origin in its window
    private NSPoint origin() {
        float x = 0, y = 0;
        for (NSView v = this; v != null; v = v.superview) { x += v.frame.x(); y += v.frame.y(); }
        return new NSPoint(x, y);
    }

    // from == null: p is in window coordinates
    public NSPoint convertPointFromView(NSPoint p, NSView from) {
        NSPoint o = origin(), f = from == null ? new NSPoint(0, 0) : from.origin();
        return new NSPoint(p.x() + f.x() - o.x(), p.y() + f.y() - o.y());
    }
}
