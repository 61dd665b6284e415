/*
 * Pairs a REST method with the media types of its own @Produces, looked up once at construction
 * through AnnotationUtils. A method without @Produces gets null types, not an empty array.
 */
package com.huawei.bsp.roa.common;

import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.util.AnnotationUtils;

import java.lang.reflect.Method;

/**
 * A REST service method and the media types its @Produces names.
 */
public class RestMethodItem {

    private final Method method;

    private final String[] producesType;

    public RestMethodItem(Method method) {
        this.method = method;
        Produces produces = AnnotationUtils.getAnnotation(method.getAnnotations(), Produces.class);
        this.producesType = produces == null ? null : produces.value();
    }

    public Method getMethod() {
        return method;
    }

    public String[] getProducesType() {
        return producesType;
    }
}
