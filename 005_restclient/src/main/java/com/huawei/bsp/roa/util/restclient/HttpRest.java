/*
 * Sends HTTP calls for a REST client over a Jetty HttpClient that runs on either a Unix domain
 * socket or plain TCP, with synchronous and asynchronous variants of GET, HEAD, PUT, POST, DELETE
 * and PATCH. initHttpRest must run first: it builds and starts the client and fixes the default
 * host, port, timeout, body limit and retry flag that later calls share. Synchronous calls pass
 * through a retry loop, while asynchronous ones call sendHttpRequest directly. sendHttpRequest
 * tags each call with a generated request id, opens a tracker span, and builds the Jetty request
 * through getHttpRest (URL, params, headers, body). It then hands the request to a
 * RequestProcessor and always closes the span with a status, whether the call succeeds or fails.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.restclient.impl.URLUtil;
import com.huawei.bsp.roa.util.ServiceUtil;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.MappedByteBufferPool;
import org.eclipse.jetty.unixsocket.client.HttpClientTransportOverUnixSockets;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Each instance owns one Jetty client plus defaults taken from the options given at init; until
 * initHttpRest succeeds, the client is null and every request call would fail on it.
 */
public class HttpRest implements Restful {
    private final static Logger ACCESS_LOG = OssLogFactory.getLog("access");
    private final static Logger LOG = OssLogFactory.getLogger(HttpRest.class);
    /**
     * Shared by every instance.
     */
    private static final SystemEnvVariablesImpl SYSTEM_ENV_VARIABLES_IMPL = new SystemEnvVariablesImpl();

    private static final String GROUP_POLICY_HEADER = "XX-Forward-Filter";
    /**
     * The number of extra attempts after the first one, so a retried synchronous call is sent at
     * most four times.
     */
    private static final int RETRY_LIMIT = 3;

    protected HttpClient client = null;
    protected RestfulOptions option;
    /**
     * Per-instance counter behind the numeric tail of each generated request id; it wraps back to
     * 1 in getReuqestIdString.
     */
    private AtomicInteger requestId = new AtomicInteger(0);

    private String defaultIP = "127.0.0.1";
    /**
     * Replaced at init by the "port" option, and later by the application's own address when
     * RestfulFactory asks for it.
     */
    private int defaultPort = -10000;
    private int defaultTimeout = 30000;
    private int defaultMaxBodySize = 2097152;
    /**
     * Kept as a string and matched against "true" after trimming; a non-empty per-call option
     * takes precedence over it.
     */
    private String retryIdempotentRequest = "false";
    /**
     * Fixed prefix of every request id, made from the process name once, when the instance is
     * created.
     */
    private String proNameRouteID = "RouteID-" + DefaultEnvUtil.getProcessName() + "-";
    /**
     * Computed once at init; when true, setDefaultUrl asks ServiceUtil for a host and port
     * configured for the called service.
     */
    private boolean isServiceConfiged = false;

    /**
     * An empty or null value means init resolves the path through getSocketPath; a value set
     * beforehand is used as given.
     */
    private String socket = "";
    private TrackerManager manager = TrackerFactory.getTrackerManager();

    public String getSocket() {
        return socket;
    }

    public void setSocket(String socket) {
        this.socket = socket;
    }

    /**
     * Stores the options and builds the client. It has to run before any request method, because
     * those methods use the client field and the defaults set here.
     */
    public void initHttpRest(RestfulOptions option) throws ServiceException {
        this.option = option;
        initHttpRestImpl();
    }

    /**
     * The UNIX_SOCKET_SERVER_PATH environment variable wins when it is non-empty; otherwise the
     * path comes from AppVersionUtil.
     */
    protected String getSocketPath() {
        String temSocket = System.getenv("UNIX_SOCKET_SERVER_PATH");
        if (temSocket != null && !temSocket.isEmpty()) {
            return temSocket;
        }
        return AppVersionUtil.getInstance().getUdsPathServer();
    }

