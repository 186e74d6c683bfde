// Stand-in for Apple's Cocoa-Java class NSUserDefaults, handed on to Swing.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

// a properties file: system property lux.defaults, else ~/Library/Preferences/Lux.properties
public class NSUserDefaults extends NSObject {
    private static NSUserDefaults standard;
    private final Properties props = new Properties();
    // registerDefaults values: fallbacks, never written
    private final Hashtable<Object, Object> fallbacks = new Hashtable<>();
    private final File file = new File(System.getProperty("lux.defaults",
            System.getProperty("user.home") + "/Library/Preferences/Lux.properties"));

    public static synchronized NSUserDefaults standardUserDefaults() {
        if (standard == null) {
            standard = new NSUserDefaults();
            try (FileInputStream in = new FileInputStream(standard.file)) {
                standard.props.load(in);
            } catch (IOException e) {}
        }
        return standard;
    }

    public synchronized void registerDefaults(NSDictionary dict) { fallbacks.putAll(dict.table); }

    public synchronized Object objectForKey(String key) {
        // Stored values come back as strings, whatever type was set; Cocoa returns the stored
        // object's own type.
        Object v = props.getProperty(key);
        return v != null ? v : fallbacks.get(key);
    }

    public String stringForKey(String key) {
        Object v = objectForKey(key);
        return v == null ? null : v.toString();
    }

    // missing or unreadable keys read as 0
    private double number(String key) {
        try { return Double.parseDouble(stringForKey(key)); } catch (Exception e) { return 0; }
    }

    public int integerForKey(String key) { return (int) number(key); }
    public long longForKey(String key) { return (long) number(key); }
    public float floatForKey(String key) { return (float) number(key); }

    public synchronized void setObjectForKey(Object value, String key) {
        if (value == null) { props.remove(key); } else { props.setProperty(key, value.toString()); }
        // Every set writes the whole file at once, where Cocoa writes changes later.
        synchronize();
    }

    public void setIntegerForKey(int value, String key) { setObjectForKey("" + value, key); }
    public void setLongForKey(long value, String key) { setObjectForKey("" + value, key); }
    public void setFloatForKey(float value, String key) { setObjectForKey("" + value, key); }

    public synchronized boolean synchronize() {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
