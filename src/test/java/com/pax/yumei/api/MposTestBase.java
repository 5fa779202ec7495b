/*
 * Callbacks arrive on the main looper, so each test makes a call with a Recorder and then awaits
 * it, and await pumps that looper until a callback ends the wait. The shadow BluetoothDevice from
 * the config routes pairing and RFCOMM sockets to the StandInTerminal registered under ADDRESS.
 * connect and loadKeys build on await to set up the usual preconditions, and they fail the test at
 * once if the link does not come up. After each test an open link is closed through the public
 * API.
 */
package com.pax.yumei.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pax.commonlib.comm.BluetoothScan;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.yumei.listener.CheckCardListener;
import com.pax.yumei.listener.ConnectListener;
import com.pax.yumei.listener.DeviceSearchListener;
import com.pax.yumei.listener.GetDeviceInfoListener;
import com.pax.yumei.listener.LoadMasterKeyListener;
import com.pax.yumei.listener.LoadWorkKeyListener;
import com.pax.yumei.listener.MagProcessListener;
import com.pax.yumei.listener.PBOCOnlineDataProcessListener;
import com.pax.yumei.listener.StartPBOCListener;
import com.pax.yumei.mis.Enum.CardType;
import com.pax.yumei.mis.Enum.KeyType;
import com.pax.yumei.mis.MagProcessResult;
import com.pax.yumei.mis.MposDeviceInfo;
import com.pax.yumei.mis.OnlineDataProcessResult;
import com.pax.yumei.mis.StartPBOCResult;
import com.pax.yumei.standin.ShadowStandInDevice;
import com.pax.yumei.standin.StandInTerminal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts each test with a fresh YuMeiPaxMpos (its singletons cleared, as in a new app process),
 * Bluetooth on, and the stand-in terminal in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInDevice.class)
public abstract class MposTestBase {

    /**
     * StandInTerminal registers under this address, and ShadowStandInDevice looks the terminal up
     * by it when a socket is made.
     */
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String PRODUCT_SN = "12345678";

    protected Application app;
    protected StandInTerminal terminal;
    protected YuMeiPaxMpos mpos;

    @Before
    public void setUpMpos() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These resets depend on the exact field names. A rename in YuMeiPaxMpos, BaiFuTong or
        // BluetoothScan makes getDeclaredField throw NoSuchFieldException in every test.
        setStatic(YuMeiPaxMpos.class, "instance", null);
        setStatic(YuMeiPaxMpos.class, "currentBluetoothId", "");
        setStatic(BaiFuTong.class, "instance", null);
        setStatic(BluetoothScan.class, "instance", null);
        // Bluetooth starts on; a test may turn it off afterwards, as BaiFuTongLinkTest does.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The constructor registers the terminal by address and names the shadow device. It must
        // therefore run before anything scans or connects.
        terminal = new StandInTerminal(ADDRESS, "MPOS-STANDIN", "D180", "PAX", PRODUCT_SN,
                "C0001", "1.0.3");
        mpos = YuMeiPaxMpos.getInstance(app);
    }

    @After
    public void closeMpos() {
        // closeDevice runs only when the link is up, so tests that never connected or already
        // closed skip it.
        if (BaiFuTong.getInstance(app).isConnected()) {
            mpos.closeDevice();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // setAccessible lets the write ignore the field's access modifier. Passing null as the
        // target to set works only because these fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, where the callbacks come, until the recorder has its answer. */
    protected Recorder await(Recorder recorder) throws InterruptedException {
        // The 30-second ceiling keeps a lost callback from hanging the suite; on timeout the
        // assertTrue below fails with a message.
        long end = System.currentTimeMillis() + 30000;
        while (!recorder.done && System.currentTimeMillis() < end) {
            // idle runs every task already queued on the main looper, including listener callbacks
            // and the bond broadcast the shadow posts. The short sleep gives the terminal's thread
            // time to queue the next one.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("no callback in time", recorder.done);
        return recorder;
    }

    protected void connect() throws InterruptedException {
        Recorder connected = new Recorder();
        mpos.connect(ADDRESS, connected);
        await(connected);
        // succeeded is set only by a success callback. If onError ran instead, its description
        // ends up in the message.
        assertTrue("connect failed: " + connected.errDesc, connected.succeeded);
    }

    /**
     * Loads TPK then TDK, the two keys the terminal checks before a magnetic or PBOC sale. The
     * results are awaited but not asserted, so a failed load shows up later as that call's error.
     */
    protected void loadKeys() throws InterruptedException {
        Recorder tpk = new Recorder();
        mpos.loadWorkKey(KeyType.TPK, key(0x11), tpk);
        await(tpk);
        Recorder tdk = new Recorder();
        mpos.loadWorkKey(KeyType.TDK, key(0x22), tdk);
        await(tdk);
    }

    /**
     * Gives 16 bytes seed, seed+7, seed+14 and so on; for example, key(0x11) starts 0x11, 0x18,
     * 0x1F. The byte cast turns values above 0x7F negative while keeping their bits. Calling it
     * again with the same seed gives the expected key for comparison.
     */
    protected static byte[] key(int seed) {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (seed + i * 7);
        }
        return key;
    }

    /** One recorder answers as any listener: the first callback ends the wait. */
    public static class Recorder implements ConnectListener, DeviceSearchListener,
            GetDeviceInfoListener, LoadMasterKeyListener, LoadWorkKeyListener, CheckCardListener,
            MagProcessListener, StartPBOCListener, PBOCOnlineDataProcessListener {
        /**
         * done is the only volatile field and each callback writes it last. Once await reads it as
         * true, the fields written before it are visible as well.
         */
        public volatile boolean done;
        public boolean succeeded;
        public Object value;
        public int errCode;
        public String errDesc;
        /**
         * Holds every discovery, duplicates included. onFinished hands over this same list as
         * value.
         */
        public final List<String> found = new ArrayList<String>();

        /**
         * Every success overload ends here, so the type of value depends on which listener the
         * call used, and the tests cast it to match.
         */
        private void succ(Object v) {
            value = v;
            succeeded = true;
            done = true;
        }

        /**
         * One onError serves every listener that declares it. It leaves succeeded false and value
         * null.
         */
        @Override
        public void onError(int errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
            done = true;
        }

        @Override
        public void onSucc() {
            succ(null);
        }

        @Override
        public void onDiscoveredOneDevice(String name, String address) {
            found.add(name + "/" + address);
        }

        @Override
        public void onFinished() {
            succ(found);
        }

        @Override
        public void onSucc(MposDeviceInfo deviceInfo) {
            succ(deviceInfo);
        }

        @Override
        public void onSucc(KeyType keyType) {
            succ(keyType);
        }

        @Override
        public void onSucc(CardType cardType) {
            succ(cardType);
        }

        @Override
        public void onSucc(MagProcessResult result) {
            succ(result);
        }

        @Override
        public void onSucc(StartPBOCResult result) {
            succ(result);
        }

        @Override
        public void onSucc(OnlineDataProcessResult result) {
            succ(result);
        }
    }
}
