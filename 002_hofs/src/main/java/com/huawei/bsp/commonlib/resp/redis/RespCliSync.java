package com.huawei.bsp.commonlib.resp.redis;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import redis.clients.jedis.Connection;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.util.SafeEncoder;

/**
 * RESP client on one connection, using jedis's protocol code. Each command waits for its reply, so
 * the futures it returns are already completed; an error reply fails the future, and a failed
 * connection raises {@link RespException}. A broken connection is opened again by the next command.
 */
public class RespCliSync {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RespCliSync.class);

    private final ResourceType resourceType;

    private Connection connection;

    /**
     * RespCliSync constructor function, connects to the server of the resource type
     *
     * @param resourceType resource type
     * @throws RespException connection failed
     */
    public RespCliSync(ResourceType resourceType) throws RespException {
        this.resourceType = resourceType;
        connect();
    }

    /**
     * send a command
     *
     * @param cmd command
     * @param args arguments: byte[] as they are, others as their text
     * @return future of the reply's bytes
     * @throws RespException connection failed
     */
    public CompletableFuture<byte[]> send(RuntimeCommandType cmd, Object... args) throws RespException {
        try {
            Object reply = call(cmd, args);
            return CompletableFuture.completedFuture(reply instanceof byte[] ? (byte[]) reply
                : SafeEncoder.encode(String.valueOf(reply)));
        } catch (JedisDataException e) {
            return CompletableFuture.failedFuture(new RespException(e.getMessage(), e));
        }
    }

    /**
     * send a command whose reply is a multi-bulk reply
     *
     * @param cmd command
     * @param args arguments: byte[] as they are, others as their text
     * @return future of the reply's elements as strings
     * @throws RespException connection failed
     */
    public CompletableFuture<List<String>> sendAndRetStrList(RuntimeCommandType cmd, Object... args)
            throws RespException {
        try {
            List<String> result = new ArrayList<>();
            for (Object item : (List<?>) call(cmd, args)) {
                result.add(item instanceof byte[] ? SafeEncoder.encode((byte[]) item) : String.valueOf(item));
            }
            return CompletableFuture.completedFuture(result);
        } catch (JedisDataException e) {
            return CompletableFuture.failedFuture(new RespException(e.getMessage(), e));
        }
    }

    private synchronized Object call(RuntimeCommandType cmd, Object... args) throws RespException {
        if (connection == null || connection.isBroken()) {
            connect();
        }
        byte[][] raw = new byte[args.length][];
        for (int i = 0; i < args.length; i++) {
            raw[i] = args[i] instanceof byte[] ? (byte[]) args[i] : SafeEncoder.encode(String.valueOf(args[i]));
        }
        try {
            connection.sendCommand(cmd, raw);
            return connection.getOne();
        } catch (JedisConnectionException e) {
            throw new RespException("connection to " + resourceType + " failed: " + e.getMessage(), e);
        }
    }

    private void connect() throws RespException {
        if (connection != null) {
            connection.close();
        }
        String host = resourceType.getHost();
        int port = resourceType.getPort();
        connection = new Connection(host, port);
        // a synchronous zip or unzip replies only when done: wait for the reply as long as it takes
        connection.setSoTimeout(0);
        try {
            connection.connect();
        } catch (JedisConnectionException e) {
            LOGGER.error("connect to {} at {}:{} failed", resourceType, host, port);
            throw new RespException("connect to " + resourceType + " at " + host + ":" + port + " failed", e);
        }
    }
}
