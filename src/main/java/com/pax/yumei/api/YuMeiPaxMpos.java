package com.pax.yumei.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.comm.BluetoothScan;
import com.pax.commonlib.comm.CommBluetooth;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Apdu;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.mpos.proto.baifutong.api.BaiFuTongException;
import com.pax.yumei.listener.CheckCardListener;
import com.pax.yumei.listener.ConnectListener;
import com.pax.yumei.listener.DeviceSearchListener;
import com.pax.yumei.listener.GetDeviceInfoListener;
import com.pax.yumei.listener.LoadMasterKeyListener;
import com.pax.yumei.listener.LoadWorkKeyListener;
import com.pax.yumei.listener.MagProcessListener;
import com.pax.yumei.listener.PBOCOnlineDataProcessListener;
import com.pax.yumei.listener.StartPBOCListener;
import com.pax.yumei.mis.Cmd;
import com.pax.yumei.mis.Enum.CardType;
import com.pax.yumei.mis.Enum.CmdType;
import com.pax.yumei.mis.Enum.KeyType;
import com.pax.yumei.mis.Enum.StartPBOCResultOption;
import com.pax.yumei.mis.MagProcessResult;
import com.pax.yumei.mis.MposDeviceInfo;
import com.pax.yumei.mis.OnlineDataProcessResult;
import com.pax.yumei.mis.PBOCOnlineData;
import com.pax.yumei.mis.RespCode;
import com.pax.yumei.mis.StartPBOCParam;
import com.pax.yumei.mis.StartPBOCResult;

import java.util.Hashtable;

/**
 * The class is the main interface to interactive with the mPOS device.<br>
 * 
 * <div><br>
 * <strong>Feature</strong><p>
 * <ul type="disc">
 * <li>Support the BlueTooth interface.
 * </ul>
 * </div>
 * 
 * <div><br>
 * <strong>Usage</strong><p>
 * <ul type="disc">
 * <li>Get the unique instance.
 * <li>Invoke the method of {@link #startSearchDev(long, DeviceSearchListener)}
 * 		to search the device.
 * <li>Invoke the method of {@link #connect(String, ConnectListener)} 
 * 		to connect the searched device.
 * <li>All the other method can be invoked after connected device successfully.
 * <li>At the end, invoke the method of {@link #closeDevice()} to close the specified 
 * 		device.
 * </ul>
 * </div>
 */
public class YuMeiPaxMpos {

    /**
     * Every command except startSearchDev returns at once and reports its result later through the
     * listener, posted through handler. So the listener runs on the thread that owns handler, not
     * on the worker thread that talked to the device.
     */
    private static final String TAG = "YuMeiPaxMpos";

    // the protocol object to send or receive data by blue tooth
    private static BaiFuTong proto = null;

    // id of the connected device, empty when no device is connected
    private static String currentBluetoothId = "";

    // interface of BlueTooth
    private IComm icomm = null;

    private Context context = null;

    /**
     * Holds only the most recently started worker. Earlier workers keep running, and nothing here
     * waits for or joins them.
     */
    private Thread threadHandleDevice = null;

    private static YuMeiPaxMpos instance = null;

    /*
     * Make the constructor to be private to avoid create object outside the class. Get the unique
     * instance only by getInstance(...) method
     */
    private YuMeiPaxMpos (Context context) {
        // The command and response-code tables are filled here, before any method looks up
        // Cmd.cmdTable or RespCode messages.
        this.context = context;

        RespCode.initRespCodeTable();

        Cmd.initCmdTable();

        // commLib init
        CommonLibInit.init(context);

        // open/close debug information
        setDebugInfoOpen(true);
    }

    // open/close debug information
    // error and warning output stay enabled
    private void setDebugInfoOpen(boolean flag) {
        AppDebug.DEBUG_D = flag;
        AppDebug.DEBUG_E = true;
        AppDebug.DEBUG_I = flag;
        AppDebug.DEBUG_V = flag;
        AppDebug.DEBUG_W = true;
    }

