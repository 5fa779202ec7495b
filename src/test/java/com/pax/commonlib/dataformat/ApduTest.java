package com.pax.commonlib.dataformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApduTest {

    @Test
    public void packsHeaderLcDataAndLe() {
        Apdu withData = new Apdu((byte) 0x00, (byte) 0x03, (byte) 0x01, (byte) 0x02,
                new byte[] {0x61, 0x62});
        assertEquals("000301020002" + "6162" + "FFFF", withData.packReqString());
        Apdu noData = new Apdu((byte) 0x00, (byte) 0x01);
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF},
                noData.packReqBytes());
    }

    @Test
    public void splitsTheReplyFromItsStatusWord() {
        Apdu apdu = new Apdu();
        apdu.setRspData(new byte[] {0x41, 0x42, (byte) 0x90, 0x00});
        assertArrayEquals(new byte[] {0x41, 0x42}, apdu.getRspData());
        assertEquals((short) 0x9000, apdu.getStatus());
        apdu.setRspData(new byte[] {0x6A, (byte) 0x82});
        assertNull(apdu.getRspData());
        assertEquals("6A82", apdu.getStatusString());
    }
}
