/*
 * Builds a Spring context from inline XML that advises every OrderService method with
 * ThrottlingAOP.checkThrotting, then calls the advised bean to see which calls pass and which are
 * rejected with a ServiceException carrying HTTP 406. The config limits list per caller, told
 * apart by the x-user-name header through HeaderKeyProvider, gives closed a limit of 0 and leaves
 * free without an entry. Tests change the ThrottlingConfig bean or the aspect's config reference
 * at run time and expect the very next call to see the change.
 */
package com.huawei.bsp.roa.throttling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

/**
 * ThrottlingAOP as the before-advice of a REST service, wired the way the README shows.
 */
class ThrottlingAOPTest {
    /**
     * Binary name of the nested class, with $, as Spring class attributes and the pointcut need
     * it; it replaces every SERVICE in the XML, including the class.method limit keys.
     */
    private static final String SERVICE = "com.huawei.bsp.roa.throttling.ThrottlingAOPTest$OrderService";

    /**
     * args(context,..) binds each advised call's first argument, the HttpContext, to the advice's
     * context parameter.
     */
    private static final String XML = """
        <beans xmlns="http://www.springframework.org/schema/beans"
            xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
            xmlns:aop="http://www.springframework.org/schema/aop"
            xsi:schemaLocation="http://www.springframework.org/schema/beans
                http://www.springframework.org/schema/beans/spring-beans.xsd
                http://www.springframework.org/schema/aop http://www.springframework.org/schema/aop/spring-aop.xsd">
            <bean id="throttlingConfig" class="com.huawei.bsp.roa.throttling.ThrottlingConfig">
                <property name="enable" value="true"/>
                <property name="total" value="-1"/>
                <property name="identities">
                    <list>
                        <bean class="com.huawei.bsp.roa.throttling.Identity"><property name="name" value="x-user-name"/></bean>
                    </list>
                </property>
                <property name="limits">
                    <map>
                        <entry key="SERVICE.list">
                            <bean class="com.huawei.bsp.roa.throttling.Limit">
                                <property name="limit" value="1"/><property name="identity" value="1"/>
                            </bean>
                        </entry>
                        <entry key="SERVICE.closed">
                            <bean class="com.huawei.bsp.roa.throttling.Limit"><property name="limit" value="0"/></bean>
                        </entry>
                    </map>
                </property>
            </bean>
            <bean id="throttlingAOP" class="com.huawei.bsp.roa.throttling.ThrottlingAOP">
                <property name="throttlingConfig" ref="throttlingConfig"/>
                <property name="keyProvider"><bean class="SERVICE$HeaderKeyProvider"/></property>
            </bean>
            <bean id="orderService" class="SERVICE"/>
            <aop:config>
                <aop:aspect ref="throttlingAOP">
                    <aop:before method="checkThrotting" arg-names="context"
                        pointcut="execution(* SERVICE.*(..)) and args(context,..)"/>
                </aop:aspect>
            </aop:config>
        </beans>
        """.replace("SERVICE", SERVICE);

    /**
     * Rebuilt for each test, so config changes and any state the beans hold do not carry into the
     * next test.
     */
    private GenericXmlApplicationContext spring;

    private OrderService service;

    private ThrottlingConfig config;

    /** A REST service whose methods take the request's HttpContext first. */
    public static class OrderService {
        public String list(HttpContext context) throws ServiceException {
            return "orders";
        }

        public String closed(HttpContext context) throws ServiceException {
            return "closed";
        }

        public String free(HttpContext context) throws ServiceException {
            return "free";
        }

        /** Tells callers apart by the request header that the Identity names. */
        public static class HeaderKeyProvider implements IKeyProvider {
            /**
             * Returns "#" and the value of the header the identity names, so "ann" and "bob" give
             * different keys and so different limiters.
             */
            @Override
            public String getAppendKey(HttpContext context, Identity identity) {
                return "#" + context.getHttpServletRequest().getHeader(identity.getName());
            }
        }
    }

    @BeforeEach
    void start() {
        spring = new GenericXmlApplicationContext(new ByteArrayResource(XML.getBytes(StandardCharsets.UTF_8)));
        // The bean returned is the proxy Spring made for the aspect, so every call through service
        // runs checkThrotting first.
        service = spring.getBean(OrderService.class);
        config = spring.getBean(ThrottlingConfig.class);
    }

    @AfterEach
    void stop() {
        spring.close();
    }

    @Test
    void eachCallerOfALimitedMethodHasItsOwnLimiter() throws Exception {
        assertEquals("orders", service.list(context("ann")));
        // A limit of 1 lets ann's first call through and rejects her immediate second one.
        assertEquals(406, assertThrows(ServiceException.class, () -> service.list(context("ann"))).getHttpCode());
        // bob has his own key, so ann's used permit does not touch his.
        assertEquals("orders", service.list(context("bob")));
        // free has no limits entry and total is -1, so repeated calls are not held back.
        for (int i = 0; i < 5; i++) {
            assertEquals("free", service.free(context("ann")));
        }
    }

    @Test
    void totalLimitAndZeroLimitReject() throws Exception {
        // A limit of 0 rejects even the first call.
        assertEquals(406, assertThrows(ServiceException.class, () -> service.closed(context("ann"))).getHttpCode());

        // Setting total on the live bean must take effect without rebuilding the context.
        config.setTotal(1);
        assertEquals("free", service.free(context("cid")));
        // With total 1 the single permit is service-wide: cid takes it and dan is rejected
        // although he is a different caller.
        assertEquals(406, assertThrows(ServiceException.class, () -> service.free(context("dan"))).getHttpCode());
    }

    @Test
    void disabledOrMissingConfigLetsEveryCallPass() throws Exception {
        config.setEnable(false);
        for (int i = 0; i < 3; i++) {
            assertEquals("closed", service.closed(context("eve")));
        }
        config.setEnable(true);
        // With no config at all the advice lets calls through, even to closed.
        spring.getBean(ThrottlingAOP.class).setThrottlingConfig(null);
        assertEquals("closed", service.closed(context("eve")));
    }

    /**
     * Proxy request that answers only getHeader("x-user-name"), with the user, and null for every
     * other call; the HttpContext gets no response object.
     */
    private static HttpContext context(String user) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
            ThrottlingAOPTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> "getHeader".equals(method.getName()) && "x-user-name".equals(args[0]) ? user : null);
        return new HttpContext(request, null);
    }
}
