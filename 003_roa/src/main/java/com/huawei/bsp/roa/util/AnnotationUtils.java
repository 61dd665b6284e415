/*
 * Finds annotations on a class by walking its superclass chain and each class's interfaces. One
 * form stops at the first match and another collects every match. A further helper picks an
 * annotation of an exact type out of an array.
 */
package com.huawei.bsp.roa.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AnnotationUtils
{
    public static final <A extends Annotation> A findAnnotation(Object obj, Class<A> type)
    {
        if (obj == null) return null;
        return findAnnotation(obj.getClass(), type);
    }

    /**
     * The search checks the class itself, then its whole superclass chain recursively, and only
     * then its own interfaces, so a superclass annotation wins over an interface one.
     */
    public static final <A extends Annotation> A findAnnotation(Class<?> c, Class<A> type)
    {
        if (c == null) {
            return null;
        }

        A p = c.getAnnotation(type);
        if (p != null) {
            return p;
        }

        p = findAnnotation(c.getSuperclass(), type);
        if (p != null) {
            return p;
        }

        for(Class<?> i : c.getInterfaces()){
            p = findAnnotation(i, type);
            if(p != null) return p;
        }

        return null;
    }
    
    public static final <A extends Annotation> Collection<A> findAnnotations(Class<?> c, Class<A> type)
    {
        List<A> coll = new ArrayList<A>();
        allAnnotation(c, type, coll);
        return coll;
    }
    
    private static final <T extends Annotation> void allAnnotation(Class<?> c, Class<T> aClass, Collection<T> coll) {
        if (c == null) {
            return;
        }
        
        T p = c.getAnnotation(aClass);
        if (p != null) {
            coll.add(p);
        }
        
        // The order matches findAnnotation. An interface reached from several classes is visited
        // each time, so its annotation can be collected more than once.
        allAnnotation(c.getSuperclass(), aClass, coll);
        
        for (Class<?> i : c.getInterfaces()) {
            allAnnotation(i, aClass, coll);
        }
    }
    
    public static <T> T getAnnotation(Annotation[] anns, Class<T> type)
    {
        if (anns == null) return null;

        for (Annotation a : anns) {
            if (a.annotationType() == type) {
                return type.cast(a);
            }
        }
        return null;
    }

}
