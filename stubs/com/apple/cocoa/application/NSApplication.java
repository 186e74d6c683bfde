// Stand-in for Apple's Cocoa-Java class NSApplication, handed on to Swing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class NSApplication extends NSObject {
    private static final NSApplication shared = new NSApplication();
    // the nib's objects by name
    private static final HashMap<String, Object> named = new HashMap<>();
    // key=value, key="value", "title" or a word
    private static final Pattern TOKEN = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S+))|\"([^\"]*)\"|(\\S+)");

    public static NSApplication sharedApplication() { return shared; }

    /**
     * Besides the system beep, this stub prints beep to standard output, which Cocoa does not.
     */
    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
        System.out.println("beep");
    }

    public NSWindow keyWindow() { return NSWindow.key; }

    // sheets are plain windows here
    public void endSheet(NSWindow sheet) {}

    /**
     * Cocoa's terminate first asks the delegate whether to quit; this stub exits at once with
     * status 0.
     */
    public void terminate(Object sender) { System.exit(0); }

    /**
     * Unlike Cocoa's NSApplication.main, which runs the event loop and does not return, this stub
     * builds the nib on the Swing thread and returns once it is built; a load failure exits the
     * process with status 1.
     */
    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                Object delegate = load(NSBundle.mainBundle().bundlePath() + "/Contents/Resources/MainMenu.nib");
                for (String file : args) {
                    delegate.getClass().getMethod("applicationOpenFile", NSApplication.class, String.class)
                        .invoke(delegate, shared, file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }

    // builds the nib's objects, sets outlets, sends awakeFromNib; returns the application's delegate
    private static Object load(String path) throws Exception {
        Vector<Object> project = new Vector<>();
        Object delegate = null;
        NSWindow window = null;
        NSMenu menu = null;
        NSWindow.menuBar = new JMenuBar();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (line.isBlank() || line.startsWith("#")) { continue; }
            Hashtable<String, String> a = new Hashtable<>();
            Vector<String> words = new Vector<>();
            String title = "";
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                if (m.group(1) != null) { a.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3)); }
                else if (m.group(4) != null) { title = m.group(4).replace("\\n", "\n"); }
                else { words.add(m.group(5)); }
            }
            String kind = words.get(0), cls = a.get("class"), action = a.get("do");
            NSRect r = words.size() > 2 && words.get(2).contains(",") ? NSRect.fromString(words.get(2)) : null;
            Object o;
            if (kind.equals("object")) {
                o = Class.forName(cls).getConstructor().newInstance();
            } else if (kind.equals("window")) {
                o = window = new NSWindow(r, title, named.get(a.get("delegate")));
            } else if (kind.equals("menu")) {
                o = menu = new NSMenu(title);
                NSWindow.menuBar.add(menu.menu);
            } else if (kind.equals("item")) {
                o = new NSMenuItem(menu, title, action);
            } else {
                NSView v = kind.equals("button") ? new NSButton(r, title, action)
                    : kind.equals("popup") ? new NSPopUpButton(r, a.get("items"), a.get("sel"))
                    : kind.equals("field") || kind.equals("label") ? new NSTextField(r, title, kind.equals("field"))
                    : kind.equals("well") ? new NSColorWell(r, a.get("color"))
                    : kind.equals("image") ? new NSImageView(r)
                    : cls != null ? (NSView) Class.forName(cls).getConstructor(NSRect.class).newInstance(r)
                    : new NSView(r);
                v.fill = words.contains("fill");
                window.content.addSubview(v);
                if ("return".equals(a.get("key"))) { ((NSButton) v).setKeyEquivalent("\r"); }
                o = v;
            }
            if (cls != null) { project.add(o); }
            if (words.contains("delegate")) { delegate = o; }
            if (!words.get(1).equals("-")) { named.put(words.get(1), o); }
        }
        // outlets: a project object's fields named like nib objects, private ones too
        for (Object p : project) {
            for (Class<?> k = p.getClass(); k.getName().indexOf('.') < 0; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    Object v = named.get(f.getName());
                    if (v != null && f.getType().isInstance(v)) {
                        f.setAccessible(true);
                        f.set(p, v);
                    }
                }
            }
        }
        for (Object p : project) {
            try {
                p.getClass().getMethod("awakeFromNib").invoke(p);
            } catch (NoSuchMethodException e) {}
        }
        return delegate;
    }

    // sends "target.method" (a public method of one parameter) to the nib object named target
    static void send(String action, Object sender) {
        int dot = action.lastIndexOf('.');
        Object target = named.get(action.substring(0, dot));
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(action.substring(dot + 1)) && m.getParameterCount() == 1) {
                try { m.invoke(target, sender); } catch (ReflectiveOperationException e) { throw failed(e); }
                return;
            }
        }
        throw new RuntimeException("no action " + action);
    }

    static RuntimeException failed(Exception e) { return new RuntimeException(e.getCause() != null ? e.getCause() : e); }

    // Swing work from any thread: now on the Swing thread, else handed to it
    static void later(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) { r.run(); } else { SwingUtilities.invokeLater(r); }
    }

    // a value read on the Swing thread, waiting for it from other threads
    @SuppressWarnings("unchecked")
    static <T> T now(Supplier<T> s) {
        if (SwingUtilities.isEventDispatchThread()) { return s.get(); }
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = s.get());
        } catch (Exception e) {
            throw failed(e);
        }
        return (T) result[0];
    }
}
