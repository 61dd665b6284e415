/*
 * Creates one shared JSON converter by reflection when the class loads; both getters return that
 * same instance to every caller.
 */
package com.huawei.bsp.roa.json.util;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.json.JsonConvert;
import com.huawei.bsp.roa.json.JsonConvertExt;
import com.huawei.bsp.roa.json.impl.DefaultJsonConvert;

public class JsonConvertFactory
{
  private static final OssLog logger = OssLogFactory.getLogger(JsonConvertFactory.class);
  /**
   * Stays null if the configured class cannot be found or instantiated, so both getters then
   * return null.
   */
  private static JsonConvert restJsonConvert = null;
  // Instantiate the converter class named by "rest.jsonConvert", defaulting to DefaultJsonConvert.
  static {
    try {
      restJsonConvert = (JsonConvert)Class.forName(SystemUtil.getProperty("rest.jsonConvert", DefaultJsonConvert.class.getName()))
        .newInstance();
    } catch (InstantiationException e) {
      logger.error("get restJsonConvert error: InstantiationException.", e);
    } catch (IllegalAccessException e) {
      logger.error("get restJsonConvert error: IllegalAccessException", e);
    } catch (ClassNotFoundException e) {
      logger.error("get restJsonConvert error: ClassNotFoundException", e);
    }
  }

  public static JsonConvert getRestJsonConvert() {
    return restJsonConvert;
  }

  /**
   * The configured class must also implement JsonConvertExt, or this cast throws
   * ClassCastException; a null converter is returned as null.
   */
  public static JsonConvertExt getRestJsonConvertExt() {
    return (JsonConvertExt)restJsonConvert;
  }
}
