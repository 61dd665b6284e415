package com.huawei.bsp.roa.util;

import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The address of a called service from "&lt;service&gt;-configure.properties" on the classpath root,
 * keys "host" and "port". Without a service name, the first segment of the request path names the
 * service ("/billing/v1/bills" is service "billing"). Host "" and port 0 mean not configured.
 */
public class ServiceUtil {
    private static final Logger LOG = OssLogFactory.getLogger(ServiceUtil.class);

    private static final String SUFFIX = "-configure.properties";

    private String serviceHost = "";

    private int servicePort = 0;

    public ServiceUtil(String calledServiceName, String path) {
        String name = calledServiceName;
        if (name == null || name.isEmpty()) {
            String trimmed = path.startsWith("/") ? path.substring(1) : path;
            int end = trimmed.indexOf('/');
            name = end < 0 ? trimmed : trimmed.substring(0, end);
        }
        try (InputStream in = ServiceUtil.class.getClassLoader().getResourceAsStream(name + SUFFIX)) {
            if (in == null) {
                return;
            }
            Properties properties = new Properties();
            properties.load(in);
            serviceHost = properties.getProperty("host", "").trim();
            servicePort = Integer.parseInt(properties.getProperty("port", "0").trim());
        } catch (IOException e) {
            LOG.error("load properties fail: " + name + SUFFIX);
        }
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public int getServicePort() {
        return servicePort;
    }
}
