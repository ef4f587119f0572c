/*
 * Keeps one push socket link alive and answers the server over it. request() starts the heartbeat
 * looper thread and waits for its handler. It then connects to an endpoint from loadBalance and
 * sends a HANDSHAKE PDU, waiting on handshakeLock until handshakeAck sets handshaked and notifies.
 * Incoming bytes are decoded into PDUs with the per-instance key and dispatched; WAKE_UP messages
 * go to the registration service and are answered with an ack carrying a status and error code.
 * close() broadcasts a network-state change, clears the handshake and may ask the registration
 * service to start again.
 */
package com.rallerex.android.push.transceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallerex.android.push.Device;
import com.rallerex.android.push.api.PushSettings;
import com.rallerex.android.push.loadbalance.RandomLoadBalance;
import com.rallerex.android.push.util.StringUtils;
import com.rallerex.push.tool.DeviceUUID;
import com.rallerex.push.tool.UserConnectUtil;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

class PushTransceiver extends PushSocketChannel implements Transceiver {

	/**
	 * Timeout passed to sendStart when close() restarts the link for a user whose connect flag is
	 * set.
	 */
	private static final int DEFAULT_ACTIVE_TIMEOUT = 30000;
	/**
	 * Static, so it is shared by every instance; validateHandshake accepts only the latest
	 * sequence handed out, so a newer handshake from any instance makes an older pending ack fail.
	 */
	private static final AtomicInteger serialNumber = new AtomicInteger();
	/**
	 * Shared by all instances; notifyAll in handshakeAck wakes every waiting handshake, and each
	 * then re-reads its own handshaked flag.
	 */
	private static final Object handshakeLock = new Object();
	private static final RandomLoadBalance loadBalance = new RandomLoadBalance();

	private final HeartBeatThread heartBeatThread;
	private final RegistrationService registration;
	/**
	 * MD5 of a random UUID, made once per instance; the same bytes go into the handshake payload
	 * and key every PDU encode and decode.
	 */
	private final byte[] key;
	/**
	 * Volatile because handshakeAck sets it on the receiving path while handshake reads it on the
	 * requesting thread after waking.
	 */
	private volatile boolean handshaked = false;
	private Context context;

	public boolean isHeartBeatAck() {
		return heartBeatAck;
	}

	public void setHeartBeatAck(boolean heartBeatAck) {
		this.heartBeatAck = heartBeatAck;
	}

	private boolean heartBeatAck = false;

	public PushTransceiver(RegistrationService registrationService, Context ctx) {
		super( ctx );
		this.context=ctx;
		this.registration = registrationService;
		key = StringUtils.md5(StringUtils.getUUID());
		// Created but not started; request() starts it the first time it finds the link down.
		heartBeatThread = new HeartBeatThread();



	}

	@Override
	public boolean connect() {
		try {
			if (isConnected())
				return true;
			
			if (PushSettings.isDebugMode())
				Log.i("Transceiver", ">> connect()");

			InetSocketAddress endpoint = loadBalance.select(Bundler.getEndpoints());
			connectToServer(endpoint);
			return isConnected();
		} catch (Exception e) {
			e.printStackTrace();
			close();
			return false;
		}
	}

	/**
	 * Returns true at once if already handshaked; otherwise sends one HANDSHAKE and waits at most
	 * getConnectTimeout() for the ack.
	 */
	private boolean handshake() throws InterruptedException {
		if (!handshaked) {
			PDU pdu = new PDU(Command.HANDSHAKE);
			pdu.setPayload(payload());
			pdu.setSequence(serialNumber.incrementAndGet());
			pdu.setMagic((short) 1);

			if (PushSettings.isDebugMode())
				Log.i("Transceiver", ">> handshake() " + pdu);

			if (!write(pdu))
				return false;

			// The flag is read again after waiting. A timeout therefore returns false unless
			// handshakeAck has already set the flag, even if it notified before the wait began.
			synchronized (handshakeLock) {
				handshakeLock.wait(getConnectTimeout());
			}
		}
		return handshaked;
	}

	/**
	 * Throws when Bundler has no device. For example, a 20-byte token gives a 37-byte payload.
	 */
	private byte[] payload() {
		Device device = Bundler.getDevice();
		if (device == null) {
			throw new NullPointerException("Device is null");
		}

		byte[] token = StringUtils.toBytes(device.getToken());
		// 16-byte MD5 key + 1-byte device type + token
		ByteBuffer buffer = ByteBuffer.allocate(16 + 1 + token.length);
		buffer.put(key);
		buffer.put(device.getType());
		buffer.put(token);

		// The capacity equals the bytes put, so the whole backing array is the payload.
		return buffer.array();
	}

	/**
	 * Returns 0 on success and -1 on failure. The -1 makes messageReceived(ByteBuffer) return -1
	 * too. It notifies in both cases, so a waiting handshake wakes early even when the ack is
	 * rejected.
	 */
	private int handshakeAck(PDU pdu) {
		handshaked = validateHandshake(pdu);

		if (handshaked) {
			PDU receipt = new PDU(Command.HANDSHAKE_ACK);
			receipt.setSequence(pdu.getSequence());
			receipt.setStatus((byte) 0x14);
			// The handshake counts only if the receipt was actually written; a write failure
			// closes the link.
			handshaked = write(receipt);

			Log.i("Transceiver",
					">> handshakeAck() " + (handshaked ? "successed!" : "failed!"));

		}

		synchronized (handshakeLock) {
			handshakeLock.notifyAll();
		}

		return handshaked ? 0 : -1;
	}

