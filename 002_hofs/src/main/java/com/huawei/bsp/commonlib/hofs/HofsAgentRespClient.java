package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.redis.RespCliSync;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

/**
 * RESP client of Hofs, this is a lazily created static singleton.
 *
 */
public class HofsAgentRespClient extends RespCliSync {
    /**
     * volatile is required for the double-checked locking below, so no thread sees a reference to
     * a partly constructed client.
     */
    private static volatile HofsAgentRespClient instance;

    /**
     * constructor function
     *
     * @throws RespException  exception in creating RespClient
     */
    private HofsAgentRespClient() throws RespException {
        super(ResourceType.HOFS);
    }

    /**
     * singleton to get instance of {@link HofsAgentRespClient}
     *
     * @return hofsAgentRespClient
     * @throws HofsException
     */
    protected static HofsAgentRespClient instance() throws HofsException {
        if (instance == null) {
            synchronized (HofsAgentRespClient.class) {
                // The second check under the lock lets racing threads build only one client. If
                // the constructor fails, instance stays null and the next call retries.
                if (instance == null) {
                    try {
                        instance = new HofsAgentRespClient();
                    } catch (RespException e) {
                        throw new HofsException(e);
                    }
                }
            }
        }
        return instance;
    }
}
