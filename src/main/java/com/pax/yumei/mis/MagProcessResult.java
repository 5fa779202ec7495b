package com.pax.yumei.mis;

public class MagProcessResult {

    private byte[] cipherTrack2;
    private byte[] cipherTrack3;
    private String pan;
    private byte[] pinblock;

    public byte[] getCipherTrack2() {
        return cipherTrack2;
    }

    public void setCipherTrack2(byte[] cipherTrack2) {
        this.cipherTrack2 = cipherTrack2;
    }

    public byte[] getCipherTrack3() {
        return cipherTrack3;
    }

    public void setCipherTrack3(byte[] cipherTrack3) {
        this.cipherTrack3 = cipherTrack3;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public byte[] getPinblock() {
        return pinblock;
    }

    public void setPinblock(byte[] pinblock) {
        this.pinblock = pinblock;
    }
}
