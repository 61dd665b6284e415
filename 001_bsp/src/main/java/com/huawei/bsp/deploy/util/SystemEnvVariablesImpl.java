package com.huawei.bsp.deploy.util;

/**
 * The application's environment as an instance.
 */
public class SystemEnvVariablesImpl {
    public String getAppRoot() {
        return DefaultEnvUtil.getAppRoot();
    }
}