	private boolean validateHandshake(PDU pdu) {
		if (PushSettings.isDebugMode())
			Log.i("Transceiver", ">> handshakeAck() " + pdu);

		boolean isHandshaked = (0x14 == pdu.getStatus() && pdu.getSequence() == serialNumber.get());
		if (!isHandshaked) {
			Log.e("Transceiver", ">> handshakeAck() failed! " + pdu);
			return false;
		}

		return true;
	}

	@Override
	public boolean heartbeat() {
		if (PushSettings.isDebugMode())
			Log.i("Transceiver", "heartbeat: ");
		return write(PDU.HEARTBEAT);
	}

	@Override
	protected int messageReceived(ByteBuffer buffer) throws Exception {
		int bytes = read(buffer);
		if (bytes > 0) {
			active();
			((Buffer) buffer).flip();

			while (buffer.hasRemaining()) {
				PDU pdu = PDUCodec.decode(buffer, key);
				if (pdu == null) {
					break;
				}
				if (-1 == messageReceived(pdu)) {
					return -1;
				}
			}

			// A fully consumed buffer is reset; otherwise compact moves the partial PDU to the
			// front so the next read appends to it.
			if (!buffer.hasRemaining()) {
				((Buffer) buffer).clear();
			} else {
				buffer.compact();
			}
		}
		return bytes;
	}

	/**
	 * Returns 0 after an OK ack, 1 after an error ack, and -1 for a failed handshake or an
	 * unrecognised command, which get no ack.
	 */
	private int messageReceived(PDU pdu) throws Exception {
		if (PushSettings.isDebugMode())
			Log.i("Transceiver", ">> messageReceived() " + pdu);

		Command command = pdu.getCommand();

		byte status = 0x14; // OK
		short magic = 0;

		try {
			switch (command) {
				case HANDSHAKE_ACK:
					return handshakeAck(pdu);
				case HEARTBEAT:
					write(PDU.HEARTBEAT_ACK);
					// Each HEARTBEAT or HEARTBEAT_ACK schedules the next heartbeat 60 s later.
					// request() has waited for HeartBeatThread to make the handler.
					this.handler.sendEmptyMessageDelayed(999, 60 * 1000);
					return 0;
				case HEARTBEAT_ACK:
					this.handler.sendEmptyMessageDelayed(999, 60 * 1000);
					return 0;
				case WAKE_UP:
					// A WAKE_UP that arrives before the handshake completes is refused with
					// HandshakeError and never reaches the registration service.
					if (handshaked) {
						StatusCodes code = registration.onMessage(pdu);
						if (!StatusCodes.NoErrorsEncountered.equals(code)) {
							status = 0x29;
							magic = code.code();
						}
					} else {
						status = 0x29;
						magic = StatusCodes.HandshakeError.code();
					}
					break;
				default:
					return -1;
			}
		} catch (Throwable e) {
			status = 0x29;
			magic = StatusCodes.ProcessingError.code();
			Log.e("Transceiver", ">> messageReceived() Exception " + pdu, e);
		}

		// Reached for WAKE_UP, or for any command whose branch threw.
		PDU ack = new PDU(Command.ack(command));
		ack.setSequence(pdu.getSequence());
		ack.setStatus(status);
		ack.setMagic(magic);
		write(ack);

		return status == 0x14 ? 0 : 1;
	}

	@Override
	public boolean request() {
		try {
			if (!isConnected()) {
				if (!heartBeatThread.isAlive()) {
					heartBeatThread.start();
				}
				// Blocks until HeartBeatThread has assigned handler; after that the latch stays at
				// zero and later calls pass straight through.
				handlerReady.await();
				if (PushSettings.isDebugMode())
					Log.i("Transceiver", ">> request()");

				if (Bundler.getInstance().isAvailable()) {
					if (connect()) {
						if (handshake()) {
							// The first heartbeat goes out immediately. Later ones are rescheduled
							// by incoming heartbeats and acks. A chain left from an earlier link
							// is dropped first.
							this.handler.removeMessages(999);
							this.handler.sendEmptyMessage(999);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Intent intentBroadcast = new Intent("com.rallerex.android.push.action.NETWORK_STATE_CHANGE");
			intentBroadcast.putExtra("KEY_STATUS_CODE", 0);
			intentBroadcast.setPackage(this.context.getPackageName());
			this.context.sendBroadcast(intentBroadcast);

			close();
		}
		return false;
	}

	/**
	 * Returns false without sending when not connected; an encode or send exception closes the
	 * link.
	 */
	private boolean write(PDU pdu) {
		try {
			if (PushSettings.isDebugMode())
				Log.i("Transceiver", ">> write() " + pdu);

			if (isConnected()) {
				ByteBuffer buffer = PDUCodec.encode(pdu, key);
				write(buffer);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
		return false;
	}

	@Override
	public void close() {
		Intent intentBroadcast = new Intent("com.rallerex.android.push.action.NETWORK_STATE_CHANGE");
		intentBroadcast.putExtra("KEY_STATUS_CODE", 2);
		intentBroadcast.setPackage(this.context.getPackageName());
		this.context.sendBroadcast(intentBroadcast);

		super.close();
		handshaked = false;

		boolean push = UserConnectUtil.getUserConnect(DeviceUUID.getMyUUID(context));
		if(push) {
			PushSDK.getInstance(context).getRegistrationService().sendStart(true, DEFAULT_ACTIVE_TIMEOUT);
		}
	}

	private Handler handler;
	private final CountDownLatch handlerReady = new CountDownLatch(1);

	/**
	 * Hosts a Looper so that message 999 runs heartbeat() on this thread, delayed or not.
	 */
	class HeartBeatThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();//子线程初始化 Looper

			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 999:
							heartbeat();
							break;
						default:
					}
				}
			};
			// Counted down only after handler is assigned, so a thread returning from await() sees
			// a non-null handler.
			handlerReady.countDown();
			Looper.loop();
		}
	}
}
