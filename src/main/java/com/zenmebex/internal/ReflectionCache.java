/*
 * Static-only holder of a shared method map and a class lookup that always throws.
 */
package com.zenmebex.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The reflection cache and hidden class lookup of the SDK's obfuscated code. Callers keep the
 * methods they have found under int keys, and ask for the classes that own them by a
 * (char, int, int) entry of the SDK's hidden class-name table. That table is not part of this
 * build: every lookup finds nothing and throws, naming the entry it was asked for.
 */
public final class ReflectionCache {

    public static final Map<Object, Object> methodCache = new HashMap<>();

    private ReflectionCache() {}

    /**
     * key appears as its char code in the message: key 'A' with length 3 and offset 7 gives (65,
     * 3, 7).
     */
    public static Object loadClass(char key, int length, int offset) {
        throw new TypeNotPresentException("hidden class entry (" + (int) key + ", " + length + ", " + offset + ")", null);
    }
}
