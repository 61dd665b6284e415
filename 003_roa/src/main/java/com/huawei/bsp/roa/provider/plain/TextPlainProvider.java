/*
 * Reads request bodies declared as text/plain or text/html into a String for resource parameters
 * typed String. The whole entity stream is passed to RequestInputStream, and its body text becomes
 * the parameter value. It implements only the reader side.
 */
package com.huawei.bsp.roa.provider.plain;

import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.common.RequestInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({"text/plain", "text/html"})
@Consumes({"text/plain", "text/html"})
public class TextPlainProvider implements MessageBodyReader<String>
{

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType)
    {
        // Only an exact String type qualifies; the media type is not checked here.
        return type == String.class;
    }

    @Override
    public String readFrom(Class<String> type, Type genericType, Annotation[] annotations,
        MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
        throws IOException, WebApplicationException
    {
        return new RequestInputStream(entityStream).getBodyStr();
    }

}
