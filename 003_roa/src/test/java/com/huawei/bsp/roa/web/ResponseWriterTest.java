/*
 * Runs ResponseWriter inside embedded Jetty: a servlet picks an ItemService method by the request
 * path, calls it, and hands the result or its exception to ResponseWriter, while a java.net.http
 * client checks status, Content-Type and body. The tests expect the status set on the HttpContext
 * to be used, @Produces and Accept to choose the content type, angle brackets to be escaped only
 * when the "encode" parameter is present, and exceptions to become JSON error bodies, through an
 * optional handler that ResponseWriter holds statically.
 */
package com.huawei.bsp.roa.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.exception.NotExistServiceException;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResponseWriterTest {

    /**
     * Body the tests expect when no handler formats the exception or no writer takes the result.
     */
    private static final String UNKNOWN = "{\"exceptionId\":\"com.huawei.bsp.roa.unknow.exception\"}";

    /**
     * Pinned to HTTP/1.1 so the client sends no HTTP/2 upgrade request to the plain-HTTP
     * connector.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static Server server;

    private static String base;

    /** Service whose methods the dispatcher calls by the last path segment. */
    public static class ItemService {
        @Produces("application/json")
        public Map<String, String> item(HttpContext context) {
            context.setResponseStatus(201);
            return Map.of("name", "<b>");
        }

        @Produces("text/plain")
        public String text(HttpContext context) {
            return "<i>hi</i>";
        }

        @Produces({"text/plain", "application/json"})
        public List<String> list(HttpContext context) {
            return List.of("a");
        }

        public Map<String, String> none(HttpContext context) {
            return null;
        }

        public String denied(HttpContext context) throws ServiceException {
            throw new ServiceException("app.denied", 403);
        }

        public String claimed(HttpContext context) {
            throw new IllegalStateException("claimed");
        }

        public String broken(HttpContext context) {
            throw new UnsupportedOperationException("broken");
        }
    }

    /** Calls the service method and writes its result the way a REST dispatcher does. */
    static class Dispatcher extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            HttpContext context = new HttpContext(req, resp);
            try {
                // For "/rest/text?encode" the path info is "/text", and without the slash "text";
                // the query string is not part of it.
                Method method = ItemService.class.getMethod(req.getPathInfo().substring(1), HttpContext.class);
                Object data = method.invoke(new ItemService(), context);
                // A parameter present without a value, as in "?encode", reads as an empty string,
                // not null, so the escape flag is true.
                ResponseWriter.writeToResponse(context, resp, data, new RestMethodItem(method),
                    req.getParameter("encode") != null);
            } catch (InvocationTargetException e) {
                // This catch has to come before its superclass ReflectiveOperationException; the
                // cause is the service method's own exception, which is what the error handling
                // must see.
                ResponseWriter.handleException(req, resp, e.getCause());
            } catch (ReflectiveOperationException e) {
                // Other reflective failures, such as an unknown method name, become a
                // NotExistServiceException with code 4, which the tests expect answered as 404.
                ResponseWriter.handleException(req, resp,
                    new NotExistServiceException(4, "no service " + req.getPathInfo(), e));
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new Dispatcher()), "/rest/*");
        server.setHandler(handler);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> get(String path, String accept) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (accept != null) {
            request.header("Accept", accept);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String contentType(HttpResponse<String> response) {
        // Compared in lower case; a missing header gives "" so startsWith fails instead of
        // throwing.
        return response.headers().firstValue("Content-Type").orElse("").toLowerCase();
    }

    @Test
    void writesObjectAsJsonWithTheContextStatus() throws Exception {
        HttpResponse<String> response = get("item", null);
        assertEquals(201, response.statusCode());
        assertTrue(contentType(response).startsWith("application/json"), contentType(response));
        assertEquals("{\"name\":\"<b>\"}", response.body());
    }

    @Test
    void escapesAngleBracketsOnlyWhenAsked() throws Exception {
        assertEquals("<i>hi</i>", get("text", null).body());
        assertEquals("&lt;i&gt;hi&lt;/i&gt;", get("text?encode", null).body());
        // Escaping also applies inside JSON output: "<b>" becomes "&lt;b&gt;".
        assertEquals("{\"name\":\"&lt;b&gt;\"}", get("item?encode", null).body());
    }

    @Test
    void acceptPicksTheTypeAndNullIsWritten() throws Exception {
        // image/png is not in list's @Produces, so application/json, the other accepted type, is
        // chosen.
        HttpResponse<String> response = get("list", "image/png, application/json");
        assertEquals(200, response.statusCode());
        assertTrue(contentType(response).startsWith("application/json"));
        assertEquals("[\"a\"]", response.body());

        response = get("none", null);
        assertEquals(200, response.statusCode());
        // A null result is written as the JSON literal null with status 200.
        assertEquals("null", response.body());
    }

    @Test
    void noWriterForTheTypeGivesErrorJson() throws Exception {
        // text/plain is allowed by both @Produces and Accept, but the test expects no writer to
        // take a List for it, answered as 500 with UNKNOWN.
        HttpResponse<String> response = get("list", "text/plain");
        assertEquals(500, response.statusCode());
        assertEquals(UNKNOWN, response.body());
    }

    @Test
    void exceptionsAreAnsweredByKind() throws Exception {
        assertEquals(404, get("missing", null).statusCode());

        HttpResponse<String> response = get("denied", null);
        // A ServiceException keeps its own HTTP code, and its id becomes exceptionId.
        assertEquals(403, response.statusCode());
        assertEquals("{\"exceptionId\":\"app.denied\"}", response.body());

        assertEquals(500, get("claimed", null).statusCode());
        // The handler claims only IllegalStateException; its status and formatted object replace
        // the defaults for it.
        ResponseWriter.setHandler(new ExServiceExceptionHandler() {
            @Override
            public boolean needFormat(HttpServletRequest request, Throwable t) {
                return t instanceof IllegalStateException;
            }

            @Override
            public Object formatException(HttpServletRequest request, Throwable t) {
                return Map.of("claimedBy", t.getMessage());
            }

            @Override
            public int getHttpCode(Throwable t) {
                return 409;
            }
        });
        try {
            response = get("claimed", null);
            assertEquals(409, response.statusCode());
            assertEquals("{\"claimedBy\":\"claimed\"}", response.body());
            // The handler declines UnsupportedOperationException, so it gets the default 500 and
            // UNKNOWN body.
            response = get("broken", null);
            assertEquals(500, response.statusCode());
            assertEquals(UNKNOWN, response.body());
        } finally {
            // setHandler is static, so the handler is cleared in finally to keep it out of the
            // other tests.
            ResponseWriter.setHandler(null);
        }
    }
}
