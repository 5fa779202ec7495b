/*
 * STAND-IN, test code only: a card terminal at the far end of Robolectric's Bluetooth, which is
 * the host here; no real terminal can be had. It speaks the terminal's side of BaiFuTong's link
 * (sync, frames, ACK/NAK, LRC) over the pipes of the socket that ShadowStandInDevice hands it,
 * and answers the APDUs of YuMeiPaxMpos from its identity, the card put in, and the keys loaded.
 */
package com.pax.yumei.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.pax.yumei.mis.Cmd;
import com.pax.yumei.mis.Enum.CmdType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInTerminal {

    public static final int PACK_SIZE = 2048;
    /** Small, so that most commands and replies take several frames. */
    public static final int FRAME_SIZE = 32;

    public static final int SW_SUCCESS = 0x9000;
    public static final int SW_NO_CARD = 0x6A82;
    public static final int SW_NO_KEY = 0x6985;
    public static final int SW_UNKNOWN_CMD = 0x6D00;

    private static final byte STX = 0x02;
    private static final byte ETX_END = 0x03;
    private static final byte ETX_CONTINUE = 0x17;
    private static final int PAGE_CONFIRM = 0;
    private static final int PAGE_SYNC = 1;
    private static final int PAGE_BASE = 1000;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final Map<String, StandInTerminal> terminals =
            new ConcurrentHashMap<String, StandInTerminal>();

    public final String address;
    public final String name;
    private final String model;
    private final String vendor;
    private final String productSN;
    private final String customerSN;
    private final String appVersion;

    private volatile Card card;
    /** The master key that LOAD_MASTER_KEY brought, decrypted. */
    public volatile byte[] masterKey;
    /** The work keys by type name (TPK, TDK, TAK). */
    public final Map<String, byte[]> workKeys = new ConcurrentHashMap<String, byte[]>();

    private volatile boolean damageNext;
    private volatile boolean nakNext;
    private volatile boolean repeatNext;
    /** The frame number of the phone's confirm for a frame sent again, or -1. */
    public volatile int repeatConfirmedAs = -1;
    /** Data frames read from the phone, repeats included. */
    public volatile int framesIn;
    /** NAKs that the phone sent for frames of this terminal. */
    public volatile int naksIn;
    /** Frames in the last package read and in the last package sent. */
    public volatile int lastFramesIn;
    public volatile int lastFramesOut;

    private static class Card {
        boolean chip;
        String pan;
        String track2;
        String track3;
        String cardSeq;
        String expiry;
        String pin;
    }

    public StandInTerminal(String address, String name, String model, String vendor,
            String productSN, String customerSN, String appVersion) {
        this.address = address;
        this.name = name;
        this.model = model;
        this.vendor = vendor;
        this.productSN = productSN;
        this.customerSN = customerSN;
        this.appVersion = appVersion;
        terminals.put(address, this);
        ShadowBluetoothDevice shadow = Shadow.extract(device());
        shadow.setName(name);
    }

    static StandInTerminal at(String address) {
        return terminals.get(address);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** What the radio tells during a scan: found (twice, as radios repeat), then finished. */
    public void announce(Context context) {
        for (int i = 0; i < 2; i++) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device());
            found.putExtra(BluetoothDevice.EXTRA_NAME, name);
            context.sendBroadcast(found);
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public void insertMagCard(String pan, String track2, String track3, String pin) {
        Card c = new Card();
        c.pan = pan;
        c.track2 = track2;
        c.track3 = track3;
        c.pin = pin;
        card = c;
    }

    public void insertChipCard(String pan, String track2, String cardSeq, String expiry,
            String pin) {
        Card c = new Card();
        c.chip = true;
        c.pan = pan;
        c.track2 = track2;
        c.cardSeq = cardSeq;
        c.expiry = expiry;
        c.pin = pin;
        card = c;
    }

    public void removeCard() {
        card = null;
    }

    /** The next frame this terminal sends goes out once with a damaged body. */
    public void damageNextFrame() {
        damageNext = true;
    }

    /** The next good frame from the phone is answered once with NAK. */
    public void nakNextFrame() {
        nakNext = true;
    }

    /**
     * After the phone ACKs the next frame that has another after it, this terminal sends that
     * frame again, as when the ACK was lost, and notes the number the phone confirms it with.
     */
    public void repeatNextFrame() {
        repeatNext = true;
    }

    // ---------------------------------------------------------------- the link

    void attach(final BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final InputStream in = shadow.getOutputStreamSink();
        final OutputStream out = shadow.getInputStreamFeeder();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket, in, out);
            }
        }, "stand-in terminal " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (!socket.isConnected()) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                Thread.sleep(2);
            }
            while (true) {
                byte[] frame = readFrame(socket, in);
                int page = u16(frame, 2);
                int no = u16(frame, 4);
                if (page == PAGE_SYNC) {
                    byte[] sizes = new byte[8];
                    put32(sizes, 0, PACK_SIZE);
                    put32(sizes, 4, FRAME_SIZE);
                    write(out, frame(PAGE_SYNC, 1, sizes, true));
                    continue;
                }
                if (page < PAGE_BASE) {
                    continue; // a confirm frame that nothing waits for
                }
                framesIn++;
                if (lrc(frame, 0, frame.length - 1) != 0 || nakNext) {
                    nakNext = false;
                    write(out, frame(PAGE_CONFIRM, no, new byte[] {NAK}, true));
                    continue;
                }
                write(out, frame(PAGE_CONFIRM, no, new byte[] {ACK}, true));
                if (no == 1) {
                    pkg.reset();
                }
                pkg.write(frame, 8, frame.length - 10);
                if (frame[frame.length - 1] == ETX_END) {
                    lastFramesIn = no;
                    sendPackage(socket, in, out, page, handle(pkg.toByteArray()));
                }
            }
        } catch (IOException e) {
            // the phone closed the socket
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void sendPackage(BluetoothSocket socket, InputStream in, OutputStream out, int page,
            byte[] data) throws IOException, InterruptedException {
        int frames = (data.length + FRAME_SIZE - 1) / FRAME_SIZE;
        for (int i = 0; i < frames; i++) {
            byte[] body = Arrays.copyOfRange(data, i * FRAME_SIZE,
                    Math.min(data.length, (i + 1) * FRAME_SIZE));
            byte[] frame = frame(page, i + 1, body, i == frames - 1);
            while (true) {
                byte[] sent = frame;
                if (damageNext) {
                    damageNext = false;
                    sent = frame.clone();
                    sent[8] ^= 0x55;
                }
                write(out, sent);
                byte[] confirm;
                do {
                    confirm = readFrame(socket, in);
                } while (u16(confirm, 2) != PAGE_CONFIRM || u16(confirm, 4) != i + 1);
                if (confirm[8] == ACK) {
                    if (repeatNext && i < frames - 1) {
                        repeatNext = false;
                        write(out, frame);
                        repeatConfirmedAs = u16(readFrame(socket, in), 4);
                    }
                    break;
                }
                naksIn++;
            }
        }
        lastFramesOut = frames;
    }

    private static byte[] frame(int page, int no, byte[] body, boolean last) {
        byte[] frame = new byte[body.length + 10];
        frame[0] = STX;
        frame[1] = 0x01;
        put16(frame, 2, page);
        put16(frame, 4, no);
        put16(frame, 6, body.length);
        System.arraycopy(body, 0, frame, 8, body.length);
        frame[body.length + 8] = lrc(frame, 0, body.length + 8);
        frame[body.length + 9] = last ? ETX_END : ETX_CONTINUE;
        return frame;
    }

    private static void write(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** Header, body by the header's length, LRC and ETX. */
    private static byte[] readFrame(BluetoothSocket socket, InputStream in)
            throws IOException, InterruptedException {
        byte[] header = readFully(socket, in, 8);
        byte[] rest = readFully(socket, in, u16(header, 6) + 2);
        byte[] frame = Arrays.copyOf(header, 8 + rest.length);
        System.arraycopy(rest, 0, frame, 8, rest.length);
        return frame;
    }

    /**
     * Reads only what is there: each call of the phone writes from its own thread, and a pipe
     * whose writer thread has ended throws on an empty read, though a new writer may come.
     */
    private static byte[] readFully(BluetoothSocket socket, InputStream in, int len)
            throws IOException, InterruptedException {
        byte[] buf = new byte[len];
        int got = 0;
        while (got < len) {
            if (!socket.isConnected()) {
                throw new IOException("closed");
            }
            int n = Math.min(in.available(), len - got);
            if (n > 0) {
                got += in.read(buf, got, n);
            } else {
                Thread.sleep(1);
            }
        }
        return buf;
    }

    // ---------------------------------------------------------------- the commands

    private byte[] handle(byte[] apdu) {
        int lc = u16(apdu, 4);
        Map<String, String> req = parse(new String(apdu, 6, lc, StandardCharsets.UTF_8));
        CmdType type = null;
        for (Map.Entry<CmdType, Cmd> entry : Cmd.cmdTable.entrySet()) {
            if (entry.getValue().CLA == apdu[0] && entry.getValue().INS == apdu[1]) {
                type = entry.getKey();
            }
        }
        if (type == null) {
            return reply("", SW_UNKNOWN_CMD);
        }
        Card c = card;
        switch (type) {
        case GET_DEVICE_INFO:
            return reply("model=" + model + "|vendor=" + vendor + "|productSN=" + productSN
                    + "|customerSN=" + customerSN + "|appVersion=" + appVersion, SW_SUCCESS);
        case LOAD_MASTER_KEY:
            byte[] snKey = HEX.formatHex(productSN.getBytes(StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            masterKey = tdes(snKey, HEX.parseHex(req.get("masterKey")), Cipher.DECRYPT_MODE);
            return reply("", SW_SUCCESS);
        case LOAD_WORKING_KEY:
            workKeys.put(req.get("keyType"), HEX.parseHex(req.get("keyData")));
            return reply("", SW_SUCCESS);
        case WAITING_CARD:
            if (c == null) {
                return reply("", SW_NO_CARD);
            }
            return reply("cardType=" + (c.chip ? "I" : "S"), SW_SUCCESS);
        case MAG_CARD_PROCESS:
            if (c == null || c.chip) {
                return reply("", SW_NO_CARD);
            }
            if (!cardKeysLoaded()) {
                return reply("", SW_NO_KEY);
            }
            return reply("cipherTrack2=" + encryptTrack(c.track2) + "|cipherTrack3="
                    + encryptTrack(c.track3) + "|pan=" + c.pan + "|pinblock=" + pinBlock(c),
                    SW_SUCCESS);
        case START_PBOC:
            if (c == null || !c.chip) {
                return reply("", SW_NO_CARD);
            }
            if (!cardKeysLoaded()) {
                return reply("", SW_NO_KEY);
            }
            String icc = tlv("9F02", amount(req.get("authAmt"))) + tlv("9F03",
                    amount(req.get("otherAmt"))) + tlv("9C", req.get("transType"))
                    + tlv("5F34", c.cardSeq);
            return reply("result=ONLINE|track2Cipher=" + encryptTrack(c.track2) + "|pan=" + c.pan
                    + "|cardSeq=" + c.cardSeq + "|expiry=" + c.expiry + "|pinBlock="
                    + pinBlock(c) + "|iccData=" + icc, SW_SUCCESS);
        case PBOC_ONLINE_PROCESS:
            String arc = req.get("authRespCode");
            // approved online: TC (0x40), else AAC (0x00)
            return reply("iccData=" + tlv("8A", HEX.formatHex(arc.getBytes(StandardCharsets.UTF_8)))
                    + tlv("9F27", "00".equals(arc) ? "40" : "00"), SW_SUCCESS);
        default:
            return reply("", SW_UNKNOWN_CMD);
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> items = new HashMap<String, String>();
        for (String item : text.split("\\|")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                items.put(item.substring(0, eq), item.substring(eq + 1));
            }
        }
        return items;
    }

    private static byte[] reply(String text, int sw) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        put16(reply, data.length, sw);
        return reply;
    }

    /** The tracks go under the TDK, the PIN block under the TPK. */
    private boolean cardKeysLoaded() {
        return workKeys.containsKey("TDK") && workKeys.containsKey("TPK");
    }

    /** The track's text, padded with zeros to whole blocks, under the TDK, in hex. */
    private String encryptTrack(String track) {
        byte[] data = track.getBytes(StandardCharsets.UTF_8);
        data = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        return HEX.formatHex(tdes(workKeys.get("TDK"), data, Cipher.ENCRYPT_MODE));
    }

    /** ISO 9564 format 0 under the TPK. */
    private String pinBlock(Card c) {
        String pinField = ("0" + c.pin.length() + c.pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = c.pan.substring(0, c.pan.length() - 1);
        String panField = "0000" + ("000000000000" + digits).substring(digits.length());
        byte[] block = HEX.parseHex(pinField);
        byte[] pan = HEX.parseHex(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        return HEX.formatHex(tdes(workKeys.get("TPK"), block, Cipher.ENCRYPT_MODE));
    }

    /** n12, as EMV carries an amount. */
    private static String amount(String digits) {
        return ("000000000000" + digits).substring(digits.length());
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static byte[] tdes(byte[] key, byte[] data, int mode) {
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte lrc(byte[] data, int offset, int len) {
        byte lrc = 0;
        for (int i = offset; i < offset + len; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    private static void put32(byte[] data, int offset, int value) {
        put16(data, offset, value >> 16);
        put16(data, offset + 2, value);
    }
}
