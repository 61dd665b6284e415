package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

/**
 * The callback of asynchronous calls made without one: it only logs the outcome.
 */
public class DefaultAsyncCallback implements RestfulAsyncCallback {
    private static final Logger LOG = OssLogFactory.getLogger(DefaultAsyncCallback.class);

    @Override
    public void callback(RestfulResponse response) {
        LOG.info("async request done, status: {}", response.getStatus());
    }

    @Override
    public void handleException(Throwable e) {
        LOG.error("async request failed", e);
    }
}
