package com.huawei.bsp.roa.common;

import java.util.regex.Pattern;

/**
 * Checks the paths that REST services are registered under.
 */
public final class ServiceChecker {

    private static final int MAX_PATH_LENGTH = 1024;

    /**
     * One or more "/name" segments; a name is letters, digits and _, or such a name in braces.
     */
    private static final Pattern WEBAPP_PATH = Pattern.compile("(/(\\w+|\\{\\w+\\}))+");

    private ServiceChecker() {
    }

    /**
     * A path must start with /, must not end with / or hold //, may have only letters, digits,
     * _ and / (a {name} segment counts as a name), and must be shorter than 1024.
     */
    public static boolean checkWebappPath(String path) {
        return path != null && path.length() < MAX_PATH_LENGTH && WEBAPP_PATH.matcher(path).matches();
    }
}
