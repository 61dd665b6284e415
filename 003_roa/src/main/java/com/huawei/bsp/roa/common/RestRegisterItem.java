package com.huawei.bsp.roa.common;

import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.util.AnnotationUtils;

/**
 * A REST service object with the @Path values of its class, as kept in the service pool.
 */
public class RestRegisterItem {

    private final Object service;

    private final String[] paths;

    private final boolean hasClassPathParam;

    public RestRegisterItem(Object service) throws ROAException {
        Path path = AnnotationUtils.findAnnotation(service, Path.class);
        if (path == null) {
            throw ROAExceptionBuilder.build(3, "illegal roa service ,you must use @Path in the class", null);
        }
        this.service = service;
        this.paths = path.value();
        boolean param = false;
        for (String p : paths) {
            param |= p.contains("{");
        }
        this.hasClassPathParam = param;
    }

    public Object getService() {
        return service;
    }

    public String[] getPaths() {
        return paths;
    }

    /**
     * Whether a class path has a {name} parameter segment.
     */
    public boolean getHasClassPathParam() {
        return hasClassPathParam;
    }
}
