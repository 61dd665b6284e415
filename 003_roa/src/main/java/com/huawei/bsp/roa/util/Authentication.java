package com.huawei.bsp.roa.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Subclasses decide access for the given roles and auth value and return an array of results.
 */
public abstract class Authentication {

    /**
     * 校验
     * @param roles 用户的角色
     */
    public abstract boolean[] auth(String[] roles,String auth) throws ServiceException;

}
