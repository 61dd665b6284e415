package com.huawei.bsp.commonlib.resp.redis;

import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

/**
 * A RESP command named at run time, such as "hofs.read".
 */
public class RuntimeCommandType implements ProtocolCommand {
    private final byte[] raw;

    /**
     * RuntimeCommandType constructor function
     *
     * @param name command name
     */
    public RuntimeCommandType(String name) {
        this.raw = SafeEncoder.encode(name);
    }

    @Override
    public byte[] getRaw() {
        return raw;
    }
}
