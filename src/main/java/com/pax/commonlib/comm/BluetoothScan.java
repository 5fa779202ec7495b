/*
 * Discovers nearby Bluetooth devices for a bounded time and reports each one once through a
 * listener. start() registers a broadcast receiver and launches a thread that runs doDiscovery(),
 * which polls until the time runs out, stop() is called or the adapter is turned off. The receiver
 * collects devices, drops repeated addresses and restarts discovery whenever the system ends it
 * early. Results and the final onFinished call are posted through a Handler. The running thread,
 * the device list and the end time are shared between that thread, the receiver and callers of
 * stop().
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;

import java.util.ArrayList;

public class BluetoothScan {
	private static final String TAG = "BluetoothScan";
	/**
	 * Handler() binds to the Looper of the thread that constructs it, so the first getInstance
	 * call must come from a thread with a Looper, and every listener callback runs on that thread.
	 */
	private Handler handler = new Handler();
	private BluetoothAdapter mBtAdapter;
	private Context context;
	private BtScanListener listener;
	/**
	 * Scan length in seconds; doDiscovery multiplies it by 1000.
	 */
	private long timeout;
	/**
	 * Recreated on each start() and searched by address in the receiver, so a device is reported
	 * at most once per scan.
	 */
	private ArrayList<BtDevice> btDevicesArrayList;
	private static BluetoothScan instance;

	public static interface BtScanListener {
		public void onDiscovered(BtDevice device);

		public void onFinished();
	}

	private BluetoothScan(Context context, BtScanListener listener, long timeout) {
		this.context = context;
		this.listener = listener;
		this.timeout = timeout;
	}

	/**
	 * Only the first call creates the instance; the context, listener and timeout passed to later
	 * calls are ignored.
	 */
	public static synchronized BluetoothScan getInstance(Context context,
			BtScanListener listener, int timeout) {
		if (instance == null) {
			instance = new BluetoothScan(context, listener, timeout);
		}
		return instance;
	}

	public synchronized void start() {

		// scanningThread stays non-null from here until doDiscovery finishes, so a second start()
		// during a scan only logs a warning.
		if (scanningThread != null) {
			AppDebug.w(TAG,
					"Scanning is already in progress, ignore current operation!");
			return;
		}

		AppDebug.d(TAG, "start scanning...");
		btDevicesArrayList = new ArrayList<BtDevice>();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or a disabled one, onFinished is still posted so the listener always
		// hears an end, and scanningThread stays null so a later start() can try again.
		if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			AppDebug.e(TAG, "please enable bt firstly!");
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFinished();
				}
			});
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both registrations use the same receiver, so the single unregisterReceiver in
		// doDiscovery removes it for both actions.
		context.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);

		scanningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doDiscovery();
			}
		});
		scanningThread.start();
	}

	public synchronized void stop() {
		if (btDevicesArrayList != null) {
			btDevicesArrayList.clear();
		}

		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		if (scanningThread != null) {
			// Setting the volatile flag ends the polling loop in doDiscovery within about 10 ms;
			// the thread then does the unregister and onFinished work itself.
			scanFinished = true; // wake it up
		}
	}

	public static class BtDevice {
		private String name;
		private String address;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;

		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	private volatile boolean scanFinished;
	private long timeEnd;
	private Thread scanningThread;

	/**
	 * Runs on the scanning thread and blocks it until the scan ends, then unregisters, stops,
	 * reports and clears scanningThread so start() works again.
	 */
	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
		scanFinished = false;
		// With timeout 12, timeEnd is now + 12000 ms; the receiver also reads timeEnd to decide on
		// restarts.
		timeEnd = System.currentTimeMillis() + timeout * 1000L;
		while ((!scanFinished) && (System.currentTimeMillis() < timeEnd)) {
			SystemClock.sleep(10);
			if (!mBtAdapter.isEnabled()) {
				AppDebug.w(TAG, "bt adapter disabled, quit scanning!");
				break;
			}
		}
		AppDebug.d(TAG, "unregisterReceiver...");
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// ignore exception when mReceiver not register
			e.printStackTrace();
		}
		// Cancels discovery and clears the device list even when the loop ended by timeout or a
		// disabled adapter.
		stop(); // stop it if scanning thread is still active
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished();
			}
		});
		// Cleared last, after onFinished is posted, so start() keeps refusing until this point.
		scanningThread = null;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Linear search by address; a repeat broadcast for a known device returns without
				// notifying.
				for (BtDevice dev : btDevicesArrayList) {
					if (dev.getAddress().equals(device.getAddress())) {
						AppDebug.w(TAG, device.getName() + "  "
								+ device.getAddress()
								+ " already scanned! ignore it");
						return;
					}
				}

				final BtDevice btDevice = new BtDevice();
				btDevice.setAddress(device.getAddress());
				btDevice.setName(device.getName());
				btDevicesArrayList.add(btDevice);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDiscovered(btDevice);
					}
				});
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				long timeLeft = timeEnd - System.currentTimeMillis();
				AppDebug.d(TAG, "ACTION_DISCOVERY_FINISHED, time left "
						+ timeLeft);
				// The system may end discovery before our deadline; with 5000 ms left it is
				// restarted, with 800 ms left or no running thread the scan stops.
				if (timeLeft > 1000 && scanningThread != null) {
					if (mBtAdapter != null) {
						AppDebug.d(TAG, "restart scanning");
						mBtAdapter.cancelDiscovery();
						mBtAdapter.startDiscovery();
					} else {
						AppDebug.e(TAG, "should NOT happen!");
						stop();
					}
				} else {
					AppDebug.d(TAG, "stop scan");
					stop();
				}
			}
		}
	};
}
