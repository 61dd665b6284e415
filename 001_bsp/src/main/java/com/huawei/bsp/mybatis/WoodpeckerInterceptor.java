/*
 * Records each MyBatis executor update and query call as a "db" span on the current Woodpecker
 * client tracker, with a success or error status and an error description. If there is no current
 * tracker, or DB or general tracking is turned off, the call passes straight through. Otherwise
 * begin is called before the call proceeds, and end is called in a finally block, so every span
 * that is begun gets an end call even when the call throws. Failures are rethrown wrapped in
 * SQLException, and dealErrMsg reduces driver messages to their errorCode and SQLState parts.
 */
package com.huawei.bsp.mybatis;

import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * The three signatures cover update and both query overloads, including the six-argument form that
 * takes a CacheKey and a BoundSql.
 */
@Intercepts({
    @Signature(
        type = Executor.class,
        method = "update",
        args = {MappedStatement.class, Object.class}),
    @Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
    @Signature(
        type = Executor.class,
        method = "query",
        args = {
            MappedStatement.class,
            Object.class,
            RowBounds.class,
            ResultHandler.class,
            CacheKey.class,
            BoundSql.class
        })
})
// Intercepts，Signature属性声明该拦截器拦截的目标方法; mybatis启动时会进行解析
public class WoodpeckerInterceptor implements Interceptor {

    // 报错信息列表
    private static final HashMap<String, String> ERR_MSG = new HashMap<>();
    
    // The manager is fetched once per interceptor instance, but a client tracker is taken from it
    // on each traced call.
    private WoodpeckerTrackerManager manager = WoodpeckerTrackerFactory.getTrackerManager();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object proceed = null;
        String errorMsg = "";
        // Starts as ERROR so that any exit which never reaches the SUCCESS assignment is recorded
        // as an error.
        OpsStatus opsStatus = OpsStatus.ERROR;
        // The checks short-circuit: if there is no current tracker, the enable flags are not
        // consulted.
        if (null == WoodpeckerTrackerFactory.getCurrentTracker()
                || !WoodpeckerTrackerFactory.enableDBTracker()
                || !WoodpeckerTrackerFactory.enableTracker()) {
            return invocation.proceed();
        }
        // 获取客户端tracker
        WoodpeckerTracker tracker = manager.getClientTracker();
        // 算子开始记录
        tracker.begin(
                TrackerBeginInput.builder()
                        .method(invocation.getMethod().getName())
                        .kind("db")
                        .url("")
                        .build());
        try {
            proceed = invocation.proceed();
            opsStatus = OpsStatus.SUCCESS;
        } catch (InvocationTargetException e) {
            // Invocation.proceed runs the target by reflection, so an exception from the executor
            // arrives wrapped in InvocationTargetException; only its inner message is reduced for
            // the span.
            errorMsg = dealErrMsg(e.getTargetException().getMessage());
            throw new SQLException(e);
        } catch (Exception e) {
            errorMsg = e.getMessage();
            throw new SQLException(
                    "Unexpected proxy invocation exception: " + e.getMessage(), e);
        } finally {
            try {
                ExtInfo extInfo =
                        ExtInfo.builder()
                                .opsStatus(String.valueOf(opsStatus.getCode()))
                                .errDesc(errorMsg)
                                .build();
                tracker.end(
                        TrackerEndInput.builder()
                                .id(String.valueOf(IDFactory.generateSpanID()))
                                .extInfo(extInfo)
                                .build());
            } catch (Exception e2) {
                // Throwing here replaces any exception pending from the try block and also
                // discards a successful result.
                throw new SQLException("tracker end exception: " + e2.getMessage(), e2);
            }
        }
        return proceed;

    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only when it implements an interface named in
        // @Intercepts, here Executor; otherwise the target is returned unchanged.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // 不使用拦截器参数
    }

    /**
     * 从执行报错信息中提取errorCode和SQLState部分
     *
     * @param errMsg 原始报错信息
     * @return 提取后的报错信息
     */
    private String dealErrMsg(String errMsg) {
        // A null message gives an empty error description.
        if (errMsg == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Example: "[errorCode=1, SQLState=23000, msg=x]" becomes "errorCode=1", " SQLState=23000"
        // and " msg=x", and the loop builds "errorCode=1, SQLState=23000".
        String[] errMsgStr = errMsg.replace("[", "").replace("]", "").split(",");
        for (String temp : errMsgStr) {
            if (temp.contains("errorCode")) {
                result.append(temp).append(",");
            }
            if (temp.contains("SQLState")) {
                result.append(temp);
            }
        }
        return new String(
                result.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}