    /**
     * The method is to get the unique single instance of the class.<br>
     * 
     * @param context
     *            The context of current application.
     * @return The {@link YuMeiPaxMpos} instance object.
     */
    public static YuMeiPaxMpos getInstance(Context context) {
        // Only the first call builds the instance and binds proto; a context passed on later calls
        // is ignored. The handler is created during this first construction, so the first caller's
        // thread decides where all callbacks run.
        if (instance == null) {
            instance = new YuMeiPaxMpos(context);
            proto = BaiFuTong.getInstance(context);
        }
        return instance;
    }

    /**
     * The method is to search out the bluetooth devices.<br>
     * 
     * @param timeout
     *            The timeout param.
     * @param dsl
     *            The callback interface param {@link DeviceSearchListener}.
     */
    public void startSearchDev(final long timeout, final DeviceSearchListener dsl) {
        // timeout is narrowed to int for BluetoothScan. The listener is called straight from the
        // scan callbacks, not posted through handler, so it runs on whatever thread BluetoothScan
        // calls back on.
        AppDebug.d(TAG, "search bt device");
        BluetoothScan.getInstance(context, new BluetoothScan.BtScanListener() {
            @Override
            public void onDiscovered(BluetoothScan.BtDevice btDevice) {
                dsl.onDiscoveredOneDevice(btDevice.getName(), btDevice.getAddress());
            }

            @Override
            public void onFinished() {
                dsl.onFinished();
            }
        }, (int)timeout).start();
    }

    /**
     * The method is to connect one device, which is found by startSearchDev.<br>
     * 
     * @param bluetoothId
     *            The bluetooth deviceId param.
     * @param listener
     *            The callback interface param {@link ConnectListener}.
     */
    public void connect(final String bluetoothId, final ConnectListener listener) {

        // The whole connect runs on a new thread and the outcome is always posted through handler.
        // currentBluetoothId is set only after proto.connect succeeds; while it is empty, the next
        // call builds a fresh CommBluetooth.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                if (currentBluetoothId.equals("")) { // first connect
                    AppDebug.d(TAG, "first connect...");
                    // create new instance
                    icomm = new CommBluetooth(context, bluetoothId);

                    // set comm of proto
                    proto.setComm(icomm);

                } else { // connected already
                    AppDebug.d(TAG, "has connected...");
                    // Asking again for the ID already stored keeps the existing comm and just
                    // calls proto.connect again, without closing first.
                    if (!bluetoothId.equals(currentBluetoothId)) { // connect another device
                        AppDebug.d(TAG, "connect another device...");

                        // close proto
                        try {
                            proto.close();
                        } catch (BaiFuTongException e) {
                            e.printStackTrace();
                        }

                        // clear the flag
                        currentBluetoothId = "";

                        // The stored ID was cleared just above, so if this connect fails, the next
                        // call takes the first-connect branch and builds another new comm.
                        icomm = new CommBluetooth(context, bluetoothId);
                        // set comm of proto
                        proto.setComm(icomm);
                    }
                }

