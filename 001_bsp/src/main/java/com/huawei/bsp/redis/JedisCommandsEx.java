package com.huawei.bsp.redis;

import redis.clients.jedis.commands.JedisCommands;

/**
 * <Description>
 * (This is a extension of the JedisCommands in project redis.clients.jedis)
 */
public interface JedisCommandsEx extends JedisCommands {
  /**
   * Declared here so that callers of the proxy can delete a key by name.
   */
  Long del(String key);
}
