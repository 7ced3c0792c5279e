/*
 * Loads a class by its fully qualified name, with the caller's class loader, initializing it; an
 * absent class throws ClassNotFoundException.
 */
package core;

public class ReflectionUtils {

    public static Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