                try {
                    if (proto.connect()) { // connected successfully
                        // set flag
                        currentBluetoothId = bluetoothId;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucc();
                            }
                        });
                    } else { // connected unsuccessfully
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(53249,
                                    RespCode.getRespCodeMsg(53249));
                            }
                        });
                    }
                } catch (BaiFuTongException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53249,
                                RespCode.getRespCodeMsg(53249));
                        }
                    });
                }

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to close the device connected with the method of connect.<br>
     */
    public void closeDevice() {
        // Close runs on its own thread and this method returns before it finishes. The ID is
        // cleared even when close throws, so the next connect, even to the same device, creates a
        // new CommBluetooth.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDebug.d(TAG, "try close device...");
                if (null != proto) {
                    try {
                        proto.close();
                    } catch (BaiFuTongException e) {
                        e.printStackTrace();
                    }
                }
                // clear the flag
                currentBluetoothId = "";

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to get MPOS device information.<br>
     * 
     * @param listener
     *            The callback interface param {@link GetDeviceInfoListener}.
     */
    public void getDeviceInfo(final GetDeviceInfoListener listener) {

        // The not-connected error is posted too, not called directly, so the listener is only ever
        // invoked through handler, even on this early return.
        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // Failures are checked in order: no reply at all, a status other than
                // RespCode.SUCCESS, then a reply without data. Keys missing from the reply leave
                // the matching MposDeviceInfo fields unset and do not count as an error.
                Cmd cmd = Cmd.cmdTable.get(CmdType.GET_DEVICE_INFO);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS);

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                byte[] respData = apduRecv.getRspData();
                if (null == respData) { // no resp data
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53251,
                                RespCode.getRespCodeMsg(53251));
                        }
                    });
                    AppDebug.e(TAG, "no resp data");
                    return;
                }

                // parse the data in the dataFiled
                final MposDeviceInfo deviceInfo = parseDeviceInfo(respData);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSucc(deviceInfo);
                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to load master key into the device.<br>
     * 
     * @param masterKey
     *            The masterKey param.
     * @param listener
     *            The callback interface param {@link LoadMasterKeyListener}.
     */
    public void loadMasterKey(final byte[] masterKey, final LoadMasterKeyListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // get the deviceInfo to get the product sn
        getDeviceInfo(new GetDeviceInfoListener() {

            @Override
            public void onSucc(MposDeviceInfo devInfo) {

                // send the instruction of loadMasterKey
                threadHandleDevice = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // bcd string of the product sn bytes
                        String doubleSn = Convert.bcd2Str(devInfo.getProductSN().getBytes());

                        // triple-DES over the product sn and the master key
                        byte[] cipher = Algo.tdes(doubleSn.getBytes(), masterKey, 1);

                        // create dataField
                        String sData = "masterKey=" + Convert.bcd2Str(cipher);
                        // Only a placeholder is logged, so neither the master key nor its cipher
                        // text reaches the log.
                        AppDebug.d(TAG, "send data string: masterKey=<hidden>");

                        Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_MASTER_KEY);

                        // create apdu
                        Apdu apduSend =
                            new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                        // send data and receive data
                        final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
                        if (null == apduRecv) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(53250,
                                        RespCode.getRespCodeMsg(53250));
                                }
                            });
                            return;
                        }

                        // parse apduRecv and generate result
                        if (apduRecv.getStatus() != RespCode.SUCCESS) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(apduRecv.getStatus(),
                                        RespCode.getRespCodeMsg(apduRecv.getStatus()));
                                }
                            });
                            AppDebug.e(TAG, "resp code != 9000");
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucc();
                            }
                        });

                    }
                });
                threadHandleDevice.start();

            }

            // This already runs through handler, since getDeviceInfo posts its errors, so the
            // error is forwarded directly instead of being posted a second time.
            @Override
            public void onError(int errCode, String errDesc) {
                // pass the error of getting the device info on to the caller
                listener.onError(errCode, errDesc);
            }
        });
    }

    /**
     * The method is to load work key to the device.<br>
     * 
     * @param keyType
     *            The keyType param {@link KeyType}.
     * @param workKey
     *            The work key param.
     * @param listener
     *            The callback interface param {@link LoadWorkKeyListener}.
     */
    public void loadWorkKey(final KeyType keyType, final byte[] workKey,
        final LoadWorkKeyListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // The data sent is "keyType=<name>|keyData=<text of workKey>". keyType.toString() goes on
        // the wire, so renaming KeyType constants changes what the device receives. On success
        // keyType is passed back, so one listener can tell which load finished.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // create dataField
                String sData = "keyType=" + keyType.toString();
                sData += "|keyData=" + Convert.bcd2Str(workKey);
                // keyData is replaced by a placeholder so the work key stays out of the log.
                AppDebug.d(TAG, "send data string: keyType=" + keyType.toString() + "|keyData=<hidden>");

                Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_WORKING_KEY);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSucc(keyType);
                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to wait for a card.<br>
     * 
     * @param type
     *            The card type param {@link CardType}.
     * @param timeout
     *            The timeout param, in seconds.
     * @param listener
     *            The callback interface param {@link CheckCardListener}.
     */
    public void checkCard(final CardType type, final int timeout, final CheckCardListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // timeout is in seconds. It is sent to the device and also turned into milliseconds for
        // the link: 60 gives 60000 ms to receive and 20000 ms to send. A type other than the three
        // listed leaves cardType empty, so "cardType=" is sent.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // create dataField
                String cardType = "";
                if (type == CardType.MAGNETIC_CARD) { // Magnetic Card
                    cardType = "S";
                } else if (type == CardType.IC_CARD) { // IC card
                    cardType = "I";
                } else if (type == CardType.MAGNETIC_IC_CARD) { // Magnetic IC card
                    cardType = "SI";
                }
                String sData = "cardType=" + cardType;
                sData += "|timeout=" + timeout;
                AppDebug.d(TAG, "send data string: " + sData);

                Cmd cmd = Cmd.cmdTable.get(CmdType.WAITING_CARD);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, timeout * 1000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                byte[] respData = apduRecv.getRspData();
                if (null == respData) { // no resp data
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53251,
                                RespCode.getRespCodeMsg(53251));
                        }
                    });
                    AppDebug.e(TAG, "no resp data");
                    return;
                }

                // parse the data in the dataFiled
                final Hashtable<String, String> items = parseKeyValue(respData);
                // Only "S" or "I" becomes a card type. Any other value, including "SI", gives
                // error 53251, and so does the empty table left by a badly formed reply.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String cardType = "";
                        if (items.size() == 0 || !items.containsKey("cardType")) {
                            listener.onError(53251,
                                RespCode.getRespCodeMsg(53251));
                        } else {
                            cardType = items.get("cardType");
                            CardType detectedType = null;
                            if (cardType.equals("S")) { // magnetic card
                                detectedType = CardType.MAGNETIC_CARD;
                            } else if (cardType.equals("I")) { // IC card
                                detectedType = CardType.IC_CARD;
                            } else { // Unknown card type
                                listener.onError(53251,
                                    RespCode.getRespCodeMsg(53251));
                                return;
                            }
                            listener.onSucc(detectedType);
                        }

                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to process a magnetic card transaction.<br>
     * 
     * @param amount
     *            The amount param.
     * @param timeout
     *            The timeout param, in seconds.
     * @param listener
     *            The callback interface param {@link MagProcessListener}.
     */
    public void magProcess(final String amount, final int timeout, final MagProcessListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // timeout is in seconds and handled as in checkCard, for example 30 gives 30000 ms to
        // receive. amount is sent exactly as given, with no formatting.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // create dataField
                String sData = "amount=" + amount;
                sData += "|timeout=" + timeout;
                AppDebug.d(TAG, "send data string: " + sData);

                Cmd cmd = Cmd.cmdTable.get(CmdType.MAG_CARD_PROCESS);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, timeout * 1000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                byte[] respData = apduRecv.getRspData();
                if (null == respData) { // no resp data
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53251,
                                RespCode.getRespCodeMsg(53251));
                        }
                    });
                    AppDebug.e(TAG, "no resp data");
                    return;
                }

                // parse the data in the dataFiled
                final Hashtable<String, String> items = parseKeyValue(respData);
                // Every field is optional, so a badly formed or partial reply still reaches onSucc
                // with the missing fields unset. The cipher tracks keep the reply text as bytes,
                // while pinblock goes through str2Bcd. The keys here are "cipherTrack2" and
                // "pinblock", unlike "track2Cipher" and "pinBlock" in startPBOC.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        MagProcessResult result = new MagProcessResult();

                        // generate MagProcessResult
                        if (items.containsKey("cipherTrack2")) {
                            result.setCipherTrack2(items.get("cipherTrack2").getBytes());
                        }
                        if (items.containsKey("cipherTrack3")) {
                            result.setCipherTrack3(items.get("cipherTrack3").getBytes());
                        }
                        if (items.containsKey("pan")) {
                            result.setPan(items.get("pan"));
                        }
                        if (items.containsKey("pinblock")) {
                            result.setPinblock(Convert.str2Bcd(items.get("pinblock")));
                        }

                        listener.onSucc(result);

                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to start the chip card (PBOC) process.<br>
     * 
     * @param param
     *            The startPBOC param {@link StartPBOCParam}.
     * @param listener
     *            The callback interface param {@link StartPBOCListener}.
     */
    public void startPBOC(final StartPBOCParam param, final StartPBOCListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // transType is one byte turned into text by bcd2Str before sending. Both amounts and
        // dateTime are sent exactly as the param returns them.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // create dataField
                String sData = "transType=" + Convert.bcd2Str(new byte[] {param
                    .getTransType()});
                sData += "|authAmt=" + param.getAuthAmount();
                sData += "|otherAmt=" + param.getOtherAmount();
                sData += "|dateTime=" + param.getDateTime();
                AppDebug.d(TAG, "send data string: " + sData);

                Cmd cmd = Cmd.cmdTable.get(CmdType.START_PBOC);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                final byte[] respData = apduRecv.getRspData();
                if (null == respData) { // no resp data
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53251,
                                RespCode.getRespCodeMsg(53251));
                        }
                    });
                    AppDebug.e(TAG, "no resp data");
                    return;
                }

                // Here the reply is parsed on the handler thread, not the worker. A missing
                // "result" leaves the option unset and still reports success. An unknown value
                // reports 53251 and no result at all.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // parse the data in the dataFiled
                        Hashtable<String, String> items = parseKeyValue(respData);

                        StartPBOCResult result = new StartPBOCResult();

                        StartPBOCResultOption option = null;
                        if (items.containsKey("result")) {
                            String resultText = items.get("result");
                            if (resultText.equals("APPROVED")) { // approved
                                option = StartPBOCResultOption.APPROVED;
                            } else if (resultText.equals("DENIAL")) { //denial
                                option = StartPBOCResultOption.DENIAL;
                            } else if (resultText.equals("FALLBACK")) { //fall back
                                option = StartPBOCResultOption.FALLBACK;
                            } else if (resultText.equals("ONLINE")) { //online
                                option = StartPBOCResultOption.ONLINE;
                            } else {
                                listener.onError(53251,
                                    RespCode.getRespCodeMsg(53251));
                                return;
                            }
                            result.setOptionl(option);
                        }
                        if (items.containsKey("track2Cipher")) {
                            // track2Cipher keeps the reply text as bytes, while pinBlock and
                            // iccData below go through str2Bcd.
                            result.setTrack2Cipher(items.get("track2Cipher").getBytes());
                        }
                        if (items.containsKey("pan")) {
                            result.setPan(items.get("pan"));
                        }
                        if (items.containsKey("cardSeq")) {
                            result.setCardSeq(items.get("cardSeq"));
                        }
                        if (items.containsKey("expiry")) {
                            result.setExpiry(items.get("expiry"));
                        }
                        if (items.containsKey("pinBlock")) {
                            result.setPinBlock(Convert.str2Bcd(items.get("pinBlock")));
                        }
                        if (items.containsKey("iccData")) {
                            result.setIccData(Convert.str2Bcd(items.get("iccData")));
                        }

                        listener.onSucc(result);
                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /**
     * The method is to process the online response data of a chip card transaction.<br>
     * 
     * @param onlineData
     *            The onlineData param {@link PBOCOnlineData}.
     * @param listener
     *            The callback interface param {@link PBOCOnlineDataProcessListener}.
     */
    public void onlineDataProcess(final PBOCOnlineData onlineData,
        final PBOCOnlineDataProcessListener listener) {

        if (null == proto || !proto.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(53250, RespCode.getRespCodeMsg(53250));
                }
            });
            AppDebug.e(TAG, "bt not connected");
            return;
        }

        // The data sent is "authRespCode=<code>|onlineData=<text of the bytes>", and the whole
        // string is logged.
        threadHandleDevice = new Thread(new Runnable() {
            @Override
            public void run() {

                // create dataField
                String sData = "authRespCode=" + onlineData.getAuthRespCode();
                sData += "|onlineData=" + Convert.bcd2Str(onlineData.getOnlineData());
                AppDebug.d(TAG, "send data string: " + sData);

                Cmd cmd = Cmd.cmdTable.get(CmdType.PBOC_ONLINE_PROCESS);

                // create apdu
                Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sData.getBytes());

                // send data and receive data
                final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
                if (null == apduRecv) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(53250,
                                RespCode.getRespCodeMsg(53250));
                        }
                    });
                    return;
                }

                // parse apduRecv and generate result
                if (apduRecv.getStatus() != RespCode.SUCCESS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(apduRecv.getStatus(),
                                RespCode.getRespCodeMsg(apduRecv.getStatus()));
                        }
                    });
                    AppDebug.e(TAG, "resp code != 9000");
                    return;
                }

                // parse the data in the dataFiled
                Hashtable<String, String> items = parseKeyValue(apduRecv.getRspData());

                // Unlike the other commands, a reply without data is not rejected: parseKeyValue
                // turns null into an empty table, so onSucc gets a result without iccData.
                final OnlineDataProcessResult result = new OnlineDataProcessResult();

                if (items.containsKey("iccData")) {
                    result.setIccData(Convert.str2Bcd(items.get("iccData")));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSucc(result);
                    }
                });

            }
        });
        threadHandleDevice.start();
    }

    /*
     * The method is to send data to mPOS and receive data from mPOS.<br>
     */
    private Apdu dataSendAndRecv(Apdu apduSend, int timeout) {

        // encoding apdu
        byte[] sendData = apduSend.packReqBytes();

        byte[] recvData;

        // Send gets a third of the timeout and receive gets all of it. For 30000 ms that is 10000
        // ms to send and 30000 ms to wait for the reply. Only a BaiFuTongException gives null, and
        // every caller reports null with the same code as its not-connected check.
        try {
            proto.send(sendData, timeout / 3);
            recvData = proto.recv(timeout);

            Apdu apduRecv = new Apdu();
            apduRecv.setRspData(recvData);

            return apduRecv;

        } catch (BaiFuTongException e) {
            e.printStackTrace();
            AppDebug.e(TAG, "send && recv error");
            return null;
        }
    }

    /*
     * The method is to parse the data string with the format of key=value|key1=value1...
     */
    private Hashtable<String, String> parseKeyValue(byte[] data) {

        // Splits "key=value|key1=value1" into a table, so "model=X|vendor=Y" gives {model=X,
        // vendor=Y}. Null or empty data gives an empty table, never null, so callers can use
        // containsKey without a null check.
        Hashtable<String, String> items = new Hashtable<String, String>();

        if (null == data || data.length <= 0) {
            return items;
        }

        // The bar is escaped because split takes a regular expression. split drops trailing empty
        // segments, so "a=1|" parses. An empty segment in the middle, as in "a=1||b=2", has no "="
        // and empties the whole result. new String uses the platform default charset.
        String[] msgs = new String(data).split("\\|");

        for (int i = 0; i < msgs.length; i++) {
            // One bad segment throws away every pair already read, so callers see an empty table,
            // never a partial one.
            if (!msgs[i].contains("=")) { // format error
                AppDebug.e(TAG, "data format error, not format \"key=value\"");
                return new Hashtable<String, String>();
            }

            // separate into key and value
            int position = msgs[i].indexOf("=");
            // Only the first "=" splits, so "k=a=b" gives key "k" and value "a=b". A repeated key
            // keeps its last value, since put overwrites.
            String key = msgs[i].substring(0, position);
            String value = msgs[i].substring(position + 1);
            AppDebug.d(TAG, "key=" + "\"" + key + "\"");

            items.put(key, value);
        }

        return items;
    }

    /*
     * The method is to parse the deviceInfo from the data.
     */
    private MposDeviceInfo parseDeviceInfo(byte[] data) {

        // Keys that are missing leave the matching field unset. A badly formed reply therefore
        // gives an empty MposDeviceInfo, not an error.
        MposDeviceInfo deviceInfo = new MposDeviceInfo();
        Hashtable<String, String> items = parseKeyValue(data);

        if (items.containsKey("model")) {
            deviceInfo.setModel(items.get("model"));
        }
        if (items.containsKey("vendor")) {
            deviceInfo.setVendor(items.get("vendor"));
        }
        if (items.containsKey("productSN")) {
            deviceInfo.setProductSN(items.get("productSN"));
        }
        if (items.containsKey("customerSN")) {
            deviceInfo.setCustomerSN(items.get("customerSN"));
        }
        if (items.containsKey("appVersion")) {
            deviceInfo.setAppVersion(items.get("appVersion"));
        }

        return deviceInfo;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread running this initializer. That is
     * the thread of the first getInstance call, so every posted callback runs there, and that
     * thread needs a Looper, as the main thread has. handleMessage does nothing because only
     * post() is used.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ;
        }
    };
}
