/*
 * Writes the result of a REST method call into a servlet response, and turns exceptions into error
 * responses. writeToResponse first sets the status from the HttpContext. It then picks a content
 * type from the method's produces list and the request's Accept header, and writes null, String or
 * object data; objects go through a MessageBodyWriter from ProviderFactory. When no writer fits,
 * handleException takes over and picks one of four outcomes: a 404, a JSON body from the static
 * handler, a ServiceException body, or a generic 500 body. The handler is static state, so
 * setHandler affects every later call from any request.
 */
package com.huawei.bsp.roa.web;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;
import com.huawei.bsp.roa.exceptionFrame.FormatExceptionInfo;
import com.huawei.bsp.roa.provider.MediaTypeHeaderDelegate;
import com.huawei.bsp.roa.provider.ProviderFactory;
import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;
import com.huawei.bsp.util.StringEscapeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

public class ResponseWriter {

    private static OssLog log = OssLogFactory.getLogger(ResponseWriter.class);

    /**
     * Optional formatter that handleException consults before its ServiceException and generic
     * branches; while null, only those branches decide the body.
     */
    private static ExServiceExceptionHandler handler;

    /**
     * A plain static assignment with no synchronization, so the value set here is shared by every
     * later call on any thread.
     */
    public static void setHandler(ExServiceExceptionHandler h) {
        handler = h;
    }

