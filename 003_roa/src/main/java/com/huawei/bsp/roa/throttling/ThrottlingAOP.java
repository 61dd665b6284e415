/*
 * Throttles requests before a join point proceeds, first through a global limit shared by every
 * intercepted call. It then applies an optional per-method limit whose key may be split further by
 * caller identity. Both limits use keyed limiters from RateLimiterPool, and a call over either
 * limit is rejected with a ServiceException carrying code 406. The config and key provider must be
 * set through the setters first.
 */
package com.huawei.bsp.roa.throttling;

import com.google.common.util.concurrent.RateLimiter;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;

public class ThrottlingAOP
{
    private ThrottlingConfig throttlingConfig;
    private IKeyProvider keyProvider;

    public void checkThrotting(JoinPoint joinPoint, HttpContext context)
        throws ServiceException
    {
        if (this.throttlingConfig == null)
        {
            return;
        }

        if (!this.throttlingConfig.isEnable())
        {
            return;
        }

        // Any negative total skips the global limit, and a call rejected here never reaches the
        // per-method check.
        if (this.throttlingConfig.getTotal() > -1)
        {
            tryAquire(RateLimiterPool.TOTAL_KEY, this.throttlingConfig.getTotal());
        }

        Signature signature = joinPoint.getSignature();
        String className = signature.getDeclaringType().getName();
        String methodName = signature.getName();

        // The per-method key is the declaring type's full name plus the method name, such as
        // com.example.Foo.bar. Methods without a configured Limit are not throttled further.
        String key = className + "." + methodName;
        Limit limit = this.throttlingConfig.getCurIndentity(key);
        if (limit == null)
        {
            return;
        }
        key = key + appendKey(limit, context);
        tryAquire(key, limit.getLimit());
    }

    private String appendKey(Limit limit, HttpContext context)
    {
        List<Identity> identities = this.throttlingConfig.getIdentities();
        if ((identities == null) || (identities.isEmpty()))
        {
            return "";
        }

        // The identity index is 1-based and clamped into range: with three identities, 0 selects
        // the first and 5 selects the third.
        int limitIdentity = limit.getIdentity();
        if (limitIdentity <= 0)
        {
            limitIdentity = 1;
        }
        if (limitIdentity > identities.size())
        {
            limitIdentity = identities.size();
        }
        Identity identity = identities.get(limitIdentity - 1);
        String appendKey = this.keyProvider.getAppendKey(context, identity);

        // An empty suffix means all callers of the method share one limiter.
        return appendKey == null ? "" : appendKey;
    }

    private void tryAquire(String key, int limit)
        throws ServiceException
    {
        RateLimiterVo limiter = RateLimiterPool.getInstance().getLimiter(key);
        if (limiter == null)
        {
            // A new limiter gets twice the configured limit as its rate, so a limit of 50 creates
            // one with 100.
            limiter = RateLimiterPool.getInstance().addLimiter(key, 2 * limit);
        }

        if (limiter.getRateLimiter() == null)
        {
            throw new ServiceException("ACESS_THROTTLING", 406);
        }

        RateLimiter rateLimiter = limiter.getRateLimiter();
        if (rateLimiter.tryAcquire())
        {
            rateLimiter.acquire();
            limiter.setLastTime(System.currentTimeMillis());
        }
        else
            throw new ServiceException("ACESS_THROTTLING", 406);
    }

    public ThrottlingConfig getThrottlingConfig()
    {
        return this.throttlingConfig;
    }

    public void setThrottlingConfig(ThrottlingConfig throttlingConfig)
    {
        this.throttlingConfig = throttlingConfig;
    }

    public IKeyProvider getKeyProvider()
    {
        return this.keyProvider;
    }

    public void setKeyProvider(IKeyProvider keyProvider)
    {
        this.keyProvider = keyProvider;
    }
}
