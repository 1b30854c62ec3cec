/*
 * Stand-in for the JS side of React Native, whose bridge and engine are Android-only native code:
 * a ReactApplicationContext whose CatalystInstance hands out an RCTDeviceEventEmitter that records
 * each event, the native modules that the bridge makes from the app's packages, and a Promise that
 * keeps how it was settled.
 */
package com.fentetra;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class JsSide {
    /** Each event heard, as (name, data), in the order they were emitted. */
    public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;

    public JsSide(Context base) {
        CatalystInstance instance = mock(CatalystInstance.class);
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(new SimpleEntry<>(name, data));
        when(instance.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        when(instance.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        context = new ReactApplicationContext(base);
        context.initializeWithInstance(instance);
    }

    /**
     * The module that JS knows by that name, made from the app's ReactNativeHost packages. Like the
     * bridge, it makes no module of a LazyReactPackage (React Native's own) before JS calls one.
     */
    @SuppressWarnings("unchecked")
    public NativeModule nativeModule(ReactApplication app, String name) throws Exception {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            if (reactPackage instanceof LazyReactPackage) {
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) {
                    return module;
                }
            }
        }
        return null;
    }

    public static class JsPromise implements Promise {
        private final CompletableFuture<Object> settled = new CompletableFuture<>();

        /** The resolved value; a rejection is thrown with its message. */
        public Object await() throws Exception {
            try {
                return settled.get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            }
        }

        public boolean isSettled() {
            return settled.isDone();
        }

        @Override
        public void resolve(Object value) {
            settled.complete(value);
        }

        @Override
        public void reject(String code, String message) {
            // The code is dropped and only the message is kept, so a test can check the message
            // but never the code; React Native's PromiseImpl passes both the code and the message
            // to the JS rejection.
            settled.completeExceptionally(new Exception(message));
        }

        @Override
        public void reject(String code, Throwable e) {
            reject(code, e.getMessage());
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            // The Throwable is ignored here, whereas React Native's PromiseImpl also puts its
            // stack trace into the rejection it sends to JS.
            reject(code, message);
        }

        @Override
        public void reject(String message) {
            reject(null, message);
        }

        @Override
        public void reject(Throwable e) {
            reject(null, e.getMessage());
        }
    }
}
