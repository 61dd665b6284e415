/*
 * Creates an object from a class name, loaded through the thread's context class loader, by
 * calling its no-argument constructor. Reflection failures are all turned into
 * InstantiationException.
 */
package com.huawei.bsp.datasource.conf;

/**
 * Creates instances of classes named in the configuration.
 */
public final class LoadClassHelper {
    private LoadClassHelper() {
    }

    public static Object newInstance(String className)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Initialize is true, so the class's static initializers run here, on the caller's thread.
        Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(className + " has no default constructor");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The constructor's own exception survives only as text in the message, because a
            // cause is not attached.
            throw new InstantiationException(className + " failed to construct: " + e.getCause());
        }
    }
}
