/*
 * Puts URLAuthFilter or URLPatternFilter in front of a servlet that always answers 200 in embedded
 * Jetty, so a 403 means the filter refused and a 200 means it let the request through. Config
 * files are written under the application root before each server starts, and the auth class is
 * named by a system property that stop() clears. The tests expect the auth filter to ask RoleAuth
 * about the operations of the longest matching URL prefix, and either filter to let everything
 * pass when its config or class cannot be used.
 */
package com.huawei.bsp.roa.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * URLAuthFilter and URLPatternFilter in embedded Jetty, in front of a servlet that answers 200.
 */
class URLFilterTest {
    private static final String AUTH_CLASS = "com.huawei.bsp.roa.web.auth.class";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Static because the filter makes its own RoleAuth from the class name, so the test can only
     * read what it was asked through these fields.
     */
    private static String[] lastIds;

    private static String lastRoles;

    private Server server;

    private int port;

    /** Grants an operation id when the roles header names it; roles "down" stands for a failing service. */
    public static class RoleAuth extends Authentication {
        @Override
        public boolean[] auth(String[] ids, String roles) throws ServiceException {
            // ids holds the operation ids of the matched prefix; roles arrives as the x-user-roles
            // header value.
            lastIds = ids;
            lastRoles = roles;
            if ("down".equals(roles)) {
                throw new ServiceException("auth.down", 503);
            }
            boolean[] result = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // For roles "admin" and ids {"edit", "admin"} this gives {false, true}.
                result[i] = Arrays.asList(roles.split(",")).contains(ids[i]);
            }
            return result;
        }
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        System.clearProperty(AUTH_CLASS);
    }

    @Test
    void authFilterAsksTheAuthenticationForTheLongestPrefix() throws Exception {
        // /a maps to view, /a/b to edit and admin, and /c to admin only.
        write(authFile(), "<auth><operation id=\"view\"><url>/a</url></operation>"
            + "<operation id=\"edit\"><url>/a/b</url></operation>"
            + "<operation id=\"admin\"><url>/a/b</url><url>/c</url></operation></auth>");
        System.setProperty(AUTH_CLASS, RoleAuth.class.getName());
        start(new URLAuthFilter(), null);

        // /a/b/x falls under the longest prefix /a/b, whose ids come as edit then admin; one
        // granted id, admin, is enough for 200.
        assertEquals(200, status("GET", "/a/b/x", "x-reqfrom", "er", "x-user-roles", "admin"));
        assertArrayEquals(new String[] {"edit", "admin"}, lastIds);
        assertEquals("admin", lastRoles);
        // The header value "ER" is still checked, so matching is expected to ignore case; view
        // grants neither edit nor admin.
        assertEquals(403, status("GET", "/a/b", "x-reqfrom", "ER", "x-user-roles", "view"));
        // /a/bc is under /a only
        assertEquals(200, status("GET", "/a/bc", "x-reqfrom", "er", "x-user-roles", "view"));
        assertArrayEquals(new String[] {"view"}, lastIds);
        // RoleAuth throws for "down", and the filter answers 403, not the exception's 503.
        assertEquals(403, status("GET", "/a/b", "x-reqfrom", "er", "x-user-roles", "down"));

        lastIds = null;
        // Without x-reqfrom the request passes; together with the /d call, lastIds staying null
        // shows RoleAuth was not asked either time.
        assertEquals(200, status("GET", "/a/b", "x-user-roles", "none"));
        assertEquals(200, status("GET", "/d", "x-reqfrom", "er", "x-user-roles", "none"));
        assertEquals(null, lastIds);
    }

    @Test
    void authFilterIsOffWithoutFileOrClass() throws Exception {
        // With no config file the filter lets the request pass even with roles that grant nothing.
        Files.deleteIfExists(authFile());
        System.setProperty(AUTH_CLASS, RoleAuth.class.getName());
        start(new URLAuthFilter(), null);
        assertEquals(200, status("GET", "/a", "x-reqfrom", "er", "x-user-roles", "none"));
        server.stop();

        // The closing </auth> tag is missing, so the file cannot be parsed and the filter again
        // passes all.
        write(authFile(), "<auth><operation id=\"view\"><url>/a</url></operation>");
        start(new URLAuthFilter(), null);
        assertEquals(200, status("GET", "/a", "x-reqfrom", "er", "x-user-roles", "none"));
        server.stop();

        write(authFile(), "<auth><operation id=\"view\"><url>/a</url></operation></auth>");
        // A class name that cannot be loaded also leaves the filter passing all.
        System.setProperty(AUTH_CLASS, "com.example.NoSuchAuth");
        start(new URLAuthFilter(), null);
        assertEquals(200, status("GET", "/a", "x-reqfrom", "er", "x-user-roles", "none"));
    }

    @Test
    void patternFilterAllowsAndDenies() throws Exception {
        // Allow rules: any method under /api, or GET of exactly /health; the deny rule matches
        // /api/admin only when x-user-name is guest.
        write(Paths.get(DefaultEnvUtil.getAppRoot(), "etc/framework/url.pattern.json"),
            "{\"allow\":[{\"urlPrefix\":\"/api\"},{\"method\":\"GET\",\"urlEquals\":\"/health\"}],"
                + "\"deny\":[{\"header\":{\"name\":\"x-user-name\",\"value\":\"guest\"},\"urlPrefix\":\"/api/admin\"}]}");
        start(new URLPatternFilter(), "etc/framework/url.pattern.json");

        assertEquals(200, status("POST", "/api/orders"));
        assertEquals(200, status("GET", "/health"));
        assertEquals(200, status("GET", "/api/admin/users", "x-user-name", "root"));
        // Deny wins over the /api allow for the guest header.
        assertEquals(403, status("GET", "/api/admin/users", "x-user-name", "guest"));
        assertEquals(403, status("DELETE", "/health"));
        // /apix is expected not to count as under /api.
        assertEquals(403, status("GET", "/apix"));
        assertEquals(403, status("GET", "/other"));
    }

    @Test
    void patternFilterIsOffWithUnreadableConfig() throws Exception {
        // Truncated JSON; the filter is expected to switch off rather than refuse every request.
        write(Paths.get(DefaultEnvUtil.getAppRoot(), "etc/framework/bad.json"), "{\"allow\":[");
        start(new URLPatternFilter(), "etc/framework/bad.json");
        assertEquals(200, status("GET", "/other"));
    }

    private static Path authFile() {
        return Paths.get(DefaultEnvUtil.getAppRoot() + "/etc/framework/url.auth.xml");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * configFileName reaches the filter as an init parameter only when given; the auth filter gets
     * none and is mapped for REQUEST dispatch only.
     */
    private void start(Filter filter, String configFileName) throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = new FilterHolder(filter);
        if (configFileName != null) {
            holder.setInitParameter("configFileName", configFileName);
        }
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                resp.setStatus(200);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private int status(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, HttpRequest.BodyPublishers.noBody());
        // HttpRequest.Builder.headers rejects an empty array, so it is called only when name,
        // value pairs are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
