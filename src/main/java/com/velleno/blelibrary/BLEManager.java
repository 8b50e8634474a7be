/*
 * Provisions Wi-Fi over BLE through the platform Bluetooth API on one shared instance. searchBle
 * and connectBle rely on the adapter from init and the callbacks from initCallback. Scan results
 * go to the caller's SearchResponse. After connectBle, the GATT callback requests a larger MTU,
 * discovers the service, starts enabling notifications and reports onConnectSuccess. The send
 * methods then queue frames that go out one write at a time, each write callback starting the
 * next. Replies arrive as notifications, and a connection failure closes the GATT and reports
 * onConnectFailed.
 */
package com.velleno.blelibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.UUID;

/**
 * 蓝牙配网：搜索设备、连接、下发 Wi-Fi 名称和密码（Android BLE API）。
 * 设备 GATT 服务 FFE0，写特征 FFE1，通知特征 FFE2。
 * 下发帧：[cmd][key][len][len 字节 UTF-8 内容]；设备应答帧：[cmd][key][status][len][内容]，
 * 以 onRecvData(cmd, key, {"status": status, "data": 内容}) 交给监听者。
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BLEManager {
    private static final String TAG = "BLEManager";
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Command and key bytes that open each frame; for example, setWifiSsid sends cmd 1 with key 1.
     */
    private static final int CMD_SET = 1;
    private static final int CMD_GET = 2;
    private static final int KEY_SSID = 1;
    private static final int KEY_PASSWORD = 2;
    private static final int KEY_5G = 3;
    /**
     * Scan length in milliseconds, so a search stops after 10 s.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Requested MTU; the device may grant a smaller one, and discovery goes ahead either way.
     */
    private static final int MTU = 247;

    public interface OnBLEConnectListener {
        void onConnectSuccess(String uuid);

        void onConnectFailed(String uuid);

        void onRecvData(int cmd, int key, HashMap<String, Object> value);

        void onLog(String s);
    }

    private static BLEManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private ScanCallback scanCallback;
    private BluetoothGattCallback gattCallback;
    private OnBLEConnectListener listener;
    private SearchResponse searchResponse;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Frames waiting to go out and whether a GATT write is outstanding. Both are touched only
     * under the instance lock, because GATT callbacks can arrive on another thread than the
     * callers.
     */
    private final ArrayDeque<byte[]> pendingFrames = new ArrayDeque<>();
    private boolean writing;

    private BLEManager(Context context) {
        // The application context is kept, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BLEManager getInstance(Context context) {
        if (instance == null) {
            instance = new BLEManager(context);
        }
        return instance;
    }

    public void init() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public void setListener(OnBLEConnectListener listener) {
        this.listener = listener;
    }

    public void initCallback() {
        // Callbacks are built only once; later calls keep the first pair.
        if (scanCallback != null) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (searchResponse != null) {
                    searchResponse.onDeviceFounded(new SearchResult(result.getDevice()));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("搜索失败 errorCode=" + errorCode);
                // searchResponse is cleared before notifying, so the scheduled stop in searchBle
                // does not also report onSearchStopped for the same search.
                SearchResponse response = searchResponse;
                searchResponse = null;
                if (response != null) {
                    response.onSearchCanceled();
                }
            }
        };
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                log("连接状态 status=" + status + " newState=" + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // If the MTU request cannot be started, discovery runs straight away;
                    // otherwise onMtuChanged starts it. Either way, discovery happens once.
                    if (!g.requestMtu(MTU)) {
                        g.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any disconnect or non-success status ends the session; failed closes this
                    // GATT and reports its address.
                    failed(g);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                log("MTU=" + mtu);
                g.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
                writeCharacteristic = service != null ? service.getCharacteristic(WRITE_UUID) : null;
                // All three are required: without FFE1 nothing can be written, and without FFE2 no
                // reply can arrive.
                if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || notify == null) {
                    log("未找到配网服务");
                    g.disconnect();
                    failed(g);
                    return;
                }
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
                if (ccc != null) {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The descriptor write counts as the outstanding write, so frames queued by
                    // send wait for onDescriptorWrite. If the write cannot start, the flag is
                    // cleared at once so later frames are not blocked.
                    synchronized (BLEManager.this) {
                        writing = true;
                        if (!g.writeDescriptor(ccc)) {
                            writing = false;
                        }
                    }
                }
                if (listener != null) {
                    // Reported as soon as the notification setup has been started, not when it
                    // completes; frames sent now are queued behind it.
                    listener.onConnectSuccess(g.getDevice().getAddress());
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                byte[] v = characteristic.getValue();
                if (v == null || v.length < 4) {
                    log("应答数据无效");
                    return;
                }
                // The length byte is capped by what actually arrived. For bytes 2,3,0,5 followed
                // by "true", the result is cmd 2, key 3, status 0 and data "true", because only 4
                // content bytes exist.
                int len = Math.min(v[3] & 0xff, v.length - 4);
                HashMap<String, Object> value = new HashMap<>();
                value.put("status", v[2] & 0xff);
                value.put("data", new String(v, 4, len, StandardCharsets.UTF_8));
                if (listener != null) {
                    listener.onRecvData(v[0] & 0xff, v[1] & 0xff, value);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                log("写入结果 status=" + status);
                // Any completed write, whether it succeeded or not, frees the slot and sends the
                // next queued frame.
                writeDone();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                writeDone();
            }
        };
    }

    /**
     * 搜索 SCAN_PERIOD 毫秒后停止；正在进行的搜索先被取消
     */
    public void searchBle(SearchResponse response) {
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            log("蓝牙不可用");
            response.onSearchCanceled();
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Removing every pending callback cancels the delayed stop of an earlier search, which
        // would otherwise end this one early.
        handler.removeCallbacksAndMessages(null);
        if (searchResponse != null) {
            scanner.stopScan(scanCallback);
            searchResponse.onSearchCanceled();
        }
        searchResponse = response;
        response.onSearchStarted();
        scanner.startScan(scanCallback);
        // Clearing searchResponse here also makes late scan results go nowhere, because
        // onScanResult checks it.
        handler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            SearchResponse current = searchResponse;
            searchResponse = null;
            if (current != null) {
                current.onSearchStopped();
            }
        }, SCAN_PERIOD);
    }

    public void connectBle(String address) {
        // Only one connection is kept: the old one is closed and its write queue cleared before
        // the new attempt.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
        resetWrites();
        try {
            // An exception here, for example from a malformed address, is only logged. gatt then
            // stays null and onConnectFailed is reported below; otherwise the outcome arrives
            // later through gattCallback.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            log("连接失败: " + e.getMessage());
        }
        if (gatt == null && listener != null) {
            listener.onConnectFailed(address);
        }
    }

    public void setWifiSsid(String ssid) {
        send(CMD_SET, KEY_SSID, ssid);
    }

    public void setWifiPassword(String password) {
        send(CMD_SET, KEY_PASSWORD, password);
    }

    /** 查询设备是否支持 5G Wi-Fi，结果经 onRecvData(CMD_GET, KEY_5G, …) 返回 */
    public void getBle5GInfo() {
        send(CMD_GET, KEY_5G, "");
    }

    private void send(int cmd, int key, String content) {
        if (gatt == null || writeCharacteristic == null) {
            log("未连接蓝牙设备，无法发送 cmd=" + cmd + " key=" + key);
            return;
        }
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        // Content must fit the single length byte; a 300-byte UTF-8 password, for example, is
        // refused and only logged, and nothing is sent.
        if (data.length > 255) {
            log("内容过长: " + data.length);
            return;
        }
        // Frame layout is cmd, key, length, then content, so SSID "abc" gives bytes 1, 1, 3, 'a',
        // 'b', 'c'.
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) key;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        // Queueing and starting the write under the lock keeps the write callbacks from
        // interleaving with them.
        synchronized (this) {
            pendingFrames.add(frame);
            writeNext();
        }
    }

    private synchronized void writeNext() {
        byte[] frame;
        // Loops so that a frame whose write fails to start is dropped and the next one is tried;
        // the loop stops once a write is in flight.
        while (!writing && gatt != null && writeCharacteristic != null && (frame = pendingFrames.poll()) != null) {
            writeCharacteristic.setValue(frame);
            writing = true;
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                writing = false;
                log("写入失败 cmd=" + (frame[0] & 0xff) + " key=" + (frame[1] & 0xff));
            }
        }
    }

    private synchronized void writeDone() {
        writing = false;
        writeNext();
    }

    /**
     * Empties the queue and clears the in-flight flag, so a new connection never waits on a write
     * from the old one.
     */
    private synchronized void resetWrites() {
        pendingFrames.clear();
        writing = false;
    }

    private void failed(BluetoothGatt g) {
        String address = g.getDevice().getAddress();
        g.close();
        // Only the current connection's state is reset; a callback from a GATT that was already
        // replaced just closes that object and still reports failure.
        if (g == gatt) {
            gatt = null;
            writeCharacteristic = null;
            resetWrites();
        }
        if (listener != null) {
            listener.onConnectFailed(address);
        }
    }

    private void log(String s) {
        Log.i(TAG, s);
        // Messages go to logcat and, when a listener is set, also to its onLog.
        if (listener != null) {
            listener.onLog(s);
        }
    }
}
