/*
 * Contract for printer devices shown to JavaScript, with type tags for the serialized map.
 */
package com.fentetra.ESC_POS;

import com.facebook.react.bridge.WritableMap;

public interface ARDevice {
    String DEVICE_BLUETOOTH = "BLUETOOTH";
    String DEVICE_USB = "USB";
    String DEVICE_NETWORK = "NETWORK";

    String getName();
    WritableMap getSerialized();
}
