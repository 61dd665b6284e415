/*
 * Each HTTP method has a synchronous pair that returns the response and an asynchronous pair that
 * returns nothing, and each pair comes as one call without options and one with them. HEAD is the
 * only method that has no asynchronous form. Every call reports its failures as ServiceException,
 * and an asynchronous call may also report a failure that happens after it returns through the
 * callback's handleException(). The servicePath is the path on the target service.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * A REST client: synchronous calls return the response, asynchronous calls hand it to a callback.
 * The options given to a call override the client's own for that call.
 */
public interface Restful {
    /**
     * Without an options argument, the call uses the options the client was set up with.
     */
    RestfulResponse get(String servicePath, RestfulParametes restParametes) throws ServiceException;

    /**
     * Options given here apply to this call only and leave the client's own options unchanged.
     */
    RestfulResponse get(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    RestfulResponse head(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse head(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    /**
     * The response is handed to the callback, so this method returns before the answer arrives.
     */
    void asyncGet(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException;

    /**
     * A null callback still sends the request, as the async test shows with asyncDelete.
     */
    void asyncGet(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse put(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse put(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    void asyncPut(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException;

    void asyncPut(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException;

    /**
     * The byte data in the parameters, when set, is sent as the body in place of the form
     * parameters.
     */
    RestfulResponse post(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse post(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    void asyncPost(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException;

    void asyncPost(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse delete(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse delete(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    /**
     * DELETE carries no form body; the sync test expects an empty echoed body for it.
     */
    void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException;

    void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse patch(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse patch(String servicePath, RestfulParametes restParametes, RestfulOptions option)
            throws ServiceException;

    void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
            throws ServiceException;

    void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulOptions option,
            RestfulAsyncCallback callback) throws ServiceException;
}
