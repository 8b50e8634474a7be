// Stand-in for the inuker BluetoothKit library's com.inuker.bluetooth.library.search.SearchResult: a
// device found by a BLE scan.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    public BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    /** "NULL" for a device without a name. */
    public String getName() {
        return device.getName() != null ? device.getName() : "NULL";
    }

    public String getAddress() {
        return device.getAddress();
    }
}
