/*
 * Reads grouped and nested settings from Properties. It copies entries into bean properties
 * through BeanUtils, expands a semicolon-separated value into its own Properties, and extracts the
 * entries sharing a key prefix from the Properties given to the constructor.
 */
package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;

public final class PropertyParser {

    private static final OssLog LOGGER = OssLogFactory.getLogger(PropertyParser.class);

    private Properties properties;

    public PropertyParser(Properties pro) {
        this.properties = pro;
    }

    public static void setBeanProperty(Object bean, Properties pro) {
        pro.entrySet().forEach(entry -> {
            try {
                // Each entry is set on its own, so a key that fails is logged and the others are
                // still applied.
                BeanUtils.setProperty(bean, entry.getKey().toString(), entry.getValue());
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.error("set property for {} fail", bean, e);
            }
        });
    }

    /**
     * 参数值以分号分割，转换为Properties格式
     */
    public static Properties getProTypeProperty(Properties pro, String key) {
        Properties properties = new Properties();
        String propText = pro.getProperty(key);
        if (propText != null) {
            try {
                // Example: the value a=1;b=2 becomes two lines and loads as a=1 and b=2. A
                // semicolon inside a value is split as well, and a missing key gives an empty
                // result.
                properties.load(new ByteArrayInputStream(propText.replace(';', '\n').getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                LOGGER.error("get pro type property for {} fail", propText);
            }
        }
        return properties;
    }

    /**
     * 获取以prefix开头的一类key，stripPrefix控制是否去掉prefix
     */
    public Properties getPropertiesByGroup(String prefix, boolean stripPrefix) {
        Properties group = new Properties();
        // A trailing dot is added when missing, so prefix db matches db.url but not dbx.url.
        String finalPrefix = !prefix.endsWith(".") ? prefix + "." : prefix;
        int len = finalPrefix.length();
        properties.entrySet().stream().filter(entry -> entry.getKey().toString().startsWith(finalPrefix))
                .forEach(entry -> {
                    String key = entry.getKey().toString();
                    Object value = entry.getValue();
                    // With stripPrefix set, the key db.url is stored as url; otherwise the full
                    // key is kept.
                    group.put(stripPrefix ? key.substring(len) : key, value);
                });
        return group;
    }

}
