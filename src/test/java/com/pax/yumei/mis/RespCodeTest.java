/*
 * Checks that a negative short status resolves under its unsigned value (0xD002 as 53250), and
 * that 0x9001's message contains 9001.
 */
package com.pax.yumei.mis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RespCodeTest {

    @Test
    public void aNegativeStatusFindsItsSixteenBitEntry() {
        RespCode.initRespCodeTable();
        assertEquals(RespCode.getRespCodeMsg(53250), RespCode.getRespCodeMsg((short) 0xD002));
        assertTrue(RespCode.getRespCodeMsg((short) 0x9001).contains("9001"));
    }
}
