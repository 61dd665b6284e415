/*
 * Tests start one plain loopback server before all tests, and some tests also start a Unix-socket
 * server. Tests set some things that other tests could observe: system properties, the
 * RestfulFactory flags and a properties file on the classpath. Each test removes them in finally
 * blocks. Every client created through newRest() is registered in CLIENTS so that stopAll() can
 * stop it after the server.
 */
package com.huawei.bsp.roa.util.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.unixsocket.UnixSocketConnector;
import org.eclipse.jetty.util.IO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HttpRest against an embedded Jetty server that echoes what it received.
 */
class HttpRestTest {
    /**
     * Holds "METHOD target" for each request in arrival order, so a test can see that a request
     * arrived even when no response reaches it.
     */
    private static final BlockingQueue<String> SEEN = new LinkedBlockingQueue<String>();

    /**
     * Counts the requests to "/big", so that the retry test can count how many attempts were made.
     */
    private static final AtomicInteger BIG_HITS = new AtomicInteger();

    private static final List<HttpRest> CLIENTS = new ArrayList<HttpRest>();

    private static Server server;

    private static int port;

    /**
     * Answers with the method, query, some request headers as X-* headers and the request body.
     * "/big" answers 100 bytes, "/slow" waits a second first.
     */
    static class Echo extends AbstractHandler {
        @Override
        public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
                throws IOException {
            // Marking the request handled keeps Jetty from answering 404 after this handler.
            base.setHandled(true);
            SEEN.add(req.getMethod() + " " + target);
            if (target.equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The 100-byte "/big" body exceeds the 10-byte maxBodySize in the retry test; every
            // other target echoes the request body.
            byte[] body = target.equals("/big") ? new byte[100] : IO.readBytes(req.getInputStream());
            if (target.equals("/big")) {
                BIG_HITS.incrementAndGet();
            }
            resp.setHeader("X-Method", req.getMethod());
            resp.setHeader("X-Query", req.getQueryString());
            // A request without the header gives null here, and the raw-data call expects the
            // echoed header to be absent.
            resp.setHeader("X-Got-Id", req.getHeader("x-request-id"));
            resp.setHeader("X-Got-Policy", req.getHeader("XX-Forward-Filter"));
            resp.setHeader("X-Got-H1", req.getHeader("h1"));
            resp.getOutputStream().write(body);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new Echo());
        server.start();
        // The connector was given no port, so it binds a free port chosen by the system, and that
        // port can only be read after start().
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stopAll() throws Exception {
        for (HttpRest rest : CLIENTS) {
            // Stops the client held in each HttpRest so that none of their threads outlive the
            // tests.
            rest.client.stop();
        }
        server.stop();
    }

    private static RestfulOptions options(int toPort) {
        RestfulOptions options = new RestfulOptions();
        options.setHost("127.0.0.1");
        options.setPort(toPort);
        // Only host and port are set, so every other option takes the RestfulOptions default.
        return options;
    }

    private static HttpRest newRest(int toPort) throws ServiceException {
        HttpRest rest = new HttpRest();
        rest.initHttpRest(options(toPort));
        CLIENTS.add(rest);
        return rest;
    }

    private static RestfulParametes params() {
        RestfulParametes params = new RestfulParametes();
        params.put("a", "x y");
        // The space turns into "+" and the null value becomes an empty one, so the form text is
        // "a=x+y&b=".
        params.put("b", null);
        params.putHttpContextHeader("h1", "v1");
        return params;
    }

    private static RestfulResponse call(HttpRest rest, String method, RestfulParametes params)
            throws ServiceException {
        switch (method) {
            case "GET":
                return rest.get("/echo", params);
            case "HEAD":
                return rest.head("/echo", params);
            case "POST":
                return rest.post("/echo", params);
            case "PUT":
                return rest.put("/echo", params);
            case "DELETE":
                return rest.delete("/echo", params);
            default:
                // Any other method name falls through to PATCH.
                return rest.patch("/echo", params);
        }
    }

    @Test
    void syncCallsCarryParamsHeadersAndBodyAndReturnTheAnswer() throws Exception {
        // The group name feeds the XX-Forward-Filter header the client sends, and the server
        // echoes it back as X-Got-Policy.
        System.setProperty("APP_GROUP_NAME", "g1");
        try {
            HttpRest rest = newRest(port);
            for (String method : new String[] {"GET", "HEAD", "POST", "PUT", "DELETE", "PATCH"}) {
                RestfulResponse rsp = call(rest, method, params());
                assertEquals(200, rsp.getStatus());
                assertEquals(method, rsp.getRespHeaderStr("x-method"));
                assertEquals("a=x+y&b=", rsp.getRespHeaderStr("X-Query"));
                assertEquals("v1", rsp.getRespHeaderStr("X-Got-H1"));
                assertTrue(rsp.getRespHeaderStr("X-Got-Id").startsWith("RouteID-"));
                assertEquals("filter=group,value=g1,policy=limit", rsp.getRespHeaderStr("X-Got-Policy"));
                // Only POST, PUT and PATCH start with "P", and only those methods carry the form
                // body; GET, HEAD and DELETE get an empty body back.
                boolean form = method.startsWith("P");
                assertEquals(form ? "a=x+y&b=" : "", rsp.getResponseContent(), method);
            }
        } finally {
            // Cleared in finally so that later calls and tests send no group header.
            System.clearProperty("APP_GROUP_NAME");
        }

        // This client targets port 1, so the answers that follow can only come from the per-call
        // port or from a full URL.
        HttpRest elsewhere = newRest(1);
        RestfulParametes raw = new RestfulParametes();
        raw.setByteData("raw data".getBytes(StandardCharsets.UTF_8));
        RestfulOptions callOptions = options(port);
        callOptions.setRestTimeout(5000);
        RestfulResponse rsp = elsewhere.post("/echo", raw, callOptions);
        assertEquals("raw data", rsp.getResponseContent());
        // The group property was cleared, so no policy header is sent.
        assertNull(rsp.getRespHeaderStr("X-Got-Policy"));
        // A full URL replaces the client's host and port.
        rsp = elsewhere.get("http://127.0.0.1:" + port + "/echo", new RestfulParametes());
        assertEquals("GET", rsp.getRespHeaderStr("X-Method"));
        // a full https URL keeps its scheme, so this plain server cannot answer it
        assertThrows(ServiceException.class,
            () -> elsewhere.get("https://127.0.0.1:" + port + "/echo", new RestfulParametes()));
    }

    @Test
    void asyncCallsHandTheResponseOrFailureToTheCallback() throws Exception {
        HttpRest rest = newRest(port);
        // The futures bring the results from the callback thread to the test thread, and each
        // get() is bounded to five seconds.
        CompletableFuture<RestfulResponse> answered = new CompletableFuture<RestfulResponse>();
        CompletableFuture<Throwable> failed = new CompletableFuture<Throwable>();
        RestfulAsyncCallback callback = new RestfulAsyncCallback() {
            @Override
            public void callback(RestfulResponse response) {
                answered.complete(response);
            }

            @Override
            public void handleException(Throwable e) {
                failed.complete(e);
            }
        };
        rest.asyncPut("/echo", params(), callback);
        RestfulResponse rsp = answered.get(5, TimeUnit.SECONDS);
        assertEquals("PUT", rsp.getRespHeaderStr("X-Method"));
        assertEquals("a=x+y&b=", rsp.getResponseContent());

        SEEN.clear();
        // With a null callback the request is still sent, and SEEN shows that it arrived.
        rest.asyncDelete("/default", params(), null);
        assertEquals("DELETE /default", SEEN.poll(5, TimeUnit.SECONDS));

        // The per-call port 1 has nothing listening, so the failure must reach handleException().
        rest.asyncGet("/echo", params(), options(1), callback);
        assertNotNull(failed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void requestsGoOverTheUnixSocketNamedInTheAppConf(@TempDir Path dir) throws Exception {
        Path socket = dir.resolve("rest.sock");
        Server udsServer = new Server();
        UnixSocketConnector connector = new UnixSocketConnector(udsServer);
        connector.setUnixSocket(socket.toString());
        udsServer.addConnector(connector);
        udsServer.setHandler(new Echo());
        udsServer.start();
        Path conf = dir.resolve("appconf.json");
        // The conf lists "app-1" under udsApps and gives the socket path as udsPathServer.
        Files.writeString(conf, "{\"appName\": \"app\", \"appVersion\": \"1\", \"udsApps\": [\"app-1\"], "
                + "\"udsPathServer\": \"" + socket + "\"}");
        // Set before newRest(), because the client reads the conf when it is set up.
        System.setProperty("APP_CONF_FILE", conf.toString());
        try {
            // port 1 has no TCP listener: only the socket can answer
            HttpRest rest = newRest(1);
            assertEquals("GET", rest.get("/echo", params()).getRespHeaderStr("X-Method"));
        } finally {
            System.clearProperty("APP_CONF_FILE");
            udsServer.stop();
        }
    }

    @Test
    void serviceConfigAndTheAppAddressGiveHostAndPort(@TempDir Path dir) throws Exception {
        // options without a host: the loopback default
        RestfulOptions portOnly = new RestfulOptions();
        portOnly.setPort(port);
        HttpRest local = new HttpRest();
        local.initHttpRest(portOnly);
        CLIENTS.add(local);
        assertEquals(200, local.get("/echo", params()).getStatus());

        // The file is written at the test classpath root, where ServiceUtil looks it up with
        // getResourceAsStream.
        Path props = Paths.get(HttpRestTest.class.getResource("/").toURI()).resolve("svc-configure.properties");
        Files.writeString(props, "host=127.0.0.1\nport=" + port + "\n");
        try {
            HttpRest rest = newRest(1);
            // The first path segment "svc" names the service, and the client's port 1 cannot
            // answer, so a 200 proves the file gave the address.
            assertEquals(200, rest.get("/svc/items", params()).getStatus());
            RestfulOptions named = new RestfulOptions();
            named.setCalledServiceName("svc");
            // With the service named in the options, the path no longer needs to start with the
            // service segment.
            assertEquals(200, rest.get("/items", params(), named).getStatus());
        } finally {
            // Deleted so that no other test resolves "svc" through this file.
            Files.delete(props);
        }

        Path conf = dir.resolve("appconf.json");
        // The irAddress entry is keyed by this process's name, and the two flags below make its ip
        // and port replace the client's port 1.
        Files.writeString(conf, "{\"irAddress\": {\"" + AppVersionUtil.getProcessName()
                + "\": {\"ip\": \"127.0.0.1\", \"port\": " + port + "}}}");
        System.setProperty("APP_CONF_FILE", conf.toString());
        RestfulFactory.setIpFormApp(true);
        RestfulFactory.setPortFormApp(true);
        try {
            assertEquals(200, newRest(1).get("/echo", params()).getStatus());
        } finally {
            // The flags are static and shared, so they are reset for the tests that follow.
            RestfulFactory.setIpFormApp(false);
            RestfulFactory.setPortFormApp(false);
            System.clearProperty("APP_CONF_FILE");
        }
    }

    @Test
    void failedCallsAreRetriedThreeMoreTimesOnlyWhenAsked() throws Exception {
        HttpRest rest = newRest(port);
        RestfulOptions small = options(port);
        small.setOption("maxBodySize", 10);
        BIG_HITS.set(0);
        // The 100-byte body exceeds the 10-byte limit, so the call fails, and since retries are
        // off the server is hit only once.
        ServiceException e = assertThrows(ServiceException.class, () -> rest.get("/big", params(), small));
        assertEquals("framwork.remote.SystemError", e.getId());
        assertEquals(1, BIG_HITS.get());

        small.setOption("retryIdempotentRequest", "true");
        assertThrows(ServiceException.class, () -> rest.post("/big", params(), small));
        // BIG_HITS is not reset, so 1 earlier hit plus 4 attempts (1 first try and 3 retries)
        // gives 5; the count shows that a POST is retried as well.
        assertEquals(1 + 4, BIG_HITS.get());
    }

    @Test
    void timeoutFailsAndNullParametersSendNothing() throws Exception {
        HttpRest rest = newRest(port);
        RestfulOptions quick = options(port);
        quick.setRestTimeout(200);
        // The 200 ms timeout ends the call long before "/slow" answers after a second.
        ServiceException e = assertThrows(ServiceException.class, () -> rest.get("/slow", params(), quick));
        assertEquals("framework.client.EXPIRED", e.getId());

        SEEN.clear();
        // Null parameters give an empty response with status 0, and the 200 ms poll confirms that
        // no request reached the server.
        assertEquals(0, rest.get("/echo", null).getStatus());
        assertNull(SEEN.poll(200, TimeUnit.MILLISECONDS));
    }
}
