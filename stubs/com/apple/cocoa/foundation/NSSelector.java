// Stand-in for Apple's Cocoa-Java class NSSelector, handed on to Swing.
package com.apple.cocoa.foundation;

import java.lang.reflect.Method;

public class NSSelector extends NSObject {
    private final String name;
    private final Class<?>[] params;

    public NSSelector(String name, Class<?>[] params) { this.name = name; this.params = params; }

    // passes arg when it fits the parameter type, else null
    void invoke(Object target, Object arg) {
        try {
            Method m = target.getClass().getMethod(name, params);
            Object[] args = new Object[params.length];
            if (args.length > 0 && params[0].isInstance(arg)) { args[0] = arg; }
            m.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
