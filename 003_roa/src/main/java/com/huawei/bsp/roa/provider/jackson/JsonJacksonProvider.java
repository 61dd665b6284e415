/*
 * Message body writer for application/json, and the only writer ProviderFactory holds. isWriteable
 * accepts every type and media type, so this writer is picked for any object once its @Produces
 * type is compatible. writeTo ignores the headers and any charset parameter.
 */
package com.huawei.bsp.roa.provider.jackson;

import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.json.util.JsonConvertFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes response objects as JSON through the converter that JsonConvertFactory gives.
 */
@Provider
@Produces({"application/json"})
public class JsonJacksonProvider implements MessageBodyWriter<Object> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
        throws IOException, WebApplicationException {
        // The whole JSON is built in memory as one string before any byte reaches the stream.
        String json = JsonConvertFactory.getRestJsonConvert().toJson(t);
        entityStream.write(json.getBytes(StandardCharsets.UTF_8));
    }
}
