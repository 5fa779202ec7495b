package com.pax.yumei.mis;

import com.pax.yumei.mis.Enum.CmdType;

import java.util.Hashtable;

/**
 * 指令的 CLA 和 INS
 */
public class Cmd {

    public byte CLA;
    public byte INS;

    public static Hashtable<CmdType, Cmd> cmdTable = new Hashtable<CmdType, Cmd>();

    public Cmd(byte CLA, byte INS) {
        this.CLA = CLA;
        this.INS = INS;
    }

    public static void initCmdTable() {
        cmdTable.put(CmdType.GET_DEVICE_INFO, new Cmd((byte) 0x00, (byte) 0x01));
        cmdTable.put(CmdType.LOAD_MASTER_KEY, new Cmd((byte) 0x00, (byte) 0x02));
        cmdTable.put(CmdType.LOAD_WORKING_KEY, new Cmd((byte) 0x00, (byte) 0x03));
        cmdTable.put(CmdType.WAITING_CARD, new Cmd((byte) 0x00, (byte) 0x04));
        cmdTable.put(CmdType.MAG_CARD_PROCESS, new Cmd((byte) 0x00, (byte) 0x05));
        cmdTable.put(CmdType.START_PBOC, new Cmd((byte) 0x00, (byte) 0x06));
        cmdTable.put(CmdType.PBOC_ONLINE_PROCESS, new Cmd((byte) 0x00, (byte) 0x07));
    }
}
