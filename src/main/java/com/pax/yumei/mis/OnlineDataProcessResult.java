package com.pax.yumei.mis;

public class OnlineDataProcessResult {

    private byte[] iccData;

    public byte[] getIccData() {
        return iccData;
    }

    public void setIccData(byte[] iccData) {
        this.iccData = iccData;
    }
}
