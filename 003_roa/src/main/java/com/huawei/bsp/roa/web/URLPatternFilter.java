/*
 * Gates requests with allow and deny rules read from a JSON file. init loads the file named by an
 * init parameter, relative to the application root, into a URLList, and enables the filter only if
 * parsing succeeds. When enabled, each request must match at least one allow rule and no deny
 * rule, or it is logged and answered with 403. A rule matches when all of its non-null conditions
 * hold: a header value, the HTTP method, an exact path, and a path prefix on a segment boundary.
 * If the config is missing or unreadable, the filter stays disabled and passes every request on.
 */
package com.huawei.bsp.roa.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLPatternFilter implements Filter {
    /**
     * One header condition: a rule with a header matches only when the request's header of this
     * name equals value exactly, case-sensitively; an absent header never matches.
     */
    static class RequestHeader {
        private String name;

        private String value;

        /**
         * get RequestHeader's name
         * 
         * @return RequestHeader's name
         */
        public String getName() {
            return name;
        }

        /**
         * get RequestHeader's value
         * 
         * @return RequestHeader's value
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * One rule: every non-null field is a condition that must hold, and null fields match
     * anything. Example: method GET with urlPrefix /app/rest matches GET /app/rest/users, but not
     * POST there or GET /app/restx.
     */
    static class RequestFormat {
        private RequestHeader header;

        private String method;

        private String urlEquals;

        private String urlPrefix;

        /**
         * get RequestFormat's header
         * 
         * @return RequestFormat's header
         */
        public RequestHeader getHeader() {
            return header;
        }

        /**
         * get RequestFormat's method
         * 
         * @return RequestFormat's method
         */
        public String getMethod() {
            return method;
        }

        /**
         * get RequestFormat's urlEquals
         * 
         * @return RequestFormat's urlEquals
         */
        public String getUrlEquals() {
            return urlEquals;
        }

        /**
         * get RequestFormat's urlPrefix
         * 
         * @return RequestFormat's urlPrefix
         */
        public String getUrlPrefix() {
            return urlPrefix;
        }
    }

    /**
     * Root of the JSON config, filled by Jackson in init; either list may be absent and stay null,
     * and filterWhiteList and filterBlackList treat null differently.
     */
    static class URLList {
        private List<RequestFormat> allow;

        private List<RequestFormat> deny;

        /**
         * get URLList's allow element'list
         * 
         * @return URLList's allow element'list
         */
        public List<RequestFormat> getAllow() {
            return allow;
        }

        /**
         * get URLList's deny element'list
         * 
         * @return URLList's deny element'list
         */
        public List<RequestFormat> getDeny() {
            return deny;
        }
    }

    private static final Logger LOGGER = OssLogFactory.getLogger(URLPatternFilter.class);

    /**
     * Init parameter naming the JSON file, resolved relative to the application root.
     */
    private static final String CONFIG_INIT_PARAM = "configFileName";

    private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";

    private static final String USERNAME_HEADER = "x-user-name";

    /**
     * Set only by a successful init and read only while enabled is true, so it is non-null
     * whenever filter runs.
     */
    private URLList urlList;

    /**
     * Stays false unless the config parsed; while false, doFilter passes every request through
     * unchecked.
     */
    private boolean enabled = false;

    /**
     * the function is init function
     * 
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig fConfig)
        throws ServletException {
        // A missing or empty parameter leaves the filter disabled instead of failing startup.
        String cfgPath = fConfig.getInitParameter(CONFIG_INIT_PARAM);
        if (cfgPath == null || cfgPath.isEmpty()) {
            LOGGER.warn("filter not properly configurured, please check parameter and config file.");
            return;
        }
        File path = new File(DefaultEnvUtil.getAppRoot(), cfgPath);
        if (!path.isFile() || !path.canRead()) {
            LOGGER.warn("filter not properly configurured, please check parameter and config file.");
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            // Any parse or mapping failure, including JSON keys that do not fit the rule classes,
            // lands in the IOException catch below and leaves enabled false.
            urlList = mapper.readValue(is, URLList.class);
            enabled = true;
            return;
        } catch (IOException e) {
            LOGGER.error("read filter config fail!");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOGGER.error("close fail!");
                }
            }
        }
        // Reached only after a failed read, since success returns from inside the try block.
        LOGGER.warn("filter not properly configurured, please check parameter and config file.");
    }

    /**
     * the function is destroy function
     * 
     * @see Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * the function is used to filter url request, and it determines if the request is valid
     * 
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // Rejected requests get 403 and are not passed down the chain; the log line records the
        // URI and the user name and client address headers, which print as null when absent.
        if (enabled) {
            boolean isAllow = false;
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            isAllow = filter(req);
            if (!isAllow) {
                StringBuilder sb = new StringBuilder();
                sb.append("Access illegal url : ");
                sb.append(req.getRequestURI());
                sb.append("; User name : ");
                sb.append(req.getHeader(USERNAME_HEADER));
                sb.append("; Remote address : ");
                sb.append(req.getHeader(CLIENT_ADDR_HEADER));
                LOGGER.error(sb.toString());
                res.sendError(HttpServletResponse.SC_FORBIDDEN, "URL access error : not allowed.");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * A request must match at least one allow rule and then no deny rule, so deny rules can carve
     * exceptions out of broad allow rules. Example: allow urlPrefix /app plus deny urlPrefix
     * /app/admin rejects /app/admin/x but passes /app/x.
     */
    private boolean filter(HttpServletRequest req) {
        boolean isAllow;
        List<RequestFormat> allow = urlList.getAllow();
        List<RequestFormat> deny = urlList.getDeny();
        isAllow = filterWhiteList(req, allow);
        if (!isAllow) {
            return false;
        }
        isAllow = filterBlackList(req, deny);
        if (!isAllow) {
            return false;
        }
        return true;
    }

    private boolean filterBlackList(HttpServletRequest req, List<RequestFormat> deny) {
        // No deny list means nothing is blocked.
        if (deny == null) {
            return true;
        }
        boolean match;
        String path = getRequestPath(req);
        for (RequestFormat rf : deny) {
            // The && chain stops at the first failed condition, so later checks are skipped for
            // rules that already fail.
            match = headerMatch(rf, req) && methodMatch(rf, req) && urlEqualsMatch(rf, path)
                    && urlPrefixMatch(rf, path);
            if (match) {
                return false;
            }
        }
        return true;
    }

    private boolean urlPrefixMatch(RequestFormat rf, String path) {
        String urlPrefix = rf.getUrlPrefix();
        if (urlPrefix != null) {
            return startWith(path, urlPrefix);
        }
        return true;
    }

    private boolean urlEqualsMatch(RequestFormat rf, String path) {
        String urlEquals = rf.getUrlEquals();
        if (urlEquals != null) {
            // Exact, case-sensitive comparison against the full path, including the context path;
            // the query string is not part of it.
            return urlEquals.equals(path);
        }
        return true;
    }

    private boolean methodMatch(RequestFormat rf, HttpServletRequest req) {
        String method = rf.getMethod();
        if (method != null) {
            // Case-sensitive, so a rule's method must be written exactly as the request sends it,
            // for example GET and not get.
            return method.equals(req.getMethod());
        }
        return true;
    }

    private boolean headerMatch(RequestFormat rf, HttpServletRequest req) {
        RequestHeader requestHeader = rf.getHeader();
        if (requestHeader != null) {
            String headerName = requestHeader.getName();
            String headerValue = requestHeader.getValue();
            return headerValue.equals(req.getHeader(headerName));
        }
        return true;
    }

    /**
     * Matches only at a path segment boundary: prefix /app matches /app and /app/x, but
     * /application fails because the remainder "lication" does not start with a slash. A prefix
     * ending in a slash, such as /app/, leaves remainder "x" for /app/x and so fails there.
     */
    private boolean startWith(String url, String prefix) {
        if (url.startsWith(prefix)) {
            String ends = url.substring(prefix.length());
            if (ends.isEmpty() || ends.startsWith("/")) {
                return true;
            }
        }
        return false;
    }

    private boolean filterWhiteList(HttpServletRequest req, List<RequestFormat> allow) {
        // With no allow list, every request is rejected once the filter is enabled, so a config
        // that parses but omits allow blocks all traffic.
        if (allow == null) {
            return false;
        }
        boolean match;
        String path = getRequestPath(req);
        for (RequestFormat rf : allow) {
            match = headerMatch(rf, req) && methodMatch(rf, req) && urlEqualsMatch(rf, path)
                    && urlPrefixMatch(rf, path);
            if (match) {
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates context path, servlet path and path info: /app + /rest + /users/1 gives
     * /app/rest/users/1, without the query string.
     */
    private String getRequestPath(HttpServletRequest req) {
        String path = req.getContextPath() + req.getServletPath();
        String pathinfo = req.getPathInfo();
        if (null != pathinfo) {
            path = path + pathinfo;
        }
        return path;
    }
}
