package com.pax.commonlib.comm;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用设备类的 createBond 发起配对
 */
public class BtAutoBond {

    /**
     * @return createBond 的返回值：true 表示配对已发起
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean ret = (Boolean) createBondMethod.invoke(btDevice);
        return ret.booleanValue();
    }
}
