/*
 * Holds the name, host address and port of a network printer and turns them into a map that can
 * cross the React Native bridge.
 */
package com.fentetra.ESC_POS;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * A network printer, known by the address and port that a print job was sent to.
 */
public class ARNetworkDevice implements ARDevice {
    String name;
    String address;
    int port;

    public ARNetworkDevice(String _name, String _address, int _port) {
        name = _name;
        address = _address;
        port = _port;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public WritableMap getSerialized() {
        // The key names form the map's shape on the JS side, and the type entry marks the device
        // as a network one.
        WritableMap wm = Arguments.createMap();

        wm.putString("deviceName", name);
        wm.putString("address", address);
        wm.putInt("port", port);
        wm.putString("type", DEVICE_NETWORK);
        return wm;
    }
}
