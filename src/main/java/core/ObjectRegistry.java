/*
 * Maps integer ids to weakly held objects so they can be looked up again by id.
 */
package core;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects the app registered under an id, weakly held.
 */
public class ObjectRegistry {
    private static final Map<Integer, WeakReference<Object>> objects = new HashMap<>();

    public static synchronized void register(Object target, int id) {
        // Registering again under the same id replaces the earlier object.
        objects.put(id, new WeakReference<>(target));
    }

    public static synchronized Object get(int id) {
        WeakReference<Object> reference = objects.get(id);
        // Null both for an unknown id and for an object already collected.
        return reference == null ? null : reference.get();
    }

    public static synchronized void clear() {
        objects.clear();
    }
}
