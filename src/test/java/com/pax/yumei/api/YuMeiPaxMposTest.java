/*
 * Tests the normal paths of YuMeiPaxMpos's public calls against StandInTerminal: search, pairing
 * and connect, close, device info, key loads, card detection, a magnetic sale, a PBOC start and
 * the online-response step. Each test connects where the call needs a link, gives the terminal a
 * card or keys, makes one call with a Recorder, and checks both the decoded result and what the
 * terminal received or sent. The terminal's frames carry at most 32 bytes of body each, so the
 * frame-count assertions show that packages are split and joined in both directions.
 */
package com.pax.yumei.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.convert.Convert;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.yumei.mis.Enum.CardType;
import com.pax.yumei.mis.Enum.KeyType;
import com.pax.yumei.mis.Enum.StartPBOCResultOption;
import com.pax.yumei.mis.MagProcessResult;
import com.pax.yumei.mis.MposDeviceInfo;
import com.pax.yumei.mis.OnlineDataProcessResult;
import com.pax.yumei.mis.PBOCOnlineData;
import com.pax.yumei.mis.StartPBOCParam;
import com.pax.yumei.mis.StartPBOCResult;

import java.util.Collections;

import org.junit.Test;

public class YuMeiPaxMposTest extends MposTestBase {

    /**
     * TRACK2 begins with PAN and then '='. The magnetic test compares the decrypted track with
     * this whole string.
     */
    private static final String PAN = "6222020200112233445";
    private static final String TRACK2 = "6222020200112233445=25121010000012345678";

    @Test
    public void searchReportsTheTerminalOnce() throws Exception {
        Recorder search = new Recorder();
        mpos.startSearchDev(1, search);
        terminal.announce(app);
        await(search);
        // The terminal broadcasts ACTION_FOUND twice, so a single entry shows the search drops the
        // repeat.
        assertEquals(Collections.singletonList("MPOS-STANDIN/" + ADDRESS), search.value);
    }

    @Test
    public void connectPairsFirst() throws Exception {
        // Under the shadow, only createBond moves the device to BOND_BONDED, so this state after
        // connect shows that connect paired first.
        assertEquals(BluetoothDevice.BOND_NONE, terminal.device().getBondState());
        connect();
        assertEquals(BluetoothDevice.BOND_BONDED, terminal.device().getBondState());
        assertTrue(BaiFuTong.getInstance(app).isConnected());
    }

