/*
 * Keeps a registry of REST service objects in the resource pool named "default", keyed by paths
 * that begin with "/". Adding builds a RestRegisterItem from the service, normalizes and checks
 * each of its paths, and writes them all at once only after every check passes. Removing works
 * either from the service's @Path annotation or from one raw path. Error codes tie the methods
 * together: 1 means duplicate, 3 means illegal, 4 means not found.
 */
package com.huawei.bsp.roa;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.common.ServiceChecker;
import com.huawei.bsp.roa.exception.DuplicateServiceException;
import com.huawei.bsp.roa.exception.IllegalServiceException;
import com.huawei.bsp.roa.exception.NotExistServiceException;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;
import com.huawei.bsp.roa.util.AnnotationUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ROA {

    private static final String DEFAULT_INSTNAME = "default";

    private static OssLog log = OssLogFactory.getLogger(ROA.class);

    /**
     * Private constructor, because every member is static.
     */
    private ROA() {
    }

    public static void printAllService() {
        Map<String, RestRegisterItem> services
            = ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).getResources();
        StringBuilder sb = new StringBuilder();
        sb.append("All registered Rest service:");
        sb.append(System.lineSeparator());
        // Each line shows the key left-aligned in 80 columns, then the service's class name; if
        // the item or its service is null, only the key is printed.
        for (Map.Entry<String, RestRegisterItem> entry : services.entrySet()) {
            sb.append(String.format("    %-80s ", entry.getKey()));
            RestRegisterItem item = entry.getValue();
            if (item != null && item.getService() != null) {
                sb.append(item.getService().getClass().getName());
            }
            sb.append(System.lineSeparator());
        }

        // The listing is logged at warn level, not info.
        log.warn(sb.toString());
    }

    public static void addRestfulService(Object service) throws IllegalServiceException, DuplicateServiceException {
        try {
            log.warn("start addRestfulService:{}", service);
            // register rest service
            RestRegisterItem restItem = new RestRegisterItem(service);

            Map<String, RestRegisterItem> restItems = new HashMap<String, RestRegisterItem>();
            // A path without a leading slash gets one, so "users" is stored as "/users"; two paths
            // that normalize to the same key collapse into one map entry.
            for (String itemPath : restItem.getPaths()) {
                if (!itemPath.startsWith("/")) {
                    itemPath = "/" + itemPath;
                }
                // failed always throws, so an invalid path stops registration before the duplicate
                // check.
                if (!ServiceChecker.checkWebappPath(itemPath)) {
                    failed(itemPath);
                }
                // The duplicate check looks only at the pool, so any path already registered
                // rejects the whole service with code 1.
                if (ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).getResource(itemPath)
                    != null) {
                    throw ROAExceptionBuilder.build(1,
                        "can't override existed roa service:" + itemPath, null);
                }
                restItems.put(itemPath, restItem);
            }

            // Nothing is written to the pool until every path has passed, so a rejected call adds
            // none of its paths.
            ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).addResources(restItems);

            // The pool flag is only ever set to true here, never cleared, even when services are
            // later removed.
            if (restItem.getHasClassPathParam()) {
                ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).setHasPathParam(true);
            }

        } catch (ROAException e) {
            // Code 1 becomes DuplicateServiceException; any other code, such as 3 from failed,
            // becomes IllegalServiceException.
            if (e.getCode() == 1) {
                throw new DuplicateServiceException(e.getCode(), e.getMessage(), e.getCause());
            } else {
                throw new IllegalServiceException(e.getCode(), e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * remove rest service
     * 
     * @param service
     */
    public static Boolean removeRestfulService(Object service) throws IllegalServiceException, NotExistServiceException {
        log.info("start to removeRestfulService:{}", service);
        // Paths come from the @Path annotation, not from RestRegisterItem; blank entries are
        // skipped and the others are trimmed, with no path validation.
        Path path = AnnotationUtils.findAnnotation(service, Path.class);
        if (path != null) {
            String[] pathArray = path.value();
            boolean isExistService = false;

            for (int i = 0; i < pathArray.length; i++) {
                if (StringUtils.isNotBlank(pathArray[i])) {
                    String pathValue = pathArray[i].trim();
                    if (!pathValue.startsWith("/")) {
                        pathValue = "/" + pathValue;
                    }
                    if (ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME)
                        .getResource(pathValue) != null) {
                        ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME)
                            .removeResource(pathValue);
                        isExistService = true;
                    }
                }
            }
            // The call succeeds if at least one annotated path was registered; paths that are not
            // registered are skipped silently.
            if (!isExistService) {
                throw new NotExistServiceException(4,
                    "can not remove not found roa service,path=" + path, null);
            }
        } else {
            // A class without @Path gets code 3 but is reported as NotExistServiceException.
            throw new NotExistServiceException(3,
                "illegal roa service ,you must use @Path in the class", null);
        }
        return true;
    }

    /**
     * remove rest service
     * 
     * @param path
     */
    public static Boolean removeRestfulService(String path) throws NotExistServiceException {
        log.info("start to removeRestfulService:path={}", path);
        // Unlike removal by object, this path is not trimmed before the slash is added.
        String pathValue = path;
        if (!pathValue.startsWith("/")) {
            pathValue = "/" + pathValue;
        }
        if (ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).getResource(pathValue)
            == null) {
            log.debug("remove rest service : {}", path);
            throw new NotExistServiceException(4,
                "cant remove not found restservice:" + path, null);
        } else {
            // The result is whatever the pool's removeResource returns for the normalized key.
            return ResourcePoolFactory.<RestRegisterItem>getRestServicePool(DEFAULT_INSTNAME).removeResource(pathValue);
        }
    }

    /**
     * Always throws with code 3, which addRestfulService turns into IllegalServiceException.
     */
    private static void failed(String path) throws ROAException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("adding illegal path:");
        strBuilder.append(path);
        strBuilder.append(" failed, must start with /,but can't end with / or have continuous / .");
        strBuilder.append("Must be character & number & / & _  and less than 1024 size.");
        throw ROAExceptionBuilder.build(3, strBuilder.toString(), null);
    }
}
