// Stand-in for Apple's Cocoa-Java class NSDictionary, handed on to Swing.
package com.apple.cocoa.foundation;

import java.util.Hashtable;

public class NSDictionary extends NSObject {
    final Hashtable<Object, Object> table = new Hashtable<>();

    public NSDictionary(Object[] objects, Object[] keys) {
        for (int i = 0; i < keys.length; i++) { table.put(keys[i], objects[i]); }
    }
}
