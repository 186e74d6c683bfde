// Stand-in for Apple's Cocoa-Java class NSWindow, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

// a JFrame; its frame is its content rectangle on the screen, origin bottom left
public class NSWindow extends NSObject {
    // the menu bar follows the key window
    static JMenuBar menuBar;
    private static NSWindow barOwner;
    static volatile NSWindow key;
    private static final Vector<NSWindow> ordered = new Vector<>();

    private final JFrame frame;
    final NSView content;
    private final Object delegate;
    private volatile NSRect rect;
    private volatile boolean visible;

    NSWindow(NSRect r, String title, Object delegate) {
        this.delegate = delegate;
        frame = new JFrame(title);
        content = new NSView(new NSRect(0, 0, r.width(), r.height()));
        frame.setContentPane(content.c);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        WindowAdapter w = new WindowAdapter() {
            public void windowClosing(WindowEvent e) { performClose(null); }
            public void windowGainedFocus(WindowEvent e) { key = NSWindow.this; takeMenuBar(); }
        };
        frame.addWindowListener(w);
        frame.addWindowFocusListener(w);
        ComponentAdapter moved = new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) { follow(); }
            public void componentResized(ComponentEvent e) { follow(); }
        };
        frame.addComponentListener(moved);
        content.c.addComponentListener(moved);
        setFrame(r, false);
    }

    private static int screenHeight() { return Toolkit.getDefaultToolkit().getScreenSize().height; }

    // takes the frame from the screen after a move or resize by the user
    private void follow() {
        if (!frame.isShowing()) { return; }
        Point p = content.c.getLocationOnScreen();
        int h = content.c.getHeight();
        setRect(new NSRect(p.x, screenHeight() - p.y - h, content.c.getWidth(), h));
    }

    private void setRect(NSRect r) {
        rect = r;
        content.setSize(r.width(), r.height());
    }

    private void place(NSRect r) {
        content.c.setPreferredSize(new Dimension((int) r.width(), (int) r.height()));
        frame.pack();
        Point p = SwingUtilities.convertPoint(content.c, 0, 0, frame);
        frame.setLocation((int) r.x() - p.x, screenHeight() - (int) (r.y() + r.height()) - p.y);
    }

    private void takeMenuBar() {
        if (menuBar == null || barOwner == this) { return; }
        if (barOwner != null) { barOwner.frame.setJMenuBar(null); barOwner.place(barOwner.rect); }
        barOwner = this;
        frame.setJMenuBar(menuBar);
        place(rect);
    }

    public NSRect frame() { return rect; }

    /**
     * display is ignored here, while in Cocoa YES redraws the views at once.
     */
    public void setFrame(NSRect r, boolean display) {
        setRect(r);
        NSApplication.later(() -> place(r));
    }

    public void setTitle(String title) { NSApplication.later(() -> frame.setTitle(title)); }

    // Swing can't make a decorated frame translucent: ignored
    public void setAlphaValue(float alpha) {}

    public boolean isVisible() { return visible; }

    public void makeKeyAndOrderFront(Object sender) {
        visible = true;
        key = this;
        ordered.remove(this);
        ordered.add(this);
        NSApplication.later(() -> { takeMenuBar(); frame.setVisible(true); frame.toFront(); });
    }

    public void orderOut(Object sender) {
        visible = false;
        ordered.remove(this);
        if (key == this) { key = ordered.isEmpty() ? null : ordered.lastElement(); }
        NSApplication.later(() -> {
            frame.setVisible(false);
            if (key != null) { key.takeMenuBar(); }
        });
    }

    public void close() { orderOut(null); }

    // closes unless the delegate's windowShouldClose says no
    public void performClose(Object sender) {
        if (delegate != null) {
            try {
                if (!(Boolean) delegate.getClass().getMethod("windowShouldClose", NSWindow.class).invoke(delegate, this)) { return; }
            } catch (NoSuchMethodException e) {
            } catch (ReflectiveOperationException e) {
                throw NSApplication.failed(e);
            }
        }
        close();
    }
}
