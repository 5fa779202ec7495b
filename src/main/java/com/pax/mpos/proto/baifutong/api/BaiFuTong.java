/*
 * Carries byte arrays over an IComm link as numbered, acknowledged frames. Each frame has STX,
 * version, a two-byte pack number, a two-byte frame number, a two-byte length, the data, an XOR
 * check byte and an end-or-continue marker. send splits a package into frames and waits for an ACK
 * on each one; recv gathers frames, ACKing each, until one carries the end marker. Pack and frame
 * sizes come from a sync exchange that runs before a send when they are unknown, and again
 * whenever numbering falls out of step. setComm must be called before connect, send, recv or
 * close.
 */
package com.pax.mpos.proto.baifutong.api;

import android.content.Context;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.exception.ExceptionCodeParser;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.util.HashMap;

public class BaiFuTong {

	private static final String TAG = "BaiFuTong";
	private static BaiFuTong instance = null;
	private Context context;
	private IComm comm;
	
	private final byte MSG_PROTOCOL_VER = 0x01;
	private final byte MSG_STX = 0x02;
	private final byte MSG_ETX_END = 0x03;
	private final byte MSG_ETX_CONTINUE = 0x17;
	/**
	 * Pack numbers at or above this value mark data frames. Lower values are control frames: 0
	 * confirm, 1 sync, 2 out-of-step.
	 */
	private static final int MSG_PAGE_NO_BASE = 1000;
	private final int DEFAULT_RETRY_COUNT = 3;
	
	private final byte FRAME_CONFIRM = 0x00; //确认帧
	private final byte FRAME_SYNC = 0x01; //同步帧
	private final byte FRAME_OUTOFSTEP = 0x02;//失步帧
	private final byte FRAME_CONFIRM_ACK = 0x06;
	private final byte FRAME_CONFIRM_NAK = 0x15;
	
	/**
	 * -1 means not negotiated; sendImpl runs a sync whenever either size is zero or less.
	 */
	private int clientPackSize = -1;
	private int clientFrameSize = -1;
	/**
	 * Shared by sending and receiving. Only recvImpl advances it and only a successful sync resets
	 * it, so it stays at 1000 until a package is received.
	 */
	private short currentPackNum = MSG_PAGE_NO_BASE;
	private int currentFrameNum = 0;
	

	/**
	 * header holds the 8 bytes from STX through length. tail holds the sender's LRC byte and then
	 * the ETX marker.
	 */
	private class Message {
		public byte[] header;
		public byte[] body;
		public byte[] tail;
	}
	
	/**
	 * Carries one frame body out of recvFrame, with whether that frame's ETX said more frames
	 * follow.
	 */
	private class FrameData{

		byte[] data;

		boolean hasNextFrame;
	}

	/**
	 * Registers texts for the negative codes that BaiFuTongException carries. CommonLibInit runs
	 * first, before the parser singleton is used.
	 */
	private void initExceptionCodeToMsgMapping() {
		CommonLibInit.init(context);
		 HashMap<Integer, String> map = new HashMap<Integer, String>();
		 map.put(-1, "通用错误");
		 map.put(-2, "参数错误");
		 map.put(-100, "连接失败");
		 map.put(-101, "发送失败");
		 map.put(-102, "接收失败");
		 map.put(-103, "数据包太长");
		 map.put(-104, "未收到足够数据");
		 map.put(-105, "数据校验错");
		 map.put(-106, "数据格式错");
		 map.put(-107, "数据被NAK");
		 map.put(-108, "同步失败");
		 map.put(-109, "接收确认帧失败");
		 map.put(-110, "取消操作");
		ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(map);
	}
	/**
	 * Comm library codes other than cancel, recv, send and connect all become the generic -1.
	 */
	private  BaiFuTongException commExceptionToBaiFuTongException(CommException ce){
		switch (ce.getExceptionCode()) {
		case CommException.COMM_ERR_CANCEL:
			return new BaiFuTongException(-110);
		case CommException.COMM_ERR_RECV:
			return new BaiFuTongException(-102);
		case CommException.COMM_ERR_SEND:
			return new BaiFuTongException(-101);
		case CommException.COMM_ERR_CONNECT:
			return new BaiFuTongException(-100);
			default:
				return new BaiFuTongException(-1);
		}
	}
	private BaiFuTong(Context context) {
		this.context = context;
		initExceptionCodeToMsgMapping();
	}
	
