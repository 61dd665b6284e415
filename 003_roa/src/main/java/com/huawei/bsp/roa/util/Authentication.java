package com.huawei.bsp.roa.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Subclasses decide access to the given operation IDs for the given roles and return one result
 * per operation ID.
 */
public abstract class Authentication {

    /**
     * 校验
     * @param roles 用户的角色
     */
    public abstract boolean[] auth(String[] operationIds,String roles) throws ServiceException;

}
