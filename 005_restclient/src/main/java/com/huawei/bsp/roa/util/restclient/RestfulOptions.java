package com.huawei.bsp.roa.util.restclient;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpVersion;

/**
 * Options of a REST client, or of one call. Every option the client reads has a default, so options
 * holding only "host" and "port" start a working client. In the options of one call, an empty host,
 * a port, timeout or body size of 0 and an empty "retryIdempotentRequest" mean the client's own.
 */
public class RestfulOptions {
    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("host", "");
        DEFAULTS.put("port", 0);
        DEFAULTS.put("restTimeout", 30000);
        DEFAULTS.put("maxBodySize", 2097152);
        DEFAULTS.put("retryIdempotentRequest", "");
        DEFAULTS.put("maxConnectionPerAddr", 64);
        DEFAULTS.put("ConnectTimeout", 15000);
        DEFAULTS.put("idletimeout", 60000);
        DEFAULTS.put("responseHeaderSize", 8192);
        DEFAULTS.put("requestHeaderSize", 8192);
        DEFAULTS.put("followRedirects", false);
        DEFAULTS.put("maxConcurrentThreads", 200);
        DEFAULTS.put("clientBufferFactor", 1024);
    }

    private final Map<String, Object> options = new HashMap<String, Object>();

    private HttpVersion httpVersion = HttpVersion.HTTP_1_1;

    private String calledServiceName;

    /**
     * Sets an option; its value is read back as text, number or flag.
     */
    public void setOption(String name, Object value) {
        options.put(name, value);
    }

    private Object getOption(String name) {
        return options.containsKey(name) ? options.get(name) : DEFAULTS.get(name);
    }

    public String getStringOption(String name) {
        Object value = getOption(name);
        return value == null ? null : value.toString();
    }

    public int getIntOption(String name) {
        Object value = getOption(name);
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    public boolean getBooleanOption(String name) {
        Object value = getOption(name);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public String getHost() {
        return getStringOption("host");
    }

    public void setHost(String host) {
        setOption("host", host);
    }

    public int getPort() {
        return getIntOption("port");
    }

    public void setPort(int port) {
        setOption("port", port);
    }

    /**
     * The time in milliseconds a call waits for its response.
     */
    public int getRestTimeout() {
        return getIntOption("restTimeout");
    }

    public void setRestTimeout(int timeout) {
        setOption("restTimeout", timeout);
    }

    public HttpVersion getHttpVersion() {
        return httpVersion;
    }

    public void setHttpVersion(HttpVersion httpVersion) {
        this.httpVersion = httpVersion;
    }

    /**
     * The called service, whose "&lt;name&gt;-configure.properties" gives its address.
     */
    public String getCalledServicName() {
        return calledServiceName;
    }

    public void setCalledServiceName(String calledServiceName) {
        this.calledServiceName = calledServiceName;
    }
}
