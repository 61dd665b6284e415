/*
 * Resolves environment settings through SystemUtil, each with a fallback. The app root defaults to
 * the working directory, the conf file defaults to etc/appconf.json under the root, and the
 * process name defaults to the app name.
 */
package com.huawei.bsp.deploy.util;

import java.io.File;

/**
 * Defaults of the application's environment.
 */
public final class DefaultEnvUtil {
    private DefaultEnvUtil() {
    }

    public static String getAppRoot() {
        return SystemUtil.getProperty("APP_ROOT", System.getProperty("user.dir"));
    }

    public static String getAppConfFile() {
        return SystemUtil.getProperty("APP_CONF_FILE",
            getAppRoot() + File.separator + "etc" + File.separator + "appconf.json");
    }

    public static String getLocalRegion() {
        // There is no default here: the result is null when neither the property nor the variable
        // is set.
        return SystemUtil.getProperty("LOCAL_REGION");
    }

    public static String getAppName() {
        return SystemUtil.getProperty("APP_NAME", "app");
    }

    public static String getProcessName() {
        return SystemUtil.getProperty("PROCESS_NAME", getAppName());
    }
}
