package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.roa.common.HttpContext;

/**
 * Supplied by the application: gives the part of a limiter key that identifies the caller of a
 * request, by the chosen Identity; null adds nothing.
 */
public interface IKeyProvider
{
    String getAppendKey(HttpContext context, Identity identity);
}