	private void resetProto() {
		clientPackSize  = -1;
		clientFrameSize  = -1;
		currentPackNum  = MSG_PAGE_NO_BASE;
		currentFrameNum = 0;
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	public static synchronized BaiFuTong getInstance(Context context) {
		if (instance == null) {
			instance = new BaiFuTong(context);
		}
		return instance;
	}


	/**
	 * Resetting the sizes to -1 forces a fresh sync before the next send on the new link.
	 */
	public synchronized void setComm(IComm comm) {
		this.comm = comm;
		resetProto();
	}

	/**
	 * A null comm counts as not connected rather than raising an error.
	 */
	public synchronized boolean isConnected() {
		if(comm == null){
			return  false;
		}
		return comm.getConnectStatus() ==  IComm.ConnectStatus.CONNECTED;
	}

	/**
	 * just connect
	 */
	public synchronized boolean connect() throws BaiFuTongException {
		// Any failure, including a null comm, is reported as -100.
		try {
			comm.connect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(-100);
		}
	}

	/**
	 * just disconnect
	 */
	public void close() throws BaiFuTongException {
		// Called before taking the monitor, because a synchronized recv holds the lock while it
		// blocks; cancelling first lets that recv return so disconnect can get the lock.
		comm.cancelRecv();
		synchronized (this) {
		try {
			comm.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(-1);
		}
	}
	}

	/**
	 * Protocol codes pass through unchanged and comm codes are translated. Any other exception,
	 * such as an IOException, becomes -101.
	 */
	public synchronized void send(byte[] sendData,int timeoutMs) throws BaiFuTongException {
		try{
			sendImpl(sendData,timeoutMs);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw commExceptionToBaiFuTongException(ce);   
			
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(-101);
		}

	}
	/**
	 * Same mapping as send, except that unexpected exceptions become -102.
	 */
	public synchronized byte[] recv(int timeoutMs) throws BaiFuTongException {
		try{
			return recvImpl(timeoutMs);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw commExceptionToBaiFuTongException(ce);   
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(-102);
		}
	}
	

	/**
	 * XOR of len bytes starting at offset; for example 0x02 and 0x01 give 0x03.
	 */
	private byte lrc(byte[] data, int offset, int len) {
		byte lrc = 0x0;
		for (int i = 0; i < len; i++) {
			lrc ^= data[i + offset];
		}
		return lrc;
	}

	/**
	 * Reads one frame into msg, overwriting all three fields. A short read in any part gives -104,
	 * a wrong STX or ETX gives -106, and a nonzero check gives -105. recvFrame answers only the
	 * last two with a NAK.
	 */
	private void recvMsg(Message msg,int timeoutMs) throws BaiFuTongException, IOException, CommException{
		byte lrc = 0x0;
		AppDebug.d(TAG, "======================Recv Frame======================");

		// recv header
		comm.setTransTimeout(timeoutMs);
		msg.header = comm.recv(8);
		if(msg.header.length != 8){
			 AppDebug.e(TAG, "recv 8 bytes header failed");
			 throw new BaiFuTongException(-104);
		}
		AppDebug.d(TAG, "recv header:" + Convert.bcd2Str(msg.header));
		if (msg.header[0] != MSG_STX) {
			AppDebug.e(TAG, "recv first byte not MSG_STX");
			throw new BaiFuTongException(-106);
		}
		// XOR of header, body and the sender's LRC byte is zero for an intact frame, since the
		// sender's LRC is the XOR of the header and body.
		lrc ^= lrc(msg.header,0,8);
		int dLen = Convert.byteArray2Short(msg.header, 6);
		AppDebug.d(TAG, "data len is " + dLen);


		// recv data
		msg.body = comm.recv(dLen);
		if(msg.body.length != dLen){
			AppDebug.e(TAG, "recv data len " + dLen + "not enough");
			throw new BaiFuTongException(-104);
		}
		AppDebug.d(TAG, "recv data:" + Convert.bcd2Str(msg.body));
		lrc ^= lrc(msg.body, 0, dLen);

		// recv tail
		msg.tail = comm.recv(2);
		if(msg.tail.length != 2){
			AppDebug.e(TAG, "recv tail  failed!");
			throw new BaiFuTongException(-104);
		}
		AppDebug.d(TAG, "recv tail:" + Convert.bcd2Str(msg.tail));
		if (msg.tail[1] != MSG_ETX_END
				&& msg.tail[1] != MSG_ETX_CONTINUE) {
			AppDebug.e(TAG,"recv tail[0] not MSG_ETX_END or MSG_ETX_NEXT");
			throw new BaiFuTongException(-106);
		}
		lrc ^= msg.tail[0];
		if (lrc != 0x0) {
			AppDebug.e(TAG, "lrc check failed!" +lrc);
			throw new BaiFuTongException(-105);
		}
		AppDebug.d(TAG, "=========================End=========================");

	
	}

	/**
	 * Builds an 11-byte confirm: pack 0, the echoed frame number big-endian (frame 3 gives bytes
	 * 0x00 0x03), length 1, then the ACK or NAK code. The LRC covers the first 9 bytes.
	 */
	private void sendConfirmFrame(int frameNum, byte confirmCode)
			throws IOException, CommException {
		AppDebug.d(TAG, "send confirm frame: " + frameNum);
		// send confirm
		byte[] sendData = new byte[11];
		sendData[0] = MSG_STX;
		sendData[1] = MSG_PROTOCOL_VER;
		sendData[2] = 0x00;
		sendData[3] = 0x00;
		sendData[4] = (byte) (frameNum >> 8);
		sendData[5] = (byte) (frameNum);
		sendData[6] = 0x00;
		sendData[7] = 0x01;
		sendData[8] = confirmCode;
		sendData[9] = lrc(sendData, 0, 9);
		sendData[10] = MSG_ETX_END;

	
		AppDebug.d(TAG,"frame data: " + Convert.bcd2Str(sendData));
		comm.send(sendData);
	}

	/**
	 * if return ACK or NACK ,return ACK or NAK othrwise return 0x0,do sync
	 */
	private byte recvNACK(int expectedFrameNum, int retryCount,int timeoutMs) throws BaiFuTongException,
			IOException, CommException {
		AppDebug.d(TAG, "try to recv confirm frame: " + expectedFrameNum);
		 
		int count = 0;
		boolean needSync = false;
		Message msg = new Message();
		while (count <= retryCount) {
			recvMsg(msg,timeoutMs);
			count++;

			// discard all not con frame
			int peerPageNo = Convert.byteArray2Short(msg.header, 2);
			int peerFrameNo = Convert.byteArray2Short(msg.header, 4);
			if (peerPageNo >= MSG_PAGE_NO_BASE) {
				AppDebug.w(TAG,"frame is not confirme frame, retry to recv confirme frame");
				continue;
			}

			if (peerPageNo == FRAME_CONFIRM) {
				if (expectedFrameNum == peerFrameNo) {
					if (msg.body.length == 1
							&& (msg.body[0] == FRAME_CONFIRM_ACK || msg.body[0] == FRAME_CONFIRM_NAK)) {
						return msg.body[0];
					} else {
						AppDebug.w(TAG, "confirme frame data invalid, data is not 0x06 or 0x15");
						continue;
					}
				} else { 
					AppDebug.w(TAG, "frame number dose not match, do sync");
					needSync = true;
					break;
				}
			}
			//同步
			else if (peerPageNo == FRAME_OUTOFSTEP) {
				AppDebug.w(TAG,"recv out step frame, do sync");
				needSync = true;
				break;
			} else {
				AppDebug.w(TAG, "other control frame, invalid, throw PROTO_RECV_CONFIRME_ERROR");
				continue;
			}
		}

		// After a successful sync the caller must restart the whole package, so 0 is returned
		// instead of a confirm code. A failed sync propagates -108.
		if (needSync) {// 执行同步
			doSync(DEFAULT_RETRY_COUNT,timeoutMs);
			return 0x0;
		}
		AppDebug.e(TAG, "try to recv confirme frame fail, throw PROTO_RECV_CONFIRME_ERROR");
		throw new BaiFuTongException(-109);
	}

	/**
	 * Sync request: pack 1, frame 1, zero length, so the LRC covers only the 8 header bytes.
	 */
	private void sendSyncReq() throws IOException, CommException {
		AppDebug.d(TAG, "send sync req frame");
		byte[] sendData = new byte[10];
		sendData[0] = MSG_STX;
		sendData[1] = MSG_PROTOCOL_VER;
		sendData[2] = 0x00;
		sendData[3] = 0x01;
		sendData[4] = 0x00;
		sendData[5] = 0x01;
		sendData[6] = 0x00;
		sendData[7] = 0x00;
		sendData[8] = lrc(sendData, 0, 8);
		sendData[9] = MSG_ETX_END;

		AppDebug.d(TAG, "frame data: " + Convert.bcd2Str(sendData));
		comm.send(sendData);
	}

	/**
	 * Returns 0 and stores both sizes only for a pack-1 frame with an 8-byte body. It returns -1
	 * for a wrong length and -2 for any other pack number, and doSync treats both as a failed
	 * attempt.
	 */
	private int recvSyncResp(int timeoutMs) throws BaiFuTongException,
			IOException, CommException {
		AppDebug.d(TAG, "try to recv sync response");
		Message msg = new Message();
		recvMsg(msg,timeoutMs);
		// control frame data len is 0x0008
		if (msg.body.length != 8) {
			AppDebug.w(TAG, "sync resp data len must be 8 bytes");
			return -1;
		}
		int peerPageNo = Convert.byteArray2Short(msg.header, 2);
		int peerFrameNo = Convert.byteArray2Short(msg.header, 4);

		AppDebug.d(TAG, "peerPageNo = "+peerPageNo);
		AppDebug.d(TAG, "peerFrameNo = "+peerFrameNo);

		// control frame
		if (peerPageNo == FRAME_SYNC) {
			AppDebug.d(TAG, "recv sync response sucess");
			
			// Each byte is masked after shifting so a negative byte does not sign-extend over the
			// higher bytes; for example body bytes 00 00 04 00 give 1024.
			clientPackSize = (((msg.body[0] << 24) & 0xffffff00)
					| ((msg.body[1] << 16) & 0x00ff0000)
					| ((msg.body[2] << 8) & 0x0000ff00)
					| ((msg.body[3]) & 0x000000ff));
			clientFrameSize = (((msg.body[4] << 24) & 0xffffff00)
					| ((msg.body[5] << 16) & 0x00ff0000)
					| ((msg.body[6] << 8) & 0x0000ff00) | ((msg.body[7]) & 0x000000ff));

			// Sync restarts pack numbering at the base, so both sides agree on the next package
			// number.
			currentPackNum = MSG_PAGE_NO_BASE;


			AppDebug.d(TAG, "New Pack Size = " + clientPackSize);
			AppDebug.d(TAG, "New Frame Size = " + clientFrameSize);

			return 0;
		} else {
			AppDebug.w(TAG, "frame is not sycn frame");
			return -2;
		}
	}

	/**
	 * Returns 0 on ACK and -1 when a sync happened. A NAK, an IOException or any protocol error
	 * other than -108 causes a resend, for up to four sends in all; CommException is not caught
	 * here. When the retries run out, -101 is thrown.
	 */
	private int sendFrame(byte[] data, boolean isLastFrame,final int timeoutMs) throws BaiFuTongException,CommException {
		AppDebug.d(TAG, "try to send package "+currentPackNum + " frame " + currentFrameNum);
		int reTryCount = DEFAULT_RETRY_COUNT;

		// Adds 8 header bytes plus the LRC and ETX. The length field is two bytes, so a frame
		// carries at most 65535 data bytes.
		byte[] sendBuffer = new byte[data.length + 10];
		sendBuffer[0] = MSG_STX;
		sendBuffer[1] = MSG_PROTOCOL_VER;
		sendBuffer[2] = (byte) (currentPackNum >> 8);
		sendBuffer[3] = (byte) (currentPackNum);
		sendBuffer[4] = (byte) (currentFrameNum >> 8);
		sendBuffer[5] = (byte) (currentFrameNum);
		sendBuffer[6] = (byte) (data.length >> 8);
		sendBuffer[7] = (byte) (data.length);
		System.arraycopy(data, 0, sendBuffer, 8, data.length);
		sendBuffer[data.length + 8] = lrc(sendBuffer, 0, data.length + 8);
		if (isLastFrame) {
			sendBuffer[data.length + 9] = MSG_ETX_END;
		} else {
			sendBuffer[data.length + 9] = MSG_ETX_CONTINUE;
		}
		AppDebug.d(TAG,"current frame data:" + Convert.bcd2Str(sendBuffer));

		do {
			try {
				comm.reset();
				if (reTryCount < DEFAULT_RETRY_COUNT) {// re-send
					AppDebug.w(TAG, "re-sending data... countdown: "
							+ (reTryCount + 1));
				} else {
					AppDebug.d(TAG, "sending data...");
				}
				comm.send(sendBuffer);

				AppDebug.d(TAG, "waiting for resp ACK/NAK...");
				// On a NAK, the continue jumps to the loop condition, so each NAK uses up one
				// retry.
				byte retStatus = recvNACK(currentFrameNum, DEFAULT_RETRY_COUNT,timeoutMs);
	

				if (retStatus == FRAME_CONFIRM_ACK) {
					AppDebug.d(TAG,"has recved ACK, send package: " +currentPackNum+" frame: " + currentFrameNum + " sucess");
					return 0;
				} else if (retStatus == FRAME_CONFIRM_NAK) {
					AppDebug.d(TAG,"recved NAK, resend frame:"+ currentFrameNum + ", continue..." );
					continue;
				}else{
					// recvNACK has already resynced; the caller resends the package from frame 1.
					return -1; //同步了，重发整包
				}
			} catch (BaiFuTongException e) {
				AppDebug.w(TAG, "BaiFuTongException: " + e.getLocalizedMessage());
				e.printStackTrace();
				// A failed sync ends sending at once, because retrying frames against unknown
				// sizes cannot succeed.
				if (e.getExceptionCode() == -108) { // 同步失败，直接退出
					AppDebug.e(TAG, "do sync fail, terminate send");
					throw e;
				}
			} catch (IOException e) {
				 AppDebug.w(TAG, "IOException: " + e.getLocalizedMessage() + "try resend this frame...");
				 e.printStackTrace();
			}
		} while (reTryCount-- > 0);

		if (reTryCount < 0) { // 帧重发重试次数到达，发送失败
			AppDebug.e(TAG,"send frame reach max retry counts,send package: "+currentPackNum +" frame: " + currentFrameNum + " fail");
			throw new BaiFuTongException(-101);
		}
		throw new BaiFuTongException(-101);
	}

	/**
	 * Accepts the frame with the current pack and frame number, ACKs it and fills dataOut. A
	 * repeat of the previous frame means the sender missed the ACK, so it is ACKed again and the
	 * next frame is read. Any other numbering runs a sync and then fails with -102.
	 */
	private void recvFrame(FrameData dataOut,final int timeoutMs) throws IOException,
			BaiFuTongException, CommException {
		AppDebug.d(TAG, "try to recv package: "+currentPackNum + " frame: " + currentFrameNum);
		
	
		int reTryCount = DEFAULT_RETRY_COUNT;

		Message msg = new Message();
		do {
			try {
				recvMsg(msg, timeoutMs);

				int peerPackNum = Convert.byteArray2Short(msg.header, 2);
				int peerFrameNum = Convert.byteArray2Short(msg.header, 4);

				AppDebug.d(TAG, "peerPackNum = "+peerPackNum);
				AppDebug.d(TAG, "peerFrameNum = "+peerFrameNum);

			
				// With pack 1000 and frame 2 expected, only 1000/2 or 1000/1 pass; 1001/2 or
				// 1000/4 trigger a sync.
				if (peerPackNum != currentPackNum
						|| (peerFrameNum != currentFrameNum && peerFrameNum != currentFrameNum-1)) {
					AppDebug.w(TAG, "outof step, request do sync, then terminate recv");
					doSync(DEFAULT_RETRY_COUNT,timeoutMs);	
					throw new BaiFuTongException(-102); 
				} else if(peerFrameNum == currentFrameNum-1){//重发的上一帧，按其帧号确认
					AppDebug.w(TAG, "previous frame, discard, send ACK and continue to recv...");
					sendConfirmFrame(peerFrameNum, FRAME_CONFIRM_ACK);
					continue;
				}else{ 
					AppDebug.d(TAG, "recv package: " +currentPackNum+ " frame: " + currentFrameNum +" sucess");
					sendConfirmFrame(currentFrameNum, FRAME_CONFIRM_ACK);
					dataOut.data = msg.body;
					if (msg.tail[1] == MSG_ETX_CONTINUE) {
						AppDebug.d(TAG,"has next frame, continue to recv next frame");
						dataOut.hasNextFrame = true;
					} else {
						AppDebug.d(TAG,"this is the end frame");
						dataOut.hasNextFrame = false;
					}
		
					return;
				}
			} catch (BaiFuTongException e) {
				// Only check and format errors get a NAK and another read. A short read (-104) and
				// sync failures are rethrown.
				if (e.getExceptionCode() == -105
						|| e.getExceptionCode() == -106) {
					AppDebug.w(TAG, "LRC error, send NAK, continue recv...");
					sendConfirmFrame(currentFrameNum, FRAME_CONFIRM_NAK);
					continue;
				}
				e.printStackTrace();
				 AppDebug.e(TAG, "BaiFuTongException: " + e.getMessage());
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				AppDebug.e(TAG, "IOException: " + e.getMessage());
				throw e;

			}
		} while (reTryCount-- > 0);

		if (reTryCount < 0) {
			AppDebug.e(TAG, "retry recv frame fail");			
			throw new BaiFuTongException(-102);
		}
	}

	/**
	 * Sends one request, then reads up to reTryCnt+1 responses without resending it; each error or
	 * non-sync frame uses up one attempt. On failure the sizes are cleared so the next send tries
	 * a fresh sync, and -108 is thrown.
	 */
	private void doSync(int reTryCnt,final int timeoutMs) throws IOException,
			BaiFuTongException, CommException {
		// retry count
		int count = 0;
		int ret = -1;
		AppDebug.d(TAG, "try do sync...");
		comm.reset();
		sendSyncReq();
		do {
			try {
				ret = recvSyncResp(timeoutMs);
				if (ret == 0) {// sucess
					AppDebug.d(TAG, "do sync sucess");
					return;
				}
			} catch (IOException e) {
				//retry
				AppDebug.w(TAG, "IOException: " + e.getMessage() + "continue to recv sync resp");
				e.printStackTrace();
			} catch (BaiFuTongException e) {
				// retry
				AppDebug.w(TAG, "BaiFuTongException: " + e.getMessage() + "continue to recv sync resp");
				e.printStackTrace();
			}

			if (count++ >= reTryCnt) {// sync fail 
				AppDebug.e(TAG, "reach max retry conuts, do sync fail throw PROTO_SYNC_FAIL");
				clientPackSize = -1;
				clientFrameSize = -1;
				throw new BaiFuTongException(-108);
			}else{
				AppDebug.w(TAG, "第 "+count+" 次同步");
			}
		} while (true);
	}

	/**
	 * Connects on every call, and syncs first if the sizes are unknown. A failed sync or a package
	 * larger than clientPackSize stops the send. An empty array sends nothing and returns.
	 */
	private void sendImpl(byte[] sendData,final int timeoutMs ) throws IOException,BaiFuTongException, CommException {
		comm.connect();
		if (clientPackSize <= 0 || clientFrameSize <= 0) {
			try {
				doSync(DEFAULT_RETRY_COUNT,timeoutMs);
			}  catch (BaiFuTongException e) {
				// close socket
				e.printStackTrace();
				AppDebug.e(TAG, "BaiFuTongException: " +e.getMessage());
				comm.disconnect();
					throw e;
			}
		}
		if (sendData.length > clientPackSize) {
			 throw new BaiFuTongException(-103);
		}

		currentFrameNum = 0;
		AppDebug.d(TAG, "begin send data...");

		byte[] temp;
		boolean isLastFrame = true;
		int index = 0;
	
		// Only logged. For 2500 bytes with frame size 1024 it gives 3: frames 1 and 2 carry 1024
		// bytes and are marked continue, and frame 3 carries 452 and is marked end.
		int frameCount = (sendData.length + clientFrameSize - 1)
				/ clientFrameSize;
		AppDebug.d(TAG,"this package include : " + frameCount +" frame");


		while (index < sendData.length) {// 发送一个包的所有frame
			
			currentFrameNum++;
			// The comparison is strict, so with 2048 bytes the second 1024-byte frame is taken
			// here as the last one and marked end.
			if (index + clientFrameSize < sendData.length) {
				temp = new byte[clientFrameSize];
				System.arraycopy(sendData, index, temp, 0, clientFrameSize);
				index += clientFrameSize;
				isLastFrame = false;
			} else {
				AppDebug.d(TAG,"last remain bytes = "+(sendData.length-index));
				temp = new byte[sendData.length - index];
				System.arraycopy(sendData, index, temp, 0,sendData.length - index);
				index += (sendData.length - index);
				isLastFrame = true;
			}

			try {
				int ret = sendFrame(temp, isLastFrame,timeoutMs);
				if (ret ==0){
					if(!isLastFrame){
						continue;
					}else{
						AppDebug.d(TAG,"send package: "+currentPackNum +" sucess");
						return;
					}
				} //return 0 means send one 
				else if (ret<0){//同步
					AppDebug.w(TAG, "try resend whole package");
					// The sync may have changed clientFrameSize, so the package is re-sliced from
					// the start with the new size.
					index = 0;
					currentFrameNum = 0;
					continue;
				}
				
			} catch (BaiFuTongException e) {
				// close socket
				e.printStackTrace();
				AppDebug.e(TAG, "BaiFuTongException: " +e.getMessage());
				comm.disconnect();
				throw e;
			} 
		}
	}

	/**
	 * Frames are numbered from 1 and no sync is run first, so currentPackNum must already match
	 * the sender. Each body is added to a text form with Convert.bcd2Str, and the whole is
	 * converted back to bytes with Convert.str2Bcd.
	 */
	private byte[] recvImpl(final int timeoutMs) throws IOException,BaiFuTongException, CommException {
		AppDebug.d(TAG, "begin to recv data");
		
		String dataStr = "";

		FrameData data = new FrameData();
		// Starting true makes the loop read at least one frame.
		data.hasNextFrame = true;
		currentFrameNum = 0;

		try {
			while (data.hasNextFrame) {
		
				currentFrameNum++;
				recvFrame(data,timeoutMs);
				dataStr += Convert.bcd2Str(data.data);
			}

			currentPackNum++;
			// Puts the counter back to the data base when it reaches zero, so it stays clear of
			// the control-frame numbers.
			if (currentPackNum == 0) { // reset currentPageNum
				AppDebug.w(TAG, "reset currentPageNum");
				currentPackNum = MSG_PAGE_NO_BASE;
			}
			AppDebug.d(TAG, "++++++++++++++++++Recved Package++++++++++++++++++++");
			AppDebug.d(TAG, "total len: " +dataStr.length()/2);
			AppDebug.d(TAG, "recved data : " + dataStr);
			AppDebug.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++");
			return Convert.str2Bcd(dataStr);

		} catch (BaiFuTongException e) {
			// close socket
			e.printStackTrace();
			AppDebug.e(TAG, "BaiFuTongException: " +e.getMessage());
			// Both protocol and I/O failures drop the link, so the next send reconnects.
			comm.disconnect();
			throw e;
		}catch (IOException e) {
			// close socket
			e.printStackTrace();
			AppDebug.e(TAG, "IOException: " + e.getMessage());
			comm.disconnect();
			throw e;
		} 



	}

	
	
}
