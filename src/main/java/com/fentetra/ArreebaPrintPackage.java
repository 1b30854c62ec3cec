/*
 * Supplies React Native with this package's module list: one new ArreebaPrint bound to the given
 * context, and no view managers.
 */
package com.fentetra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ArreebaPrint with React Native, so that JS gets it as NativeModules.ARPrint.
 */
public class ArreebaPrintPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module is built on every call, each one tied to the context passed in.
        return Collections.<NativeModule>singletonList(new ArreebaPrint(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
