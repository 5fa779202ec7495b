/*
 * Provides an IComm link over a Bluetooth RFCOMM socket to the device named by
 * bluetoothIdentifier. connect() bonds first when the device is unbonded, waiting on a
 * synchronizer that the broadcast receiver releases, then opens the socket and keeps its streams.
 * After connecting, the same receiver watches for link loss and calls disconnect() for the current
 * device. recv() lazily starts a reader thread that moves socket bytes into a ring buffer, and
 * polls that buffer until enough bytes arrive, the time runs out, the call is cancelled or the
 * reader fails. isConnected, the streams and btLastConnectedAddr are set together by connect() and
 * cleared together by disconnect().
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CommBluetooth implements IComm {
	private Context context;
	/**
	 * Address of the current link; non-null only while connected, and compared against both new
	 * identifiers and disconnect broadcasts.
	 */
	private String btLastConnectedAddr = null;
	/**
	 * Milliseconds; the bond wait in connect() uses this value.
	 */
	private static final int BOND_TIMEOUT_DEFAULT = 60 * 1000;
	private static final int CONN_TIMEOUT_DEFAULT = 20 * 1000;
	private static final int TRANS_TIMEOUT_DEFAULT = 20 * 1000;
	private static final String TAG = "CommBluetooth";
	private BluetoothDevice btDev = null;
	/**
	 * Service UUID passed when creating the RFCOMM socket.
	 */
	private UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket btsock = null;
	private BluetoothAdapter btAdapter = null;

	private String BT_PAIR_PIN = "0000";

	/**
	 * Released by the receiver on BOND_BONDED or BOND_NONE; connect() blocks on it while pairing.
	 */
	private BtBondStateSynchronizer btBondStateSynchronizer = new BtBondStateSynchronizer();

	private int connectTimeout;
	private int transTimeout;
	private String bluetoothIdentifier;

	/**
	 * Only logs the address and PIN; the result is whatever BtAutoBond.createBond returns for
	 * btDev.
	 */
	private boolean btPair(String btMac, String pinCode) throws Exception {
		AppDebug.d(TAG, "try to bond to " + btMac + " with pin " + pinCode);
		if (!BtAutoBond.createBond(btDev.getClass(), btDev)) {
			AppDebug.d(TAG, "createBond failed");
			return false;
		} else {
			return true;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// BOND_BONDING is only logged, since pairing is still in progress and the waiter
				// must keep waiting.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					AppDebug.d(TAG, "state bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					AppDebug.d(TAG, "state bonded");
					btBondStateSynchronizer.setResultKnown();
					break;
				case BluetoothDevice.BOND_NONE:
					AppDebug.d(TAG, "state bond_none");
					btBondStateSynchronizer.setResultKnown();
					break;
				}
			} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				AppDebug.i(TAG, "received paring request");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				AppDebug.i(TAG,
						"bluetootch disconnected broadcast received for "
								+ device.getAddress());
				// Only the link recorded by connect() is torn down; disconnect broadcasts for
				// other devices are logged and ignored.
				if (device
						.getAddress()
						.equals(btLastConnectedAddr)) {
					try {
						disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					AppDebug.i(TAG, "ignored, i'm " + btLastConnectedAddr);
				}

			}
		}
	};

	public CommBluetooth(Context context, String bluetoothIdentifier) {
		// The application context outlives any activity, so the receiver stays registered against
		// a stable context.
		this.context = context.getApplicationContext();
		connectTimeout = CONN_TIMEOUT_DEFAULT;
		transTimeout = TRANS_TIMEOUT_DEFAULT;
		this.bluetoothIdentifier = bluetoothIdentifier;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	@Override
	public void setTransTimeout(int transTimeout) {
		this.transTimeout = transTimeout;
	}


	@Override
	public void connect() throws CommException {

		if (isConnected) {
			// Reconnecting to the same address while connected is a no-op; a different address
			// closes the old link first, ignoring failures.
			if (bluetoothIdentifier.equals(btLastConnectedAddr)) {
				return; // already there
			} else {
				AppDebug.i(TAG, btLastConnectedAddr + "-->"
						+ bluetoothIdentifier
						+ ", close previous link with: "
						+ btLastConnectedAddr);
				try {
					disconnect();
				} catch (Exception e) {
					AppDebug.i(TAG, "ignoring disconnect exception!");
				}
			}
		}

		try {
			IntentFilter filter = new IntentFilter();
			AppDebug.i(TAG, "connecting bt mac :" + bluetoothIdentifier);
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				throw new IOException("No bluetooth available!");
			}
			if (!btAdapter.isEnabled()) {
				throw new IOException("bluttooth is not enabled!");
			}
			btDev = btAdapter.getRemoteDevice(bluetoothIdentifier);
			// Discovery is cancelled before bonding or connecting, since an ongoing scan slows
			// both.
			btAdapter.cancelDiscovery();

			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				// Starts as true so that when btPair throws, the catch unregisters and the finally
				// block does not unregister a second time.
				boolean ret = true;
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
				context.registerReceiver(mReceiver, filter);
				try {
					btBondStateSynchronizer.setResultUnKnown();
					ret = btPair(bluetoothIdentifier, BT_PAIR_PIN);
				} catch (Exception e) {
					e.printStackTrace();
					context.unregisterReceiver(mReceiver);
					throw new IOException("bluetooth bond exception");
				} finally {
					if (ret == false) {
						context.unregisterReceiver(mReceiver);
						throw new IOException("bluetooth bond failed");
					}
				}

				try {
					AppDebug.i(TAG, "waiting for bond result....");
					// Returns when the receiver reports a final bond state or after 60000 ms; the
					// bond state is checked again below either way.
					btBondStateSynchronizer.waitForResult(BOND_TIMEOUT_DEFAULT,
							btDev);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppDebug.i(TAG, "waked up...");
				context.unregisterReceiver(mReceiver);
				if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
					AppDebug.w(TAG, "bt not bonded");
					throw new IOException("bluetooth not bonded");
				}
				// Fixed 5000 ms pause after a new bond, before opening the socket.
				SystemClock.sleep(5000);
			}

			AppDebug.i(TAG, "btsock.connect...");

			btsock = btDev.createInsecureRfcommSocketToServiceRecord(BT_UUID);
			try {
				btsock.connect();
			} catch (IOException e) {
				// The failed socket is closed so it is not left open, then the original
				// IOException goes to the outer handler.
				btsock.close();
				throw e;
			}
			inputStream = btsock.getInputStream();
			outputStream = btsock.getOutputStream();
			isConnected = true;
			btLastConnectedAddr = bluetoothIdentifier;
			AppDebug.i(TAG, "BT connected.");
			// register disconnect receiver after connected
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			// The filter still holds the bond actions when pairing happened here, so the receiver
			// then also logs later bond changes.
			context.registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
			// Every connect failure, including the bond and adapter checks above, is reported as
			// COMM_ERR_CONNECT.
			throw new CommException(CommException.COMM_ERR_CONNECT);
		}
	}

	@Override
	public ConnectStatus getConnectStatus() {
		// Based only on the flag set by connect() and cleared by disconnect(); a dropped link
		// shows as disconnected once the disconnect broadcast arrives.
		if (isConnected) {
			return ConnectStatus.CONNECTED;
		} else {
			return ConnectStatus.DISCONNECTED;
		}
	}

	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean isConnected = false;
	@Override
	public void disconnect() throws CommException {
		// Safe to call when not connected: with no socket and isConnected false it only resets the
		// fields.
		try {
			if (btsock != null) { 
				btsock.close();
				btsock = null;
				AppDebug.i(TAG, "bt closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.COMM_ERR_DISCONNECT);
		} finally {
			// If close() throws, the finally block still clears all state before
			// COMM_ERR_DISCONNECT is thrown.
			if (isConnected) {
				// The receiver registered by a successful connect goes with the link.
				context.unregisterReceiver(mReceiver);
			}
			inputStream = null;
			outputStream = null;
			isConnected = false;
			btLastConnectedAddr = null;
			AppDebug.i(TAG,"close finally");
		}
	}

	@Override
	public void send(byte[] sendData) throws CommException {
		try {
			// Before connect() the stream is null, and the resulting exception is reported as
			// COMM_ERR_SEND.
			outputStream.write(sendData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.COMM_ERR_SEND);
		}
	}

	private RingBuffer btRingBuffer;

	class BTReadThread extends Thread {
		/**
		 * Scratch buffer for one socket read; each read copies at most 10240 bytes into the ring
		 * buffer.
		 */
		private byte[] tmpBuffer = new byte[1024 * 10];

		public BTReadThread() {
			// Each new reader thread replaces the ring buffer, so bytes held by the old one are
			// discarded.
			btRingBuffer = new RingBuffer(1024 * 10);
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				while (true) {
					// Blocks until data arrives; a negative length means end of stream and is
					// turned into an IOException.
					int len = inputStream.read(tmpBuffer);
					if (len >= 0) {
						btRingBuffer.write(tmpBuffer, len);
					} else {
						throw new IOException("input stream read error: "
								+ len);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The failure is only recorded; recv() sees it on its next poll and the thread
				// ends.
				btIoException = e;
			}
		}
	}

	private BTReadThread btReadThread = null;
	private IOException btIoException = null;

	@Override
	public byte[] recv(int expectedLen) throws CommException {
		// A zero or negative length returns an empty array without starting the reader thread.
		if (expectedLen <= 0) {
			return new byte[0];
		}
		// A reader that hit an IOException has already ended, so it is dropped here and replaced
		// below.
		if (btIoException != null) {
			btReadThread = null;
			btIoException = null;
		}

		if (btReadThread == null) {
			btReadThread = new BTReadThread();
			btReadThread.start();
		}

		byte[] buf = new byte[expectedLen];
		try {
			int totalLen = 0;
			long countDown = transTimeout;
			// With transTimeout 20000 and expectedLen 10, if only 4 bytes arrive the loop runs for
			// 20 s and returns those 4 bytes.
			long end = System.currentTimeMillis() + countDown;
			// Cleared at the start of each call, so cancelRecv() only affects a recv() already in
			// progress.
			cancelRecvFlag = false;
			while ((totalLen < expectedLen) && (System.currentTimeMillis() < end)) {
				if (cancelRecvFlag) {
					AppDebug.w(TAG, "recv cancelled! currently recved "
							+ totalLen);
					throw new CommException(CommException.COMM_ERR_CANCEL);
				}
				// Reads whatever the ring buffer holds, up to the bytes still missing, into buf at
				// offset totalLen.
				int cLen = btRingBuffer.read(buf, totalLen, expectedLen
						- totalLen);
				totalLen += cLen;
				Thread.yield();
			
				// The reader's IOException is thrown here and reported by the generic catch below
				// as COMM_ERR_RECV.
				if (btIoException != null) {
					throw btIoException;
				}
			}
			if (totalLen == 0) {
				AppDebug.w(TAG, "recv nothing");
			}
			// A timeout is not an error: the caller gets the bytes received so far, possibly none.
			byte[] ret = new byte[totalLen];
			System.arraycopy(buf, 0, ret, 0, totalLen);
			return ret;

		} catch (CommException ce) {
			ce.printStackTrace();

			// Cancellation keeps its own code; every other CommException becomes COMM_ERR_RECV.
			if (ce.getExceptionCode() == CommException.COMM_ERR_CANCEL) {
				throw ce;
			} else {
				throw new CommException(CommException.COMM_ERR_RECV);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.COMM_ERR_RECV);
		}
	}

	@Override
	public void reset() {
		if (btRingBuffer != null) {
			// Does nothing before the first recv(), since the ring buffer is created with the
			// reader thread.
			btRingBuffer.reset();
		}
	}

	private volatile boolean cancelRecvFlag;

	@Override
	public void cancelRecv() {
		cancelRecvFlag = true;
	}

}