    /**
     * Status and content type are set before any body is written, because the servlet response
     * ignores header changes once the body is committed. isNeedEncode escapes angle brackets in
     * String results and in JSON built on the Jackson path.
     */
    public static void writeToResponse(HttpContext httpContext, HttpServletResponse response, Object data,
            RestMethodItem methodItem, boolean isNeedEncode)
                    throws IOException {
        setResponseStatus(httpContext, response);
        String contentType = getResponseContentType(httpContext.getHttpServletRequest(), methodItem);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        PrintWriter pw = null;
        MessageBodyWriter writer = null;
        try {
            // A null result writes the four characters null through PrintWriter.append when the
            // method has a return type, and an empty body for void methods; the status set above
            // stays either way.
            if (data == null) {
                pw = response.getWriter();
                if (!methodItem.getMethod().getReturnType().equals(void.class)) {
                    pw.append(null);
                }
                return;
            }

            // write string results directly with the print writer
            if (data instanceof String) {
                String sData = (String) data;
                pw = response.getWriter();
                // Strings bypass the providers entirely, so a String result is sent raw under
                // whatever content type was chosen, even application/json, with no JSON quoting.
                if (isNeedEncode) {
                    sData = StringEscapeUtils.escapeAngleBrackets(sData);
                }
                pw.append(sData);
                return;
            }

            MediaType mediaType = null;
            Method method = methodItem.getMethod();
            // contentType is null when several types are produced and none matches the Accept
            // header; then no writer is looked up and the error branch below runs.
            if (contentType != null) {
                mediaType = MediaTypeHeaderDelegate.mediaType(contentType);
                writer = ProviderFactory.getInstance().getMessageBodyWriter(method.getReturnType(),
                        method.getGenericReturnType(), method.getAnnotations(), mediaType);
            }

            if (writer != null) {
                // output of the json provider that needs encoding is serialized and escaped here
                if (isNeedEncode && writer instanceof JsonJacksonProvider) {
                    //get the print writer for later input
                    pw = response.getWriter();
                    //format into json string using object mapper
                    ObjectMapper objectMapper = new ObjectMapper();
                    // This path serializes with a fresh default ObjectMapper, and the provider's
                    // writeTo is never called; the string is escaped and then written through the
                    // PrintWriter.
                    String jsonStr = objectMapper.writeValueAsString(data);
                    //check out if the string need to be encoded and put the string into stream writer
                    if (isNeedEncode) {
                        jsonStr = StringEscapeUtils.escapeAngleBrackets(jsonStr);
                    }
                    writerAppend(pw, jsonStr);
                    return;
                }

                // Other providers stream straight to the output stream; pw stays null here, so the
                // finally block closes nothing on this path.
                OutputStream outputStream = response.getOutputStream();
                writer.writeTo(data, method.getReturnType(), method.getGenericReturnType(), method.getAnnotations(),
                        mediaType, new MultivaluedHashMap<String, Object>(), outputStream);
                return;
            } else {
                // Code 2 is not the 404 code checked in handleException, so this ends in one of
                // the formatted error branches, which reset the status and content type set above.
                ROAException exception = ROAExceptionBuilder.build(2,
                        "Could not find message body reader for type: " + method.getReturnType()
                                + " of content type: " + contentType,
                null);
                handleException(httpContext.getHttpServletRequest(), response, exception);
            }
        } finally {
            // Closing the writer flushes and commits the body; this runs after every writer-based
            // branch, including the early returns.
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Uses the status a resource method stored in the HttpContext, for example 201, and otherwise
     * 200.
     */
    private static void setResponseStatus(HttpContext httpContext, HttpServletResponse response) {
        if (httpContext.isHaveResponseSetStatus()) {
            response.setStatus(httpContext.getResponseStatus());
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    /**
     * Branches are tried in order, so a configured handler that accepts the throwable wins over
     * ServiceException formatting. ROAException code 4 always gives a plain 404 through sendError,
     * with no JSON body.
     */
    public static void handleException(HttpServletRequest request, HttpServletResponse response, Throwable t)
            throws IOException {
        Object data = null;
        if (t instanceof ROAException && ((ROAException) t).getCode() == 4) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "not exist rest service");
            log.error("not exist rest service", t);
            return;
        } else if (handler != null && handler.needFormat(request, t)) {
            data = handler.formatException(request, t);
            responseExceptionJSON(response, data, handler.getHttpCode(t));
            log.error("ExServiceException", t);
        } else if (t instanceof ServiceException) {
            data = FormatExceptionInfo.formatMessage((ServiceException) t);
            responseExceptionJSON(response, data, ((ServiceException) t).getHttpCode());
            log.error("ServiceException", t);
        } else {
            data = FormatExceptionInfo.formatMessage("com.huawei.bsp.roa.unknow.exception");
            responseExceptionJSON(response, data, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error("SC_INTERNAL_SERVER_ERROR", t);
        }
    }

    /**
     * The status is set before writeJsonImpl obtains the writer, so it is in place before the body
     * commits the response.
     */
    private static void responseExceptionJSON(HttpServletResponse response, Object data, int httpCode)
            throws IOException {
        response.setStatus(httpCode);
        writeJsonImpl(response, data);
    }

    /**
     * String data is written verbatim as already-formatted JSON, other objects go through a new
     * ObjectMapper, and null yields the literal null. The writer is closed in every case, and a
     * Jackson failure propagates after that close.
     */
    private static void writeJsonImpl(HttpServletResponse response, Object data)
            throws IOException, JsonGenerationException, JsonMappingException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pw = response.getWriter();
        try {
            if (data != null) {
                if (data instanceof String) {
                    pw.append(data.toString());
                } else {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonStr = objectMapper.writeValueAsString(data);
                    pw.append(jsonStr);
                }
            } else {
                pw.append(null);
            }
        } finally {
            pw.close();
        }

    }

    /**
     * A null writer makes this a no-op.
     */
    private static void writerAppend(PrintWriter pw, String str) {
        if (null != pw) {
            pw.append(str);
        }
    }

    /**
     * With no method item the answer is application/json, and a single produced type wins
     * outright. With several, a missing Accept header gives the first one; otherwise the first
     * Accept entry, in header order, that equals a produced type ignoring case wins. Example:
     * produces {application/json, application/xml} with Accept "application/xml, text/html"
     * returns application/xml.
     */
    private static String getResponseContentType(HttpServletRequest httpServletRequest, RestMethodItem methodItem) {
        if (methodItem == null) {
            return "application/json";
        }
        String[] producesType = methodItem.getProducesType();
        if (producesType != null && producesType.length > 0) {
            if (producesType.length == 1) {
                return producesType[0];
            }
            // Accept entries keep any parameters, so "application/xml;q=0.9" only matches a
            // produced type written with the same parameter text.
            String acceptType = httpServletRequest.getHeader("Accept");
            List<String> accepts = parseAccept(acceptType);
            if (accepts == null || accepts.size() == 0) {
                return producesType[0];
            }

            for (String accept : accepts) {
                for (String type : producesType) {
                    if (type.equalsIgnoreCase(accept)) {
                        return type;
                    }
                }
            }
            // A null here makes writeToResponse send the "Could not find message body" error.
            return null;
        }
        // 缺省返回json
        return "application/json";
    }

    /**
     * Splits on commas and trims each entry, keeping header order; an empty header yields one
     * empty entry, which matches no produced type.
     */
    private static List<String> parseAccept(String accept) {
        if (accept == null) {
            return null;
        }
        List<String> types = new ArrayList<String>();
        String[] medias = accept.split(",");
        for (int i = 0; i < medias.length; i++) {
            types.add(medias[i].trim());
        }
        return types;
    }
}
