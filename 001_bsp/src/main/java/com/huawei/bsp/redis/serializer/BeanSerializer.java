package com.huawei.bsp.redis.serializer;

/**
 * Turns a bean into the string kept in redis and back.
 */
public interface BeanSerializer {

    /**
     * @param obj the bean
     * @return the string to store
     */
    String stringLize(Object obj);

    /**
     * @param str the stored string, null for a missing key
     * @param clazz the bean class
     * @return the bean, null when str is null
     */
    <T> T fromString(String str, Class<T> clazz);
}
