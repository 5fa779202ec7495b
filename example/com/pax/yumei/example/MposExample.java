package com.pax.yumei.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.pax.commonlib.convert.Convert;
import com.pax.yumei.api.YuMeiPaxMpos;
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
import com.pax.yumei.mis.PBOCOnlineData;
import com.pax.yumei.mis.StartPBOCParam;
import com.pax.yumei.mis.StartPBOCResult;
import com.pax.yumei.standin.ShadowStandInDevice;
import com.pax.yumei.standin.StandInTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host app's part, run under Robolectric with the stand-in terminal in range:
 * mvn -q test -Dtest=MposExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInDevice.class)
public class MposExample {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInTerminal terminal = new StandInTerminal(ADDRESS, "MPOS-STANDIN", "D180", "PAX",
                "12345678", "C0001", "1.0.3");
        YuMeiPaxMpos mpos = YuMeiPaxMpos.getInstance(context);

        mpos.getDeviceInfo(step("getDeviceInfo before connect"));
        done();
        mpos.startSearchDev(1, step("startSearchDev"));
        terminal.announce(context);
        done();
        mpos.connect(ADDRESS, step("connect"));
        done();
        mpos.getDeviceInfo(step("getDeviceInfo"));
        done();
        mpos.loadMasterKey(Convert.str2Bcd("0123456789ABCDEFFEDCBA9876543210"),
                step("loadMasterKey"));
        done();
        mpos.loadWorkKey(KeyType.TPK, Convert.str2Bcd("11111111111111112222222222222222"),
                step("loadWorkKey"));
        done();
        mpos.loadWorkKey(KeyType.TDK, Convert.str2Bcd("33333333333333334444444444444444"),
                step("loadWorkKey"));
        done();
        mpos.loadWorkKey(KeyType.TAK, Convert.str2Bcd("55555555555555556666666666666666"),
                step("loadWorkKey"));
        done();

        terminal.insertMagCard("6222020200112233445", "6222020200112233445=25121010000012345678",
                "996222020200112233445", "1234");
        mpos.checkCard(CardType.MAGNETIC_IC_CARD, 30, step("checkCard"));
        done();
        mpos.magProcess("100", 30, step("magProcess"));
        done();

        terminal.insertChipCard("6222020200112233445", "6222020200112233445=25122010000012345678",
                "01", "2512", "1234");
        StartPBOCParam param = new StartPBOCParam();
        param.setTransType((byte) 0x00);
        param.setAuthAmount("100");
        param.setOtherAmount("0");
        param.setDateTime("20261216120000");
        mpos.startPBOC(param, step("startPBOC"));
        done();
        PBOCOnlineData online = new PBOCOnlineData();
        online.setAuthRespCode("00");
        online.setOnlineData(Convert.str2Bcd("910A0102030405060708090A"));
        mpos.onlineDataProcess(online, step("onlineDataProcess"));
        done();

        mpos.closeDevice();
        System.out.println("closeDevice");
    }

    private Step current;

    private Step step(String name) {
        current = new Step(name);
        return current;
    }

    /** Callbacks come on the main thread: it runs until the step has its answer. */
    private void done() throws InterruptedException {
        while (!current.done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static class Step implements ConnectListener, DeviceSearchListener,
            GetDeviceInfoListener, LoadMasterKeyListener, LoadWorkKeyListener, CheckCardListener,
            MagProcessListener, StartPBOCListener, PBOCOnlineDataProcessListener {
        private final String name;
        volatile boolean done;

        Step(String name) {
            this.name = name;
        }

        private void print(String what) {
            System.out.println(name + ": " + what);
            done = true;
        }

        @Override
        public void onError(int errCode, String errDesc) {
            print("onError " + errCode + " " + errDesc);
        }

        @Override
        public void onSucc() {
            print("onSucc");
        }

        @Override
        public void onDiscoveredOneDevice(String name, String address) {
            System.out.println(this.name + ": found " + name + " " + address);
        }

        @Override
        public void onFinished() {
            print("onFinished");
        }

        @Override
        public void onSucc(MposDeviceInfo info) {
            print("model=" + info.getModel() + " vendor=" + info.getVendor() + " productSN="
                    + info.getProductSN() + " customerSN=" + info.getCustomerSN()
                    + " appVersion=" + info.getAppVersion());
        }

        @Override
        public void onSucc(KeyType keyType) {
            print("onSucc " + keyType);
        }

        @Override
        public void onSucc(CardType cardType) {
            print("onSucc " + cardType);
        }

        @Override
        public void onSucc(MagProcessResult r) {
            print("pan=" + r.getPan() + " cipherTrack2=" + new String(r.getCipherTrack2())
                    + " cipherTrack3=" + new String(r.getCipherTrack3()) + " pinblock="
                    + Convert.bcd2Str(r.getPinblock()));
        }

        @Override
        public void onSucc(StartPBOCResult r) {
            print("result=" + r.getOptionl() + " pan=" + r.getPan() + " cardSeq=" + r.getCardSeq()
                    + " expiry=" + r.getExpiry() + " track2Cipher="
                    + new String(r.getTrack2Cipher()) + " pinBlock="
                    + Convert.bcd2Str(r.getPinBlock()) + " iccData="
                    + Convert.bcd2Str(r.getIccData()));
        }

        @Override
        public void onSucc(OnlineDataProcessResult r) {
            print("iccData=" + Convert.bcd2Str(r.getIccData()));
        }
    }
}
