/*
 * Nests four enums of constants for key kinds, card kinds, PBOC start results and command types;
 * the outer class has no members of its own.
 */
package com.pax.yumei.mis;

public class Enum {

    public enum KeyType{
        TDK,
        TPK,
        TAK
    }

    public enum CardType{
        MAGNETIC_CARD,
        IC_CARD,
        MAGNETIC_IC_CARD
    }
    public enum StartPBOCResultOption{
        APPROVED,
        DENIAL,
        FALLBACK,
        ONLINE
    }

    /**
     * Blank lines split these constants into device info, key loading and card handling commands.
     */
    public enum CmdType{
        GET_DEVICE_INFO,

        LOAD_MASTER_KEY,
        LOAD_WORKING_KEY,

        WAITING_CARD,
        MAG_CARD_PROCESS,
        START_PBOC,
        PBOC_ONLINE_PROCESS

    }



}
