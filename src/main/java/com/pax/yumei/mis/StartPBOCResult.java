package com.pax.yumei.mis;

import com.pax.yumei.mis.Enum.StartPBOCResultOption;

public class StartPBOCResult {

    private StartPBOCResultOption optionl;
    private byte[] track2Cipher;
    private String pan;
    private String cardSeq;
    private String expiry;
    private byte[] pinBlock;
    private byte[] iccData;

    public StartPBOCResultOption getOptionl() {
        return optionl;
    }

    public void setOptionl(StartPBOCResultOption optionl) {
        this.optionl = optionl;
    }

    public byte[] getTrack2Cipher() {
        return track2Cipher;
    }

    public void setTrack2Cipher(byte[] track2Cipher) {
        this.track2Cipher = track2Cipher;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCardSeq() {
        return cardSeq;
    }

    public void setCardSeq(String cardSeq) {
        this.cardSeq = cardSeq;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public byte[] getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(byte[] pinBlock) {
        this.pinBlock = pinBlock;
    }

    public byte[] getIccData() {
        return iccData;
    }

    public void setIccData(byte[] iccData) {
        this.iccData = iccData;
    }
}
