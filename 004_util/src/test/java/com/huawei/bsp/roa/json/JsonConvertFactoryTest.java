/*
 * Checks which converter JsonConvertFactory gives: DefaultJsonConvert by default, the same object
 * from both getters, and otherwise the class named by the rest.jsonConvert system property, or
 * null when that class cannot be found.
 */
package com.huawei.bsp.roa.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.huawei.bsp.roa.json.impl.DefaultJsonConvert;
import com.huawei.bsp.roa.json.util.JsonConvertFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonConvertFactoryTest {

    /** Converter named by rest.jsonConvert in the test below. */
    public static class UpperConvert implements JsonConvert {
        @Override
        public String toJson(Object obj) {
            return String.valueOf(obj).toUpperCase();
        }
    }

    @Test
    void defaultConverterWritesJson() throws Exception {
        JsonConvert convert = JsonConvertFactory.getRestJsonConvert();
        assertEquals(DefaultJsonConvert.class, convert.getClass());
        // Both getters are expected to hand back one shared instance.
        assertSame(convert, JsonConvertFactory.getRestJsonConvertExt());
        assertEquals("{\"id\":7}", convert.toJson(Map.of("id", 7)));
    }

    @Test
    void propertyNamesTheConverterAndAMissingClassGivesNull() throws Exception {
        Object upper = loadConvert(UpperConvert.class.getName());
        assertEquals(UpperConvert.class.getName(), upper.getClass().getName());
        // loaded by another class loader, so called through reflection
        assertEquals("ABC", upper.getClass().getMethod("toJson", Object.class).invoke(upper, "abc"));
        assertNull(loadConvert("no.such.Convert"));
    }

    /** Loads a fresh JsonConvertFactory (and the json classes) with rest.jsonConvert set. */
    private static Object loadConvert(String className) throws Exception {
        // Locations of the factory's and the test's classes, so the new loader can define both the
        // factory and UpperConvert itself.
        URL[] urls = {JsonConvertFactory.class.getProtectionDomain().getCodeSource().getLocation(),
            JsonConvertFactoryTest.class.getProtectionDomain().getCodeSource().getLocation()};
        // Set before the new loader loads the factory, and cleared in finally so later tests see
        // the default.
        System.setProperty("rest.jsonConvert", className);
        try (URLClassLoader loader = new URLClassLoader(urls, JsonConvertFactoryTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the json package go to the parent as usual; those inside are
                // defined again by this loader, so this factory is a new class, separate from the
                // one used in the first test.
                if (!name.startsWith("com.huawei.bsp.roa.json.")) {
                    return super.loadClass(name, resolve);
                }
                // The per-name lock and findLoadedClass keep this loader from defining a class
                // twice, which would throw a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            return loader.loadClass(JsonConvertFactory.class.getName()).getMethod("getRestJsonConvert").invoke(null);
        } finally {
            System.clearProperty("rest.jsonConvert");
        }
    }
}
