package com.zenmebex.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The reflection cache and hidden class lookup of the SDK's obfuscated code. Callers keep the
 * methods they have found under int keys, and ask for the classes that own them by a
 * (char, int, int) entry of the SDK's hidden class-name table. That table is not part of this
 * build: every lookup finds nothing and throws, naming the entry it was asked for.
 * The obfuscated callers reach the cache and the lookup under several member names.
 */
public final class ReflectionCache {

    public static final Map<Object, Object> methodCache = new HashMap<>();
    public static final Map<Object, Object> methods = methodCache;
    public static final Map<Object, Object> getPercentage = methodCache;

    private ReflectionCache() {}

    public static Object loadClass(char key, int length, int offset) {
        throw new TypeNotPresentException("hidden class entry (" + (int) key + ", " + length + ", " + offset + ")", null);
    }

    public static Object resolveClass(char key, int length, int offset) {
        return loadClass(key, length, offset);
    }

    public static Object findClass(char key, int length, int offset) {
        return loadClass(key, length, offset);
    }

    public static Object resolve(char key, int length, int offset) {
        return loadClass(key, length, offset);
    }

    public static Object load(char key, int length, int offset) {
        return loadClass(key, length, offset);
    }

    public static Object setAnalyses(char key, int length, int offset) {
        return loadClass(key, length, offset);
    }
}
