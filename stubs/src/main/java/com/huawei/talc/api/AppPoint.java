// Stand-in for the tracing service's client (com.huawei.talc): the traced application's endpoint.
package com.huawei.talc.api;

import lombok.Setter;

/**
 * The application point a span is about: app, process, address and port.
 */
@Setter
public class AppPoint {
    String appName;

    String processName;

    String messageIP;

    int messagePort;
}
