/*
 * Feeds UTF-8 bytes holding a line break and non-ASCII letters to TextPlainProvider.readFrom, with
 * no charset parameter and no headers, and expects exactly the same String back.
 */
package com.huawei.bsp.roa.provider.plain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.jupiter.api.Test;

class TextPlainProviderTest {

    @Test
    void readsTheTextBodyAsString() throws Exception {
        // The newline and the letters "ü" and "ß" make the check fail if lines are dropped or the
        // bytes are read in another charset.
        String text = "first line\nzweite Zeile: grüße";
        String body = new TextPlainProvider().readFrom(String.class, String.class, new Annotation[0],
            MediaType.TEXT_PLAIN_TYPE, new MultivaluedHashMap<String, String>(),
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(text, body);
    }
}
