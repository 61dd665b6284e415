package com.huawei.bsp.roa.provider;

import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Holds the message body writers and picks one for a type and media type.
 */
public final class ProviderFactory {

    private static final ProviderFactory INSTANCE = new ProviderFactory();

    private final List<MessageBodyWriter<?>> writers
        = Collections.<MessageBodyWriter<?>>singletonList(new JsonJacksonProvider());

    private ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the first writer whose @Produces fits the media type and that can write the type,
     *         or null
     */
    public MessageBodyWriter<?> getMessageBodyWriter(Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
        for (MessageBodyWriter<?> writer : writers) {
            Produces produces = writer.getClass().getAnnotation(Produces.class);
            for (String produced : produces.value()) {
                if (MediaTypeHeaderDelegate.mediaType(produced).isCompatible(mediaType)
                    && writer.isWriteable(type, genericType, annotations, mediaType)) {
                    return writer;
                }
            }
        }
        return null;
    }
}
