package com.huawei.bsp.deploy.util;

import java.io.File;

/**
 * Values that a container deployment gives the process.
 */
public final class SystemEnvVarFromK8SDeployment {
    private SystemEnvVarFromK8SDeployment() {
    }

    public static String getLocalPort() {
        return SystemUtil.getProperty("LOCAL_PORT");
    }

    /**
     * The appversion file of a database type, e.g. {appRoot}/etc/sysconf/databases/appversion.
     */
    public static String getDBPath(String dbType) {
        return DefaultEnvUtil.getAppRoot() + File.separator + "etc" + File.separator + "sysconf" + File.separator
            + dbType + File.separator + "appversion";
    }
}
