package com.huawei.bsp.roa.json;

/**
 * Extended JSON converter, as given by JsonConvertFactory.getRestJsonConvertExt().
 */
public interface JsonConvertExt extends JsonConvert {
}