    /**
     * Null options clear the client and fail. Any failure during configuration or start also nulls
     * the client and rethrows as a ServiceException, so a half-built client is never kept.
     */
    private void initHttpRestImpl() throws ServiceException {
        if (option == null) {
            client = null;
            throw new ServiceException("option is null.");
        }
        // The socket has to be resolved before createHttpClient, because the Unix socket transport
        // is built with this path.
        if (socket == null || socket.isEmpty()) {
            socket = getSocketPath();
        }
        LOG.debug("restclient is bind in socket : {}", socket);

        // Every setter below must run on the new client before start().
        createHttpClient();

        try {
            client.setMaxConnectionsPerDestination(option.getIntOption("maxConnectionPerAddr"));
            client.setConnectTimeout(option.getIntOption("ConnectTimeout"));
            client.setIdleTimeout(option.getIntOption("idletimeout"));
            client.setResponseBufferSize(option.getIntOption("responseHeaderSize"));
            client.setRequestBufferSize(option.getIntOption("requestHeaderSize"));
            client.setFollowRedirects(option.getBooleanOption("followRedirects"));
            int maxThreads = option.getIntOption("maxConcurrentThreads");
            QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads);
            client.setExecutor(threadPool);
            int bufferFactor = option.getIntOption("clientBufferFactor");
            // Half the thread count per bucket, using integer division; for example,
            // maxConcurrentThreads 200 gives 100 and 5 gives 2.
            int maxQueuedBufferPerBucket = (maxThreads / 2);
            client.setByteBufferPool(new MappedByteBufferPool(bufferFactor, maxQueuedBufferPerBucket));
            client.start();
            defaultMaxBodySize = option.getIntOption("maxBodySize");
            defaultTimeout = option.getRestTimeout();
            // With IP_VERSION set to 6, the loopback default becomes the IPv6 "::1", unless the
            // host option below replaces it.
            if ("6".equals(System.getenv("IP_VERSION"))) {
                defaultIP = "::1";
            }
            // A host in the options replaces the loopback default.
            String host = option.getStringOption("host");
            if (host != null && !host.isEmpty()) {
                defaultIP = host;
            }
            defaultPort = option.getIntOption("port");
            retryIdempotentRequest = option.getStringOption("retryIdempotentRequest");
            // Scanning the classpath happens here, once, rather than on every request.
            isServiceConfiged = isServiceConfigEnable();
            // Clearing runs after start(), so it also removes any protocol handlers that were
            // registered while the client started.
            client.getProtocolHandlers().clear();
        } catch (Exception e) {
            LOG.error("start httpclient error", e);
            client = null;
            throw new ServiceException("http client init failed.");
        }
    }

    /**
     * Overridable, so a subclass can supply its own client; the result is stored in the client
     * field, which initHttpRestImpl then configures.
     */
    protected void createHttpClient() {
        if (isTransferUds()) {
            client = new HttpClient(new HttpClientTransportOverUnixSockets(socket), null);
        } else {
            client = new HttpClient();
        }
    }

    /**
     * Asked on every log line and every client creation, so it decides both the transport and
     * whether host and port are logged.
     */
    public boolean isTransferUds() {
        AppVersionUtil appVersionUtil = AppVersionUtil.getInstance();
        String appNameVersion = appVersionUtil.getAppNameVersionCombine();
        return appVersionUtil.isTransferUds(appNameVersion);
    }

    /**
     * Scheme set on requests built from host and port; full URLs passed in as paths keep their own
     * scheme.
     */
    protected String getSchema() {
        return "http";
    }

    /**
     * Reports true as soon as it finds, in the classpath root directory, a file ending in
     * "-configure.properties" that loads into a non-empty Properties. Empty files and files that
     * fail to load are skipped, and a missing root or listing gives false.
     */
    private boolean isServiceConfigEnable() {
        String suffix = "-configure.properties";
        String base = null;
        try {
            // getResource("/") can return null, in which case getPath throws; the catch turns that
            // case into false.
            base = getClass().getResource("/").getPath();
        } catch (Exception e) {
            LOG.warn("fail to get base path!");
            return false;
        }

        if (null == base) {
            return false;
        }

        // The listed names are loaded through the class loader by bare name, so only files at the
        // root of the classpath are read.
        File file = new File(base);
        if (file.exists()) {
            String[] filenames = file.list();

            if (null == filenames) {
                return false;
            }

            // Order follows File.list(), so if several files match, which one is found first is
            // not defined.
            for (String name : filenames) {
                if (name.endsWith(suffix)) {
                    InputStream inputStream = getClass().getClassLoader().getResourceAsStream(name);
                    if (inputStream != null) {
                        Properties properties = new Properties();
                        try (inputStream) {
                            properties.load(inputStream);
                            // The try-with-resources still closes the stream before the loop moves
                            // on to the next name.
                            if (properties.isEmpty()) {
                                continue;
                            }
                            return true;
                        } catch (IOException e) {
                            LOG.error("load properties fail: " + name);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each map entry becomes a request parameter; a null value is sent as an empty one, so key "k"
     * with null goes out as "k=".
     */
    private void putParams(Request request, RestfulParametes restParametes) throws ServiceException {
        Map<String, String> parm = restParametes.getParamMap();
        for (Map.Entry<String, String> entry : parm.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Replacing null keeps request.param from being given a null value.
            if (value == null) {
                value = "";
            }
            request.param(key, value);
        }
    }

    /**
     * Copies the caller's headers, then adds tracing headers, then adds the group forwarding
     * policy header only if the caller did not set it.
     */
    private void processHeader(Request request, Map<String, String> headerMap, TrackerContext context) {
        boolean hasGroupPolicy = false;
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            String key = entry.getKey();
            // Only the exact name and its all-lowercase form are recognised; a mixed-case variant
            // such as "Xx-Forward-Filter" would not stop the default policy from being added too.
            if (GROUP_POLICY_HEADER.equals(key) || GROUP_POLICY_HEADER.toLowerCase(Locale.ENGLISH).equals(key)) {
                hasGroupPolicy = true;
            }
            String value = entry.getValue();
            request.header(key, value);
        }

        // When that tracker is enabled, HttpUtils writes the trace headers; otherwise they come
        // from the context that beginTracker filled.
        if (WoodpeckerTrackerFactory.enableTracker()) {
            HttpUtils.addHeader(request);
        } else {
            request.header("x-trace-id", context.getTraceID());
            request.header("x-parent-id", context.getParentID());
            request.header("x-span-id", context.getSpanID());
            request.header("x-sampling", String.valueOf(context.getSampling()));
            request.header("x-solution-version", context.getSolutionVersion());
            request.header("x-solution-org", context.getSolutionOrg());
            request.header("x-trace-bizid", context.getTraceBizID());
            List<String> refTraceIds = context.getRefTraceId();
            if (null != refTraceIds && refTraceIds.size() > 0) {
                request.header("x-ref-trace-id", String.join(",", refTraceIds));
            }
        }

        // A caller-supplied policy header always takes precedence over the one built from the
        // environment.
        if (!hasGroupPolicy) {
            String groupPolicy = getDeployGroupPolicy();
            if (groupPolicy != null) {
                request.header(GROUP_POLICY_HEADER, groupPolicy);
            }
        }
    }

    /**
     * Returns null, so no header is sent, when APP_GROUP_NAME is unset or empty.
     */
    private String getDeployGroupPolicy() {
        String group = SystemUtil.getenv("APP_GROUP_NAME");
        if (group == null || group.isEmpty()) {
            return null;
        }

        String policy = SystemUtil.getenv("APP_FORWARD_POLICY");
        if (policy == null || policy.isEmpty()) {
            // For example, group "g1" with no APP_FORWARD_POLICY gives
            // "filter=group,value=g1,policy=limit"; with policy "all" the ending becomes
            // "policy=all".
            return "filter=group,value=" + group + ",policy=limit";
        } else {
            return "filter=group,value=" + group + ",policy=" + policy;
        }
    }

    /**
     * Runs after processHeader, so a Content-Type or Accept-Encoding the caller sent is kept, and
     * the defaults fill only missing or empty ones.
     */
    private void setContentEncodingParams(Request request) {
        String contentType = request.getHeaders().get("Content-Type");
        if (null == contentType || contentType.isEmpty()) {
            request.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        // add default Accept-Encoding
        String encoding = request.getHeaders().get("Accept-Encoding");
        if (null == encoding || encoding.isEmpty()) {
            request.header("Accept-Encoding", "*/*");
        }
    }

    /**
     * Records the error on the span only when a tracker is enabled, falling back to the given note
     * when the exception has no message.
     */
    private void addExceptToAppendExtInfo(Tracker tracker, Exception e, String note) {
        if (manager.enableTracker() || WoodpeckerTrackerFactory.enableTracker()) {
            if (null == e.getMessage()) {
                tracker.appendExtInfo("error", note);
            } else {
                tracker.appendExtInfo("error", e.getMessage());
            }
        }
    }

    /**
     * A non-empty per-call flag decides alone and must equal "true" exactly, so "TRUE" or " true"
     * in options turns retries off. Only the instance default is trimmed.
     */
    private boolean isRetryIdempotentRequestEnable(RestfulOptions options) {
        if (options != null) {
            String flag = options.getStringOption("retryIdempotentRequest");
            if (flag != null && !flag.isEmpty()) {
                return "true".equals(flag);
            }
        }
        return this.retryIdempotentRequest.trim().equals("true");
    }

    /**
     * Builds the complete Jetty request. Params go in before headers, the default headers are
     * added after the caller's, and a body is attached last, for POST, PUT and PATCH only.
     */
    private Request getHttpRest(String method, String servicePath, RestfulParametes restParametes,
            RestfulOptions options, TrackerContext context) throws ServiceException {
        Request request;
        // Any path starting with "http" (https included) is used as a full URL, with its own
        // scheme, and skips host and port resolution. HTTP/1.1 is set on the shared option object,
        // which sendHttpRequest reads for this and every later request.
        if (servicePath.startsWith("http")) {
            option.setHttpVersion(HttpVersion.HTTP_1_1);
            request = client.newRequest(servicePath);
        } else {
            request = setDefaultUrl(options, servicePath);
            request.scheme(getSchema());
        }
        request.method(method);
        putParams(request, restParametes);
        processHeader(request, restParametes.getHeaderMap(), context);
        setContentEncodingParams(request);
        // Runs after the header defaults; the form-encoded fallback body matches the default
        // Content-Type added just before.
        setPostPutParam(request, method, restParametes);

        return request;
    }

    /**
     * Retries happen only when enabled and only on ServiceException. With retries on and every
     * attempt failing, retryTimes runs 0 to 3, reaches 4, and the last exception is thrown after
     * four sends. With retries off, the first failure is rethrown at once.
     */
    private RestfulResponse synHttpAdapter(String method, String servicePath, RestfulParametes restParametes,
            RestfulOptions options) throws ServiceException {
        ServiceException finalException = new ServiceException("Request fail!");
        RestfulResponse response = null;

        boolean isRetry = isRetryIdempotentRequestEnable(options);
        int retryTimes = 0;
        // retryTimes is declared outside the loop because the check after the loop reads its final
        // value.
        for (retryTimes = 0; retryTimes <= RETRY_LIMIT; retryTimes++) {
            boolean succeed = true;
            if (retryTimes > 0) {
                LOG.warn("Request fail, try again! Retry times: {}", retryTimes);
            }

            try {
                response = sendHttpRequest(method, servicePath, restParametes, options, null);
            } catch (ServiceException serviceException) {
                finalException = serviceException;
                succeed = false;
                // With retries off, the first failure leaves at once and the loop never reaches a
                // second pass.
                if (!isRetry) {
                    throw finalException;
                }
            }

            // Leaving through break keeps retryTimes at or below RETRY_LIMIT, which tells the
            // check below that a response was obtained.
            if (!isRetry || succeed) {
                break;
            }
        }

        // Only reached after the last permitted attempt has failed; the exception thrown is the
        // one from that last attempt.
        if (retryTimes > RETRY_LIMIT) {
            throw finalException;
        }
        return response;
    }

    /**
     * Shared by the synchronous and asynchronous paths: a non-null callback means asynchronous,
     * and it changes the tracker kind and the status recorded when no response exists.
     */
    private RestfulResponse sendHttpRequest(String method, String servicePath, RestfulParametes restParametes,
            RestfulOptions options, RestfulAsyncCallback callback) throws ServiceException {
        // Null parameters give an empty response, and no request is sent and no span is opened.
        if (null == restParametes) {
            return new RestfulResponse();
        }

        String requestTrace = getReuqestIdString();
        // The id is written into the context headers before the tracker begins, so tracing and the
        // access log carry the same id.
        restParametes.putHttpContextHeader("x-request-id", requestTrace);
        Tracker tracker = null;
        // Passing true asks the manager for a tracker suited to the asynchronous path.
        if (callback != null) {
            tracker = this.manager.getClientTracker(true);
        } else {
            tracker = this.manager.getClientTracker();
        }

        // beginTracker runs before getHttpRest, because processHeader copies trace ids from the
        // returned context.
        TrackerContext context = beginTracker(method, servicePath, restParametes, tracker);
        Request request = getHttpRest(method, servicePath, restParametes, options, context);
        RestfulResponse rsp = null;
        // The version comes from the shared option object, which getHttpRest may have just set to
        // HTTP/1.1 for a full URL.
        request.version(option.getHttpVersion());
        StringBuilder sb = setStringMessages(method, servicePath, requestTrace, request);
        // The start time is captured before sending, so failure log lines show when the call began
        // rather than when it failed.
        String startTimeString = " is failed! Start time: " + new Date().toString();
        try {
            rsp = startProcess(options, callback, request, sb);
        } catch (IOException e) {
            LOG.warn(sb.toString() + startTimeString);
            addExceptToAppendExtInfo(tracker, e, "IOException");
            throw new ServiceException("framework.client.EXCEPTED", e);
        } catch (TimeoutException e) {
            LOG.warn(sb.toString() + startTimeString);
            addExceptToAppendExtInfo(tracker, e, "TimeoutException");
            throw new ServiceException("framework.client.EXPIRED", e);
        } catch (Exception e) {
            LOG.warn(sb.toString() + startTimeString);
            addExceptToAppendExtInfo(tracker, e, "Exception");
            throw new ServiceException("framwork.remote.SystemError", e);
        } finally {
            resultStatus(callback, tracker, rsp);
        }
        return rsp;
    }

    /**
     * The access log line is written before the request is processed, so it appears even for calls
     * that later fail.
     */
    private RestfulResponse startProcess(RestfulOptions options, RestfulAsyncCallback callback, Request request,
            StringBuilder sb) throws InterruptedException, ExecutionException, TimeoutException, IOException {
        if (ACCESS_LOG.isInfoEnabled()) {
            ACCESS_LOG.info(sb.toString());
        }
        // Per-call timeout and body limit fall back to the init defaults when the options leave
        // them at 0.
        RequestProcessor processor = new RequestProcessor(callback, request, getTimeout(options), getBodySize(options));
        return processor.start();
    }

    /**
     * Always returns a context carrying the x-trace-business value, even with tracking off. The
     * span itself starts only when a tracker is enabled, with the HTTP method given as its
     * parameter and the service path given as both its method and its URL.
     */
    private TrackerContext beginTracker(String method, String servicePath, RestfulParametes restParametes,
            Tracker tracker) {
        TrackerContext context = new TrackerContext();
        context.setTraceBusiness(restParametes.getHttpContextHeader("x-trace-business"));

        // The same either-tracker check guards begin, error info and end, so a span is ended only
        // when it was begun.
        if (manager.enableTracker() || WoodpeckerTrackerFactory.enableTracker()) {
            AppPoint apppoint = new AppPoint();
            String processName = getProcessName();
            String protocol = getSchema();
            String param = method;
            String url = servicePath;
            String trackerMethod = servicePath;
            initAppPoint(processName, apppoint);
            tracker.begin(context, apppoint, protocol, trackerMethod, url, param);
        }

        return context;
    }

    /**
     * Builds the access and failure log prefix; the path goes through URLUtil.urlPrintable before
     * it is logged.
     */
    private StringBuilder setStringMessages(String method, String servicePath, String requestTrace, Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append("Send Msg-->: to ");
        // Over a Unix socket, host and port do not say where the call went, so they are left out.
        if (!isTransferUds()) {
            sb.append(request.getHost()).append(":").append(request.getPort());
        }
        sb.append(",path:").append(URLUtil.urlPrintable(servicePath)).append(",method:").append(method)
                .append(",RequestId:").append(requestTrace);
        return sb;
    }

    /**
     * With no response, the status defaults to 500 for synchronous calls and 200 for asynchronous
     * ones. Success means a status below 400 or above 600; for example, 404 counts as failure,
     * while 302 and 601 count as success.
     */
    private void resultStatus(RestfulAsyncCallback callback, Tracker tracker, RestfulResponse rsp) {
        boolean result = true;
        String spanId = "";
        String isEnableTrace = "";
        // An asynchronous call that has not yet answered is recorded as 200, so it does not show
        // as a failure.
        int status = 500;
        if (callback != null) {
            status = 200;
        }
        if (rsp != null) {
            status = rsp.getStatus();
            spanId = rsp.getRespHeaderStr("x-span-id");
            isEnableTrace = "true".equals(rsp.getRespHeaderStr("x-trace-enable")) ? "true" : "false";
        }
        // rsp.getStatus() replaces the default whenever a response exists, so a real 500 response
        // is still marked failed.
        result = (status < 400 || status > 600) ? true : false;
        if (manager.enableTracker() || WoodpeckerTrackerFactory.enableTracker()) {
            tracker.end(result, status, WoodpeckerAdd.builder().spanId(spanId).isEnableTrace(isEnableTrace).build());
        }
    }

    /**
     * Inside a pod (PAAS_POD_ID set), POD_NAME is used when set, falling back to HOSTNAME. Outside
     * a pod, the NFW system property is used, which may be null.
     */
    private String getProcessName() {
        String proName = SystemUtil.getenv("HOSTNAME");
        String paasPodId = SystemUtil.getenv("PAAS_POD_ID");
        // StringUtils.isEmpty treats null and "" alike, so an empty PAAS_POD_ID counts as not
        // running in a pod.
        if (!StringUtils.isEmpty(paasPodId)) {
            String podName = SystemUtil.getenv("POD_NAME");
            if (!StringUtils.isEmpty(podName)) {
                proName = podName;
            }
        } else {
            // HOSTNAME is not used on this branch.
            proName = System.getProperty("NFW");
        }
        return proName;
    }

    /**
     * The message IP and port are filled only when an address is found for the process; otherwise
     * the app point carries only names.
     */
    private void initAppPoint(String processName, AppPoint apppoint) {
        String appName = DefaultEnvUtil.getAppName();
        IpPortPair ipPortPair = AppVersionUtil.getInstance().getProcessIRAddress(processName);
        apppoint.setAppName(appName);
        apppoint.setProcessName(processName);
        if (ipPortPair != null) {
            apppoint.setMessageIP(ipPortPair.getIp());
            // The port string is parsed as an int here; a non-numeric value would throw
            // NumberFormatException.
            apppoint.setMessagePort(Integer.parseInt(ipPortPair.getPort()));
        }
    }

    /**
     * Overwrites the shared defaultIP and defaultPort from the process's own address, each only
     * when its RestfulFactory flag is on and the value is non-empty.
     */
    private void refreshIPport() {
        IpPortPair ipPortPair = AppVersionUtil.getInstance().getProcessIRAddress(AppVersionUtil.getProcessName());
        if (ipPortPair != null) {
            if (RestfulFactory.isIpFormApp() && !ipPortPair.getIp().isEmpty()) {
                defaultIP = ipPortPair.getIp();
            }
            if (RestfulFactory.isPortFormApp() && !ipPortPair.getPort().isEmpty()) {
                defaultPort = Integer.parseInt(ipPortPair.getPort());
            }
        } else {
            LOG.error("refresh irAddress is null!");
        }
    }

    /**
     * Resolves host and port in priority order: defaults (possibly refreshed), then a configured
     * service address, then non-empty host and non-zero port from the options.
     */
    private Request setDefaultUrl(RestfulOptions options, String path) throws ServiceException {

        // The refresh runs on every request when either flag is on, so address changes take effect
        // without restarting.
        if (RestfulFactory.isIpFormApp() || RestfulFactory.isPortFormApp()) {
            refreshIPport();
        }
        String host = defaultIP;
        int iPort = defaultPort;
        String calledServiceName = null;
        if (options != null) {
            calledServiceName = options.getCalledServicName();
        }
        // The configured address is used only when its host is non-empty and its port is positive.
        if (this.isServiceConfiged) {

            ServiceUtil serviceUtil = new ServiceUtil(calledServiceName, path);
            String configHost = serviceUtil.getServiceHost();
            int configPort = serviceUtil.getServicePort();
            if (!configHost.isEmpty() && configPort > 0) {
                // With options present, the configured address is written into the caller's
                // options object and then read back below. With options absent, it goes straight
                // into the local host and port.
                if (options != null) {
                    options.setHost(serviceUtil.getServiceHost());
                    options.setPort(serviceUtil.getServicePort());
                } else {
                    host = serviceUtil.getServiceHost();
                    iPort = serviceUtil.getServicePort();
                }
            }
        }
        if (options != null) {
            host = options.getHost();
            if (host.isEmpty()) {
                host = defaultIP;
            }
            iPort = options.getPort();
            if (iPort == 0) {
                iPort = defaultPort;
            }
        }

        return this.client.newRequest(host, iPort).path(path);
    }

    /**
     * Builds ids such as "RouteID-<process>-" followed by twelve digits (yyMMdd then HHmmss), a
     * dash and the counter, for example "...-7" for the seventh value.
     */
    private String getReuqestIdString() {
        // Resetting to 1 before getAndIncrement keeps the counter from overflowing into negative
        // numbers.
        if (this.requestId.get() == Integer.MAX_VALUE) {
            this.requestId.set(1);
        }
        int reqId = this.requestId.getAndIncrement();
        StringBuilder builder = new StringBuilder(this.proNameRouteID);
        SimpleDateFormat dateFormate = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat timeFormate = new SimpleDateFormat("HHmmss");
        Date date = Calendar.getInstance().getTime();
        // New formatters are made on each call because SimpleDateFormat cannot be shared between
        // threads.
        builder.append(dateFormate.format(date) + timeFormate.format(date));
        builder.append("-");
        builder.append(reqId);
        return builder.toString();
    }

    /**
     * Attaches a body only for POST, PUT and PATCH. Raw byte data takes precedence; otherwise the
     * form-encoded parameters are sent as UTF-8.
     */
    private void setPostPutParam(Request request, String method, RestfulParametes restParametes)
            throws ServiceException {
        try {
            // POST and PUT go through Jetty's HttpMethod.is, which ignores case, while PATCH is
            // matched exactly, because every caller here passes it as "PATCH".
            if (HttpMethod.POST.is(method) || HttpMethod.PUT.is(method) || "PATCH".equals(method)) {
                byte[] buffer = restParametes.getByteData();
                // With no byte data, the body is the same parameter map that putParams added,
                // form-encoded.
                if (buffer == null) {
                    request.content(
                            new BytesContentProvider(new byte[][] { encodeParams(restParametes).getBytes("UTF-8") }));
                } else {
                    request.content(new BytesContentProvider(new byte[][] { buffer }));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            LOG.error("Broken VM does not support UTF-8", ex);
        }
    }

    /**
     * Joins the parameters as key=value pairs separated by "&", with both sides URL-encoded in map
     * order. For example, {a:"x y", b:null} gives "a=x+y&b=", and an empty map gives "".
     */
    private String encodeParams(RestfulParametes restParametes) throws ServiceException {

        Map<String, String> parm = restParametes.getParamMap();
        String value = null;
        boolean bHasParma = false;
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parm.entrySet()) {
                String key = entry.getKey();
                value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                String str = null;
                // The flag puts "&" before every pair except the first, so no leading or trailing
                // separator appears.
                if (bHasParma) {
                    str = String.format(Locale.ENGLISH, "&%s=%s", URLEncoder.encode(key, "UTF-8"),
                            URLEncoder.encode(value, "UTF-8"));
                } else {
                    bHasParma = true;
                    str = String.format(Locale.ENGLISH, "%s=%s", URLEncoder.encode(key, "UTF-8"),
                            URLEncoder.encode(value, "UTF-8"));
                }
                builder.append(str);
            }
        } catch (UnsupportedEncodingException ex) {
            throw new ServiceException("Broken VM does not support UTF-8");
        }
        return builder.toString();
    }

    /**
     * A per-call timeout of 0 means "not set" and falls back to the init value; null options
     * always use that value.
     */
    private long getTimeout(RestfulOptions options) {
        if (options != null) {
            long timeout = options.getRestTimeout();
            // Any non-zero value, including a negative one, is passed on to the processor as
            // given.
            if (timeout != 0) {
                return timeout;
            } else {
                return this.defaultTimeout;
            }
        }
        return this.defaultTimeout;
    }

    /**
     * Same fallback rule as getTimeout, applied to the "maxBodySize" option.
     */
    private int getBodySize(RestfulOptions options) {
        if (options != null) {
            int size = options.getIntOption("maxBodySize");
            if (size != 0) {
                return size;
            } else {
                return this.defaultMaxBodySize;
            }
        }
        return this.defaultMaxBodySize;
    }

    /**
     * The synchronous methods below all pass through synHttpAdapter, so they share its retry
     * rules; the two-argument forms use only the instance defaults.
     */
    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return this.synHttpAdapter(HttpMethod.GET.asString(), servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return this.synHttpAdapter(HttpMethod.GET.asString(), servicePath, restParametes, option);
    }

    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return this.synHttpAdapter(HttpMethod.HEAD.asString(), servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return this.synHttpAdapter(HttpMethod.HEAD.asString(), servicePath, restParametes, option);
    }

    /**
     * The asynchronous methods call sendHttpRequest directly, so they are never retried. A null
     * callback is replaced with DefaultAsyncCallback, which keeps the call asynchronous and its
     * tracker kind and status default unchanged.
     */
    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException {
        // Any response sendHttpRequest returns is discarded here; results reach the caller only
        // through the callback.
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.GET.asString(), servicePath, restParametes, null,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.GET.asString(), servicePath, restParametes, null, callback);
        }
    }

    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.GET.asString(), servicePath, restParametes, option,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.GET.asString(), servicePath, restParametes, option, callback);
        }
    }

    /**
     * PUT bodies come from setPostPutParam, as byte data or form-encoded params.
     */
    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return synHttpAdapter(HttpMethod.PUT.asString(), servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return synHttpAdapter(HttpMethod.PUT.asString(), servicePath, restParametes, option);
    }

    /**
     * Same null-callback substitution and no-retry path as asyncGet.
     */
    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.PUT.asString(), servicePath, restParametes, null,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.PUT.asString(), servicePath, restParametes, null, callback);
        }
    }

    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.PUT.asString(), servicePath, restParametes, option,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.PUT.asString(), servicePath, restParametes, option, callback);
        }
    }

    /**
     * POST falls back to a form-encoded body of the params when no byte data is set.
     */
    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return synHttpAdapter(HttpMethod.POST.asString(), servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return synHttpAdapter(HttpMethod.POST.asString(), servicePath, restParametes, option);
    }

    /**
     * Same null-callback substitution and no-retry path as asyncGet.
     */
    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.POST.asString(), servicePath, restParametes, null,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.POST.asString(), servicePath, restParametes, null, callback);
        }
    }

    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.POST.asString(), servicePath, restParametes, option,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.POST.asString(), servicePath, restParametes, option, callback);
        }
    }

    /**
     * DELETE carries no body; its params travel only through putParams.
     */
    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return synHttpAdapter(HttpMethod.DELETE.asString(), servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return synHttpAdapter(HttpMethod.DELETE.asString(), servicePath, restParametes, option);
    }

    /**
     * Same null-callback substitution and no-retry path as asyncGet.
     */
    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.DELETE.asString(), servicePath, restParametes, null,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.DELETE.asString(), servicePath, restParametes, null, callback);
        }
    }

    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest(HttpMethod.DELETE.asString(), servicePath, restParametes, option,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest(HttpMethod.DELETE.asString(), servicePath, restParametes, option, callback);
        }
    }

    /**
     * PATCH is passed as a literal string and matched exactly in setPostPutParam, so it gets a
     * body like POST and PUT.
     */
    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return synHttpAdapter("PATCH", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException {
        return synHttpAdapter("PATCH", servicePath, restParametes, option);
    }

    /**
     * Same null-callback substitution and no-retry path as asyncGet, with the literal "PATCH"
     * method.
     */
    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest("PATCH", servicePath, restParametes, null,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest("PATCH", servicePath, restParametes, null, callback);
        }
    }

    /**
     * Per-call options here set the host, port, timeout and body limit, as in the synchronous
     * form.
     */
    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException {
        if (callback == null) {
            this.sendHttpRequest("PATCH", servicePath, restParametes, option,
                    new DefaultAsyncCallback());
        } else {
            this.sendHttpRequest("PATCH", servicePath, restParametes, option, callback);
        }
    }
}
