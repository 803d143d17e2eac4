package com.galmerix.stubs;

import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's JavaScript side, which can't run on a JVM. What would reach
 * JavaScript is recorded in order: each device event as "event NAME DATA", and each promise as
 * "CALL resolve VALUE" or "CALL reject CODE".
 */
public class RecordingReactContext extends BridgeReactContext {

    public final List<String> received = new CopyOnWriteArrayList<>();

    public RecordingReactContext(Context base) {
        super(base);
    }

    /** Records one thing that reached JavaScript. */
    protected void record(String entry) {
        received.add(entry);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (name, data) -> record("event " + name + " " + data);
        return type.cast(emitter);
    }

    /** A promise, handed to the native method named call, that records how it settles. */
    public Promise promise(String call) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    record(call + " " + method.getName() + " " + args[0]);
                    return null;
                });
    }
}
