package com.huawei.bsp.commonlib.resp.util;

import com.huawei.bsp.deploy.util.SystemUtil;

/**
 * The servers that the RESP client talks to; host and port of each are settings.
 */
public enum ResourceType {
    /**
     * the file agent
     */
    HOFS("HOFS_AGENT_HOST", "localhost", "HOFS_AGENT_PORT", "6390");

    private final String hostSetting;

    private final String defaultHost;

    private final String portSetting;

    private final String defaultPort;

    ResourceType(String hostSetting, String defaultHost, String portSetting, String defaultPort) {
        this.hostSetting = hostSetting;
        this.defaultHost = defaultHost;
        this.portSetting = portSetting;
        this.defaultPort = defaultPort;
    }

    public String getHost() {
        return SystemUtil.getProperty(hostSetting, defaultHost);
    }

    public int getPort() {
        return Integer.parseInt(SystemUtil.getProperty(portSetting, defaultPort));
    }
}
