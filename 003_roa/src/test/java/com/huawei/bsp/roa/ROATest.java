/*
 * Registers, lists and removes annotated service objects through the static ROA calls and checks
 * the result in the "default" REST service pool, which every test here shares. The tests expect an
 * unslashed @Path value to be registered with a leading slash, a service with any bad or
 * already-taken path to add none of its paths, and each failure to carry a numeric code: 1 for a
 * duplicate, 3 for an illegal or missing path, 4 for nothing registered.
 */
package com.huawei.bsp.roa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.exception.DuplicateServiceException;
import com.huawei.bsp.roa.exception.IllegalServiceException;
import com.huawei.bsp.roa.exception.NotExistServiceException;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;

import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class ROATest {

    /**
     * "orders" has no leading slash, yet the test looks it up as "/orders".
     */
    @Path({"orders", "/orders/{id}"})
    static class OrderService {
    }

    @Path("/stock")
    static class StockService {
    }

    /**
     * "/stock" clashes with StockService, so registering this after it must fail and must not add
     * "/shelf" either.
     */
    @Path({"/shelf", "/stock"})
    static class ShelfService {
    }

    /**
     * The trailing slash in "/goods/" makes the whole service illegal, so "/goods" is not kept
     * either.
     */
    @Path({"/goods", "/goods/"})
    static class BadPathService {
    }

    static class NoPathService {
    }

    /**
     * Live map of the shared pool, keyed by registered path; tests remove what they add because
     * this state outlives each test.
     */
    private static Map<String, RestRegisterItem> pool() {
        return ResourcePoolFactory.<RestRegisterItem>getRestServicePool("default").getResources();
    }

    @Test
    void registersListsAndRemovesAService() throws Exception {
        StringWriter log = new StringWriter();
        // Captures only the message text (%m) of the ROA logger into the StringWriter so the
        // printed listing can be matched line by line.
        WriterAppender appender = WriterAppender.createAppender(
            PatternLayout.newBuilder().withPattern("%m").build(), null, log, "roa-test", false, true);
        appender.start();
        ((Logger) LogManager.getLogger(ROA.class)).addAppender(appender);
        // With the logger at WARN, these assertions expect printAllService to log the listing at
        // WARN or higher.
        Configurator.setLevel(ROA.class.getName(), Level.WARN);

        OrderService service = new OrderService();
        ROA.addRestfulService(service);
        assertSame(service, pool().get("/orders").getService());
        assertSame(service, pool().get("/orders/{id}").getService());

        ROA.printAllService();
        String name = Pattern.quote(OrderService.class.getName());
        // Each listing line is indentation, the path, more spaces, then the class name; MULTILINE
        // lets ^ and $ match at every line.
        assertTrue(Pattern.compile("^ +/orders +" + name + "$", Pattern.MULTILINE).matcher(log.getBuffer()).find(), log.toString());
        assertTrue(Pattern.compile("^ +/orders/\\{id} +" + name + "$", Pattern.MULTILINE).matcher(log.getBuffer()).find());

        // Removal by the unslashed path succeeds; the service still holds "/orders/{id}", so
        // removal by object also returns true and drops that path.
        assertTrue(ROA.removeRestfulService("orders"));
        assertTrue(ROA.removeRestfulService(service));
        assertFalse(pool().containsKey("/orders/{id}"));
    }

    @Test
    void illegalOrDuplicatePathsAddNothing() throws Exception {
        IllegalServiceException illegal
            = assertThrows(IllegalServiceException.class, () -> ROA.addRestfulService(new BadPathService()));
        assertEquals(3, illegal.getCode());
        assertTrue(illegal.getMessage().contains("/goods/"));
        assertFalse(pool().containsKey("/goods"));
        assertThrows(IllegalServiceException.class, () -> ROA.addRestfulService(new NoPathService()));

        ROA.addRestfulService(new StockService());
        DuplicateServiceException duplicate
            = assertThrows(DuplicateServiceException.class, () -> ROA.addRestfulService(new ShelfService()));
        assertEquals(1, duplicate.getCode());
        assertFalse(pool().containsKey("/shelf"));
        assertTrue(pool().get("/stock").getService() instanceof StockService);
        // Removes StockService so it does not stay in the shared pool for later tests.
        ROA.removeRestfulService("/stock");
    }

    @Test
    void removingWhatIsNotRegisteredFails() {
        assertEquals(4, assertThrows(NotExistServiceException.class,
            () -> ROA.removeRestfulService("/nothing")).getCode());
        assertEquals(4, assertThrows(NotExistServiceException.class,
            () -> ROA.removeRestfulService(new StockService())).getCode());
        // A class with no @Path gets code 3 on removal, as on registration, rather than the
        // not-registered code 4.
        assertEquals(3, assertThrows(NotExistServiceException.class,
            () -> ROA.removeRestfulService(new NoPathService())).getCode());
    }
}
