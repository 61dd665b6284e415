package com.huawei.bsp.roa.web;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is an implementation of interface {@link Filter}.<br/>
 * URLAuthFilter verify each access requesting from external of the product and authorize by certain rule. When it refuse the access by verifying,
 * it reply the caller with error message.
 * 
 */
public class URLAuthFilter implements Filter {

    private static final String CONFIG_FILE = DefaultEnvUtil.getAppRoot() + "/etc/framework/url.auth.xml";

    private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";

    private static final String USERNAME_HEADER = "x-user-name";

    private static final String HEADER_ROLE = "x-user-roles";

    private static final String HEADER_FROM_BROWSER = "x-reqfrom";

    private static final String DEFAULT_AUTH_CLASS_PROPERTY = "com.huawei.bsp.roa.web.auth.class";

    private static final String DEFAULT_AUTH_CLASS = "com.huawei.bsp.biz.common.boot.AuthenticationAdapter";

    private static final OssLog LOGGER = OssLogFactory.getLogger(URLAuthFilter.class);

    private boolean enabled = false;

    private com.huawei.bsp.roa.util.Authentication auth = null;

    /**
     * This class is an item of the authentication mapping.<br>
     * AuthItem plus with two members: url indicate the normalize URL; operation indicate the corresponding operation ID.
     * The comparison method set the item which have longest url prefix to be the first order.
     *
     * @see Comparable.
     */
    static class AuthItem implements Comparable<AuthItem> {
        String url;

        String operation;

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(AuthItem o) {
            if (equals(o)) {
                return 0;
            }
            return o.url.compareTo(url);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof AuthItem)) {
                return false;
            }
            AuthItem other = (AuthItem) obj;
            if (url == null) {
                if (other.url != null) {
                    return false;
                }
            } else if (!url.equals(other.url)) {
                return false;
            }
            return true;
        }

    }

    private List<AuthItem> authItems = null;

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException {
        boolean authorrized = true;
        if (enabled && req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            authorrized = filter(request, response, chain);
            if (!authorrized) {
                StringBuilder sb = new StringBuilder();
                sb.append("Access unauthorized url : ");
                sb.append(request.getRequestURI());
                sb.append("; User name : " + request.getHeader(USERNAME_HEADER));
                sb.append("; Remote address : " + request.getHeader(CLIENT_ADDR_HEADER));
                LOGGER.error(sb.toString());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "URL access error : no right.");
                return;
            }
        }
        chain.doFilter(req, res);
    }

    private boolean filter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        String flag = request.getHeader(HEADER_FROM_BROWSER);
        if ("er".equalsIgnoreCase(flag)) {
            String path = request.getContextPath() + request.getServletPath();
            String pathinfo = request.getPathInfo();
            if (null != pathinfo) {
                path = path + pathinfo;
            }
            String roles = request.getHeader(HEADER_ROLE);
            String lastURL = null;
            List<String> operationIDs = new ArrayList<String>();
            // authItems is ordered, so we can find matches from head to trail till the mismatch. 
            // the matched item is grouped by the url
            for (AuthItem item : authItems) {
                // startwith
                if (!startWith(path, item.url)) {
                    continue;
                }
                if (lastURL == null) {
                    // initialize current url as the path of first match
                    lastURL = item.url;
                    operationIDs.add(item.operation);
                    continue;
                }
                if (!lastURL.equals(item.url)) {
                    // we can stop search as the mismatch is shown up, current url is the longest prefix
                    break;
                }
                // if current url is equal to last url, we must accumulat the relative operation ID.
                operationIDs.add(item.operation);
            }
            if (lastURL != null) {
                try {
                    boolean result[] = auth.auth(operationIDs.toArray(new String[0]), roles);
                    for (int i = 0; i < result.length; ++i) {
                        if (result[i]) {
                            // pass if any of the ID is approved.
                            return true;
                        }
                    }
                    // deny all.
                    return false;
                } catch (ServiceException e) {
                    LOGGER.error("auth service not available.");
                    return false;
                }
            }
        }
        return true;
    }

    private boolean startWith(String url, String prefix) {
        if (url.startsWith(prefix)) {
            String ends = url.substring(prefix.length());
            if (ends.isEmpty() || ends.startsWith("/")) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            authItems = readAuthItems();
            auth = newAuth();
            enabled = true;
        } catch (IllegalStateException e) {
            LOGGER.warn("URLAuthFilter disabled. " + e.getMessage());
            enabled = false;
        }
    }

    /**
     * @return instance of the implementation class of com.huawei.bsp.roa.util.Authentication
     * @throws IllegalStateException
     *             when the class is not found, or it can't be instanced.
     */
    private com.huawei.bsp.roa.util.Authentication newAuth()
        throws IllegalStateException {
        try {
            String name = System.getProperty(DEFAULT_AUTH_CLASS_PROPERTY, DEFAULT_AUTH_CLASS);
            Class<?> clazz = Class.forName(name);
            return (com.huawei.bsp.roa.util.Authentication) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("ClassNotFoundException");
        } catch (InstantiationException e) {
            throw new IllegalStateException("InstantiationException");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("IllegalAccessException");
        }
    }

    /**
     * To get the authentication mapping from the configuration file.
     * 
     * @return the authentication mapping list for the URL
     * @throws IllegalStateException
     *             when configuration file mismatch with expect.
     */
    private List<AuthItem> readAuthItems()
        throws IllegalStateException {
        File config = new File(CONFIG_FILE);
        if (!config.isFile() || !config.canRead()) {
            throw new IllegalStateException("No config file.");
        }
        try {
            List<AuthItem> items = new ArrayList<URLAuthFilter.AuthItem>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // disable doctypes and external entities
            String feature = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(feature, true);
            feature = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(feature, false);
            feature = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(feature, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(config);
            NodeList authList = doc.getElementsByTagName("auth");
            NodeList operationList = authList.item(0).getChildNodes();
            for (int i = 0; i < operationList.getLength(); ++i) {
                Node operation = operationList.item(i);
                if (operation.getNodeType() == Node.ELEMENT_NODE) {
                    String operationID = operation.getAttributes().getNamedItem("id").getNodeValue();
                    NodeList urlList = operation.getChildNodes();
                    for (int j = 0; j < urlList.getLength(); ++j) {
                        Node url = urlList.item(j);
                        if (url.getNodeType() == Node.ELEMENT_NODE) {
                            AuthItem item = new AuthItem();
                            item.url = url.getTextContent();
                            item.operation = operationID;
                            items.add(item);
                        }
                    }
                }
            }
            // sort the auth items
            Collections.sort(items);
            return items;
        } catch (DOMException e) {
            throw new IllegalStateException("DOMException:" + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("ParserConfigurationException:" + e.getMessage());
        } catch (SAXException e) {
            throw new IllegalStateException("SAXException:" + e.getMessage());
        } catch (IOException e) {
            throw new IllegalStateException("IOException:" + e.getMessage());
        }
    }

}