    @Test
    public void closeEndsTheLink() throws Exception {
        connect();
        mpos.closeDevice();
        // The test allows closeDevice to finish in the background. It polls isConnected for up to
        // 10 seconds before expecting a later call to be refused with 53250.
        long end = System.currentTimeMillis() + 10000;
        while (BaiFuTong.getInstance(app).isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Recorder info = new Recorder();
        mpos.getDeviceInfo(info);
        assertEquals(53250, await(info).errCode);
    }

    @Test
    public void deviceInfoComesInSeveralFrames() throws Exception {
        connect();
        Recorder info = new Recorder();
        mpos.getDeviceInfo(info);
        MposDeviceInfo dev = (MposDeviceInfo) await(info).value;
        assertEquals("D180", dev.getModel());
        assertEquals("PAX", dev.getVendor());
        assertEquals(PRODUCT_SN, dev.getProductSN());
        assertEquals("C0001", dev.getCustomerSN());
        assertEquals("1.0.3", dev.getAppVersion());
        // The reply text, model=D180|vendor=PAX|... with five fields, is far longer than 32 bytes,
        // so it came back in several frames and was reassembled.
        assertTrue(terminal.lastFramesOut > 1);
    }

    @Test
    public void masterKeyReachesTheTerminal() throws Exception {
        connect();
        Recorder load = new Recorder();
        // The terminal decrypts with a 16-byte key made from the upper-case hex text of
        // PRODUCT_SN's UTF-8 bytes. Getting key(0x40) back therefore shows the library encrypted
        // it the same way.
        mpos.loadMasterKey(key(0x40), load);
        assertTrue(await(load).succeeded);
        assertArrayEquals(key(0x40), terminal.masterKey);
    }

    @Test
    public void workKeyIsSentInSeveralFrames() throws Exception {
        connect();
        Recorder load = new Recorder();
        mpos.loadWorkKey(KeyType.TAK, key(0x33), load);
        assertEquals(KeyType.TAK, await(load).value);
        // workKeys is keyed by the keyType text the library sends, here TAK.
        assertArrayEquals(key(0x33), terminal.workKeys.get("TAK"));
        // keyType=TAK|keyData= plus 32 hex digits exceeds 32 bytes, so the command needed more
        // than one frame.
        assertTrue(terminal.lastFramesIn > 1);
    }

    @Test
    public void checkCardTellsTheCardIn() throws Exception {
        connect();
        terminal.insertChipCard(PAN, TRACK2, "01", "2512", "1234");
        Recorder check = new Recorder();
        mpos.checkCard(CardType.MAGNETIC_IC_CARD, 30, check);
        assertEquals(CardType.IC_CARD, await(check).value);
    }

    @Test
    public void magProcessGivesTheTracksUnderTheTdk() throws Exception {
        connect();
        loadKeys();
        terminal.insertMagCard(PAN, TRACK2, "996222020200112233445", "1234");
        Recorder sale = new Recorder();
        mpos.magProcess("100", 30, sale);
        MagProcessResult result = (MagProcessResult) await(sale).value;
        assertEquals(PAN, result.getPan());
        // getCipherTrack2 holds hex text, and str2Bcd turns it back into bytes before decrypting
        // under key(0x22). The terminal pads the track with zero bytes to a multiple of 8; TRACK2
        // has 40 characters, so none are added. trim would strip any padding, since zero bytes are
        // below space.
        byte[] track2 = Algo.tdes(key(0x22), Convert.str2Bcd(new String(result.getCipherTrack2())), 0);
        assertEquals(TRACK2, new String(track2).trim());
        // The terminal sends an ISO 9564 format 0 block under the TPK, a single 8-byte DES block.
        assertEquals(8, result.getPinblock().length);
    }

    @Test
    public void startPbocGivesChipDataWithTheAmount() throws Exception {
        connect();
        loadKeys();
        terminal.insertChipCard(PAN, TRACK2, "01", "2512", "1234");
        StartPBOCParam param = new StartPBOCParam();
        param.setTransType((byte) 0x00);
        param.setAuthAmount("100");
        param.setOtherAmount("0");
        param.setDateTime("20261216120000");
        Recorder sale = new Recorder();
        mpos.startPBOC(param, sale);
        StartPBOCResult result = (StartPBOCResult) await(sale).value;
        assertEquals(StartPBOCResultOption.ONLINE, result.getOptionl());
        assertEquals(PAN, result.getPan());
        assertEquals("01", result.getCardSeq());
        assertEquals("2512", result.getExpiry());
        // The ICC data must start with tag 9F02 and length 06, then the amount as 12 digits. For
        // example, "100" is padded to 000000000100, which is 6 bytes.
        assertTrue(Convert.bcd2Str(result.getIccData()).startsWith("9F0206000000000100"));
    }

    @Test
    public void onlineDataProcessFollowsTheAuthResponse() throws Exception {
        connect();
        PBOCOnlineData data = new PBOCOnlineData();
        data.setAuthRespCode("00");
        data.setOnlineData(Convert.str2Bcd("910A0102030405060708090A"));
        Recorder online = new Recorder();
        mpos.onlineDataProcess(data, online);
        OnlineDataProcessResult result = (OnlineDataProcessResult) await(online).value;
        // The terminal echoes "00" as tag 8A with its ASCII bytes 30 30. 9F27 is 40 because the
        // code was 00; any other code gives 00.
        assertEquals("8A0230309F270140", Convert.bcd2Str(result.getIccData()));
    }
}
