/*
 * Each instance holds one request with its callback, timeout and body limit, and start() chooses
 * the path from whether the callback is null. With a callback, Jetty buffers the body and later
 * calls complete() on its own thread, which routes the result to callback() or handleException().
 * Without one, the calling thread blocks on a future and unwraps the failure cause. Both paths
 * build the answer in toRestfulResponse(), which folds repeated headers into one comma-joined
 * value.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.FutureResponseListener;
import org.eclipse.jetty.http.HttpField;

/**
 * Sends one Jetty request. Without a callback it waits up to the timeout and returns the response;
 * with one it returns null at once and hands the response or the failure to the callback. A body
 * over maxBodySize bytes fails the call. A failure caused by a timeout is thrown as
 * TimeoutException, one caused by I/O as IOException.
 */
public class RequestProcessor {
    private static final Logger LOG = OssLogFactory.getLogger(RequestProcessor.class);

    private final RestfulAsyncCallback callback;

    private final Request request;

    private final long timeout;

    private final int maxBodySize;

    public RequestProcessor(RestfulAsyncCallback callback, Request request, long timeout, int maxBodySize) {
        this.callback = callback;
        this.request = request;
        this.timeout = timeout;
        this.maxBodySize = maxBodySize;
    }

    public RestfulResponse start() throws InterruptedException, ExecutionException, TimeoutException, IOException {
        // The timeout is set before either send, so it also bounds the blocking get() below, which
        // is given no wait limit of its own.
        request.timeout(timeout, TimeUnit.MILLISECONDS);
        if (callback != null) {
            // A body larger than maxBodySize aborts the exchange, so the Result arrives failed and
            // goes to handleException().
            request.send(new BufferingResponseListener(maxBodySize) {
                @Override
                public void onComplete(Result result) {
                    complete(result, getContentAsString());
                }
            });
            // The response comes later on a Jetty thread, so there is nothing to return yet.
            return null;
        }

        FutureResponseListener listener = new FutureResponseListener(request, maxBodySize);
        request.send(listener);
        try {
            // When the request timeout expires, the future completes with an ExecutionException
            // whose cause is a TimeoutException, which is unwrapped below.
            ContentResponse response = listener.get();
            return toRestfulResponse(response, response.getContentAsString());
        } catch (ExecutionException e) {
            if (e.getCause() instanceof TimeoutException) {
                throw (TimeoutException) e.getCause();
            }
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            // Any other cause stays wrapped, including the failure from a body over the limit.
            throw e;
        }
    }

    /**
     * A RuntimeException from the caller's callback is caught and logged here, so it does not
     * escape into Jetty's listener thread.
     */
    private void complete(Result result, String content) {
        try {
            if (result.isFailed()) {
                callback.handleException(result.getFailure());
            } else {
                callback.callback(toRestfulResponse(result.getResponse(), content));
            }
        } catch (RuntimeException e) {
            LOG.error("async callback failed", e);
        }
    }

    private static RestfulResponse toRestfulResponse(Response response, String content) {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (HttpField field : response.getHeaders()) {
            // Names differ only in case share one key, and the first spelling seen is kept; two
            // "Set-Cookie" fields "a" and "b" become "a,b".
            headers.merge(field.getName(), field.getValue(), (first, next) -> first + "," + next);
        }
        RestfulResponse rsp = new RestfulResponse();
        rsp.setStatus(response.getStatus());
        rsp.setRespHeaderMap(headers);
        rsp.setResponseContent(content);
        return rsp;
    }
}
