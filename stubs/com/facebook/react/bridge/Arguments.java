/*
 * Stand-in for React Native's Arguments, compiled with the tests only and placed ahead of the
 * library: the real one builds WritableNativeMap/WritableNativeArray, whose library
 * libreactnativejni.so is Android-only. These hand on to React Native's own Java-only map and array.
 */
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
