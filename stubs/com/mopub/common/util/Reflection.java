/*
 * Stand-in for the MoPub SDK's reflection helper. Only the members the app calls.
 */
package com.mopub.common.util;

import com.mopub.common.Preconditions;

import java.lang.reflect.Constructor;

public final class Reflection {
    private Reflection() {
    }

    public static <T> T instantiateClassWithEmptyConstructor(String className,
                                                             Class<? extends T> superclass)
            throws ReflectiveOperationException {
        Preconditions.checkNotNull(className);
        Class<? extends T> type = Class.forName(className).asSubclass(superclass);
        Constructor<? extends T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
