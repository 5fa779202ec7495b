package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

/**
 * 等待配对结果：广播接收器收到 BONDED 或 NONE 后调用 setResultKnown 唤醒等待者
 */
public class BtBondStateSynchronizer {

    private boolean resultKnown = false;

    public synchronized void setResultUnKnown() {
        resultKnown = false;
    }

    public synchronized void setResultKnown() {
        resultKnown = true;
        notifyAll();
    }

    /**
     * 等到结果已知、设备已配对，或 timeoutMs 毫秒过去
     */
    public synchronized void waitForResult(int timeoutMs, BluetoothDevice device)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (!resultKnown && device.getBondState() != BluetoothDevice.BOND_BONDED && left > 0) {
            wait(Math.min(left, 500));
            left = end - System.currentTimeMillis();
        }
    }
}
