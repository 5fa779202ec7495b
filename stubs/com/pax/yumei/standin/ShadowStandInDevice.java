/*
 * STAND-IN, test code only: the Robolectric shadow of BluetoothDevice that stands for the radio
 * side of pairing and of the RFCOMM link to StandInTerminal. No card terminal can be had here.
 */
package com.pax.yumei.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    /**
     * Pairing always succeeds, as a radio's does: bonding starts now, and the bond and its
     * broadcast come later, on the main thread.
     */
    @Implementation
    @Override
    protected boolean createBond() {
        setBondState(BluetoothDevice.BOND_BONDING);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBondState(BluetoothDevice.BOND_BONDED);
                Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
        });
        return true;
    }

    /** A new socket each time, handed to the stand-in terminal of this address, if any. */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInTerminal terminal = StandInTerminal.at(device.getAddress());
        if (terminal != null) {
            terminal.attach(socket);
        }
        return socket;
    }
}
