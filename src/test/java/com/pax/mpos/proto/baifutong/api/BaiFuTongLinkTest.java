/*
 * Tests the frame link under YuMeiPaxMpos through its public calls. Each test connects, or on
 * purpose does not, and arms one fault on StandInTerminal: a NAK, a damaged frame, a repeated
 * frame, no card, or Bluetooth off. It then makes one call with a Recorder and awaits the
 * callback. The assertions check the listener's result and also the terminal's counters, which
 * shows the retry path actually ran.
 */
package com.pax.mpos.proto.baifutong.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.pax.yumei.api.MposTestBase;
import com.pax.yumei.mis.Enum.CardType;
import com.pax.yumei.mis.MposDeviceInfo;
import com.pax.yumei.mis.RespCode;
import com.pax.yumei.standin.StandInTerminal;

import java.util.Collections;

import org.junit.Test;

/** The link's rules and error paths, as the calls of YuMeiPaxMpos meet them. */
public class BaiFuTongLinkTest extends MposTestBase {

    @Test
    public void aNakedFrameIsSentAgain() throws Exception {
        connect();
        terminal.nakNextFrame();
        Recorder info = new Recorder();
        mpos.getDeviceInfo(info);
        assertEquals("D180", ((MposDeviceInfo) await(info).value).getModel());
        // framesIn counts repeats too, so 2 is the request plus its single resend after the NAK.
        assertEquals(2, terminal.framesIn);
    }

    @Test
    public void aDamagedFrameIsNakedAndReadAgain() throws Exception {
        connect();
        terminal.damageNextFrame();
        Recorder info = new Recorder();
        mpos.getDeviceInfo(info);
        assertEquals(PRODUCT_SN, ((MposDeviceInfo) await(info).value).getProductSN());
        // Exactly one NAK from the phone shows the damaged frame was refused once and the clean
        // copy was accepted.
        assertEquals(1, terminal.naksIn);
    }

    @Test
    public void aFrameSentAgainIsAckedUnderItsOwnNumber() throws Exception {
        connect();
        terminal.repeatNextFrame();
        Recorder info = new Recorder();
        mpos.getDeviceInfo(info);
        assertEquals("D180", ((MposDeviceInfo) await(info).value).getModel());
        // The frame repeated is frame 1, the first one with another after it. The phone must
        // confirm the duplicate under that same number.
        assertEquals(1, terminal.repeatConfirmedAs);
    }

    @Test
    public void aCallBeforeConnectingGives53250() throws Exception {
        Recorder check = new Recorder();
        mpos.checkCard(CardType.MAGNETIC_CARD, 30, check);
        // 53250 is 0xD002 read as unsigned, the code RespCodeTest ties to the short 0xD002.
        assertEquals(53250, await(check).errCode);
    }

    @Test
    public void aStatusWordOtherThan9000ReachesOnError() throws Exception {
        connect();
        terminal.removeCard();
        Recorder check = new Recorder();
        mpos.checkCard(CardType.MAGNETIC_CARD, 30, check);
        assertEquals(StandInTerminal.SW_NO_CARD, await(check).errCode);
        // The terminal's status word reaches onError unchanged, with the description RespCode
        // gives for it.
        assertEquals(RespCode.getRespCodeMsg(StandInTerminal.SW_NO_CARD), check.errDesc);
    }

    @Test
    public void withBluetoothOffConnectFailsAndSearchFindsNothing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Recorder connect = new Recorder();
        mpos.connect(ADDRESS, connect);
        // With the adapter off, connect reports 53249.
        assertEquals(53249, await(connect).errCode);
        Recorder search = new Recorder();
        mpos.startSearchDev(1, search);
        terminal.announce(app);
        // The search still ends through onFinished, since only that callback sets value to the
        // list, but no device from the broadcasts is recorded.
        assertEquals(Collections.emptyList(), await(search).value);
    }
}
