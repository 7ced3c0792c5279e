/*
 * Keeps an append-only list of tracking entries and answers isTracked from it. Each track method
 * adds one Element, and only clear removes entries, so a later entry for the same object overrides
 * an earlier one without deleting it.
 */
package core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The elements the app asked to track, alone, as a pair or under an index, each with its delay,
 * weakly held.
 */
public class ElementTracker {
    public static boolean trackByDefault = true;

    private static final List<Element> elements = new ArrayList<>();

    private static class Element {
        /**
         * Weak references let a tracked object be collected; once it is, get() returns null and
         * the entry no longer matches it.
         */
        final WeakReference<Object> target;
        final WeakReference<Object> second;
        /**
         * -1 marks entries that trackIndexed did not add.
         */
        final int index;
        final long delay;
        final boolean enabled;

        Element(Object target, Object second, int index, long delay, boolean enabled) {
            this.target = new WeakReference<>(target);
            this.second = new WeakReference<>(second);
            this.index = index;
            this.delay = delay;
            this.enabled = enabled;
        }
    }

    public static synchronized void track(Object target, long delay, boolean enabled) {
        elements.add(new Element(target, null, -1, delay, enabled));
    }

    public static synchronized void trackElement(Object target, long delay) {
        elements.add(new Element(target, null, -1, delay, true));
    }

    public static synchronized void trackPair(Object first, Object second, long delay) {
        elements.add(new Element(first, second, -1, delay, true));
    }

    public static synchronized void trackIndexed(int index, Object target, long delay) {
        elements.add(new Element(target, null, index, delay, true));
    }

    /**
     * Whether the latest entry holding target, alone or in a pair, has tracking on.
     */
    public static synchronized boolean isTracked(Object target) {
        // Scans from the newest entry backward: after track(v, 0, false) then trackElement(v, 0),
        // isTracked(v) is true, and the reverse order gives false.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            // Compares identity with ==, not equals; a pair entry matches either of its two
            // objects.
            if (element.target.get() == target || element.second.get() == target) {
                return element.enabled;
            }
        }
        // An object never added, or found only in collected entries, counts as untracked.
        return false;
    }

    public static synchronized void clear() {
        elements.clear();
    }
}
