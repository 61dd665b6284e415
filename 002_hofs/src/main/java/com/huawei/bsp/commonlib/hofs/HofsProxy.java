/*
 * Wraps the agent manager in a JDK dynamic proxy that records each interface call as a client
 * tracker span. newInstance builds the proxy for HofsAgentMgrInterface with a HofsProxy as its
 * handler, and invoke forwards every method to the target by reflection. When no tracker is active
 * or tracking is switched off, the call goes straight through. Otherwise a span is begun before
 * the call and ended in finally with the outcome.
 */
package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * HofsProxy using hofsAgentMgr implementation to invoke.
 *
 */
public final class HofsProxy implements InvocationHandler {

    private static final OssLog LOGGER = OssLogFactory.getLogger(HofsProxy.class);

    /**
     * Receives all forwarded calls; it must implement every HofsAgentMgrInterface method, or
     * method.invoke fails with IllegalArgumentException.
     */
    private Object target;

    /**
     * Fetched once per proxy at construction and used to obtain a client tracker for each tracked
     * call.
     */
    private WoodpeckerTrackerManager manager;

    /**
     * HofsProxy constructor function
     * @param target  target
     */
    public HofsProxy(Object target) {
        manager = WoodpeckerTrackerFactory.getTrackerManager();
        this.target = target;
    }

    /**
     * Note that here will return JDK dynamic proxy
     * Must make sure target implements HofsAgentMgrInterface interface
     *
     * @param target  target
     * @return proxy of HofsAgentMgrInterface
     */
    public static HofsAgentMgrInterface newInstance(Object target) {
        return (HofsAgentMgrInterface) Proxy.newProxyInstance(
                HofsAgentMgrInterface.class.getClassLoader(),
                new Class[]{HofsAgentMgrInterface.class},
                new HofsProxy(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        String errorMsg = "";
        OpsStatus opsStatus = OpsStatus.ERROR;
        // Without a current tracker, or with either switch off, the target is called without a
        // span, and its exception reaches the caller unwrapped.
        if (WoodpeckerTrackerFactory.getCurrentTracker() == null
                || !WoodpeckerTrackerFactory.enableHofsTracker()
                || !WoodpeckerTrackerFactory.enableTracker()) {
            // no current tracker or tracking disabled, do method invoke directly
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            return result;
        }

        WoodpeckerTracker tracker = manager.getClientTracker();
        tracker.begin(TrackerBeginInput.builder()
                .method(method.getName())
                .kind("hofs")
                .url("")
                .build());
        // The span ends as soon as the target method returns, so it measures producing the future
        // rather than the future's completion.
        try {
            result = method.invoke(target, args);
            opsStatus = OpsStatus.SUCCESS;
        } catch (InvocationTargetException e) {
            errorMsg = e.getTargetException().getMessage();
            throw e.getTargetException();
        } catch (Exception e) {
            errorMsg = e.getMessage();
            throw new HofsException("Unexpected proxy invocation exception: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike: opsStatus stays ERROR unless the call returned,
            // and errDesc is empty on success. An exception from ending the span replaces the
            // result or any exception already propagating.
            try {
                ExtInfo extInfo = ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode()))
                        .errDesc(errorMsg)
                        .build();
                tracker.end(TrackerEndInput.builder()
                        .extInfo(extInfo)
                        .id(String.valueOf(IDFactory.generateSpanID()))
                        .build());
            } catch (Exception e) {
                throw new HofsException("tracker end exception: " + e.getMessage(), e);
            }
        }
        return result;
    }
}
