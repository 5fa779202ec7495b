/*
 * Holds a command and its response. The command fields CLA, INS, P1, P2, Lc, request data and Le
 * are set through the constructors and setters, then packReqBytes lays them out as bytes with
 * two-byte Lc and Le fields. After the exchange, setRspData stores the reply, getRspData returns
 * it without its last two bytes, and getStatus returns those two bytes as a short. equals and
 * hashCode cover every field and compare arrays by content.
 */
package com.pax.commonlib.dataformat;

import com.pax.commonlib.convert.Convert;

import java.util.Arrays;

/**
 * APDU 指令
 */
public class Apdu implements Cloneable {

    private static final String TAG = "Apdu"; //$NON-NLS-1$
    private byte CLA = 0;
    private byte INS = 0;
    private byte P1 = 0;
    private byte P2 = 0;
    /**
     * The number of reqdata bytes that packReqBytes copies, so it must not exceed reqdata.length.
     */
    private short Lc = 0;
    private byte[] reqdata = null;
    /**
     * -1 unless a constructor or setLe supplies a value; written as the last two bytes of every
     * packed request.
     */
    private short Le = -1;
    /**
     * The whole reply, including its trailing two status bytes.
     */
    private byte[] rspData = null;
    private short status = 0;

    public Apdu() {
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the reqdata and rspData arrays
        // with this object.
        return super.clone();
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + CLA;
        result = prime * result + INS;
        result = prime * result + Lc;
        result = prime * result + Le;
        result = prime * result + P1;
        result = prime * result + P2;
        result = prime * result + Arrays.hashCode(reqdata);
        result = prime * result + Arrays.hashCode(rspData);
        result = prime * result + status;
        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Apdu other = (Apdu) obj;
        if (CLA != other.CLA) {
            return false;
        }
        if (INS != other.INS) {
            return false;
        }

        if (Lc != other.Lc) {
            return false;
        }
        if (Le != other.Le) {
            return false;
        }
        if (P1 != other.P1) {
            return false;
        }
        if (P2 != other.P2) {
            return false;
        }
        if (!Arrays.equals(reqdata, other.reqdata)) {
            return false;
        }
        if (!Arrays.equals(rspData, other.rspData)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        return true;
    }

    /**
     * lc is stored as given and is not checked against data.length.
     */
    public Apdu(byte CLA, byte INS, byte p1, byte p2, short lc, byte[] data, short le) {
        this.CLA = CLA;
        this.INS = INS;
        P1 = p1;
        P2 = p2;
        Le = le;
        Lc = lc;
        reqdata = data;
    }

    public Apdu(byte CLA, byte INS, byte p1, byte p2, short lc, byte[] data) {
        this.CLA = CLA;
        this.INS = INS;
        P1 = p1;
        P2 = p2;
        Lc = lc;
        reqdata = data;
        Le = -1;
    }

    public Apdu(byte CLA, byte INS, byte p1, byte p2, byte[] data) {
        this.CLA = CLA;
        this.INS = INS;
        P1 = p1;
        P2 = p2;
        // Lc follows the data length. A null array gives Lc 0 and leaves reqdata null, so the
        // request is packed without data.
        if (data != null) {
            Lc = (short) data.length;
            reqdata = data;
        } else {
            Lc = 0;
        }
        Le = -1;
    }

    public Apdu(byte CLA, byte INS) { // send no data
        this.CLA = CLA;
        this.INS = INS;
        P1 = 0;
        P2 = 0;
        Lc = 0;
        reqdata = null;
        Le = -1;
    }

    /**
     * 设置 P1
     * 
     * @param p1
     */
    public void setP1(byte p1) {
        P1 = p1;
    }

    /**
     * 获取 P1
     * 
     * @return 参数 P1
     */
    public byte getP1() {
        return P1;
    }

    /**
     * 设置 P2
     * 
     * @param p2
     */
    public void setP2(byte p2) {
        P2 = p2;
    }

    /**
     * 获取 P2
     * 
     * @return 参数 P2
     */
    public byte getP2() {
        return P2;
    }

    /**
     * 设置 Lc
     * 
     * @param lc
     */
    public void setLc(short lc) {
        Lc = lc;
    }

    /**
     * 设置要发送的数据
     * 
     * @param data
     *            要发送的数据
     */
    public void setReqData(byte[] data) {
        // Keeps Lc equal to the data length; a later setLc can change that.
        if (data != null) {
            reqdata = data;
            Lc = (short) reqdata.length;
        } else {
            reqdata = null;
            Lc = 0;
        }
    }

    /**
     * 设置 Le
     * 
     * @param le
     */
    public void setLe(short le) {
        Le = le;
    }
    
    /**
     * 获取 CLA
     * 
     * @return 参数 CLA
     */
    public byte getCla() {
        return CLA;
    }

    /**
     * 获取 INS
     * 
     * @return 参数 INS
     */
    public byte getIns() {
        return INS;
    }

    /**
     * 将 APDU 格式化为 Byte 格式
     * 
     * @return Byte格式的 APDU指令
     */
    public byte[] packReqBytes() {
        // Data is packed only when Lc is positive and reqdata exists; Lc > 0 with null data falls
        // into the header-only form.
        if (Lc > 0 && reqdata != null) { // send data (make sure Lc = 0 if no
                                         // data)
            byte[] request = new byte[4 + 2 + Lc + 2];
            // Layout: 4 header bytes, 2 Lc bytes, Lc data bytes starting at offset 6, then 2 Le
            // bytes at 6 + Lc. With Lc 3 the request is 11 bytes and Le sits at offsets 9 and 10.
            request[0] = CLA;
            request[1] = INS;
            request[2] = P1;
            request[3] = P2;
            Convert.short2ByteArray(Lc, request, 4);
            System.arraycopy(reqdata, 0, request, 6, Lc);
            Convert.short2ByteArray(Le, request, Lc + 6);
            return request;
        } else { // Le only
            byte[] request = new byte[4 + 2 + 2]; // Le is short type which
                                                  // occupies 2 bytes
            request[0] = CLA;
            request[1] = INS;
            request[2] = P1;
            request[3] = P2;
            // This resets the field itself, so after packing without data Lc is 0 even if it was
            // set before; the packed request is then 8 bytes.
            Lc = 0;
            Convert.short2ByteArray(Lc, request, 4);
            Convert.short2ByteArray(Le, request, 6);
            return request;
        }
    }

    /**
     * 将 APDU 格式化为 String 格式
     * 
     * @return String 格式的 APDU 串
     */
    public String packReqString() {
        return Convert.bcd2Str(packReqBytes());
    }

    /**
     * 设置接收的数据
     * 
     * @param dataAndStatus
     *            二进制格式数据流，最后两字节为状态字
     */
    public void setRspData(byte[] dataAndStatus) {
        this.rspData = null;

        // A reply shorter than the two status bytes clears rspData and leaves status as it was.
        if (dataAndStatus == null || dataAndStatus.length < 2) {
            return;
        }

        // The reply is copied, so later changes to the caller's array do not alter the stored
        // reply.
        this.rspData = new byte[dataAndStatus.length];
        System.arraycopy(dataAndStatus, 0, rspData, 0, dataAndStatus.length);
        // The status is read from the last two bytes; for a 5-byte reply those are offsets 3 and
        // 4.
        this.status = Convert.byteArray2Short(dataAndStatus, dataAndStatus.length - 2);
    }

    /**
     * 获取二进制格式返回数据
     * 
     * @return 返回数据
     */
    public byte[] getRspData() {
        if (this.rspData == null || this.rspData.length < 2) {
            return null;
        }

        byte[] val = null;
        // A reply of exactly 2 bytes has no data, so null is returned, the same as for no reply; a
        // 5-byte reply gives a new 3-byte array.
        if (this.rspData.length > 2) {
            val = new byte[this.rspData.length - 2];
            System.arraycopy(this.rspData, 0, val, 0, this.rspData.length - 2);
        }
        return val;
    }

    /**
     * 获取APDU状态字
     * 
     * @return SW1SW2
     */
    public short getStatus() {
        return status;
    }

    /**
     * 获取APDU状态字
     * 
     * @return (String) SW1SW2
     */
    public String getStatusString() {
        byte[] statusCode = new byte[2];
        // Writes the status into two bytes the same way packReqBytes writes Lc and Le, then
        // formats them with Convert.bcd2Str.
        Convert.short2ByteArray(status, statusCode, 0);
        return Convert.bcd2Str(statusCode);
    }
}
