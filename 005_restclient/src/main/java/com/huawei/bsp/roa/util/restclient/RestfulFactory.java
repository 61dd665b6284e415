package com.huawei.bsp.roa.util.restclient;

/**
 * Flags of the REST clients: when set, the host or port of the app's own address (the "irAddress"
 * of the process in the app conf) replaces the client's default host or port.
 */
public final class RestfulFactory {
    private static volatile boolean ipFormApp = false;

    private static volatile boolean portFormApp = false;

    private RestfulFactory() {
    }

    public static boolean isIpFormApp() {
        return ipFormApp;
    }

    public static void setIpFormApp(boolean value) {
        ipFormApp = value;
    }

    public static boolean isPortFormApp() {
        return portFormApp;
    }

    public static void setPortFormApp(boolean value) {
        portFormApp = value;
    }
}
