/*
 * Checks the rules the push client stands on, using Robolectric. PushManager.endpoints turns
 * Base64 JSON into a validated endpoint list, and RandomLoadBalance picks from that list by
 * weight. PushManager.validate signs accepted extras, and PDUCodec frames and keys commands. A
 * live socket exchange then shows PushTransceiver completing a handshake whose ack arrives in two
 * reads. The tests share two pieces of state: the static local sign, which
 * validateChecksAppkeyAndSigns clears first, and the Bundler binding, which the socket test
 * releases in its finally block.
 */
package com.rallerex.android.push.transceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.rallerex.android.push.Device;
import com.rallerex.android.push.Endpoint;
import com.rallerex.android.push.api.PushManager;
import com.rallerex.android.push.loadbalance.RandomLoadBalance;
import com.rallerex.android.push.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepalpush.LitePalApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the push jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * Encodes the JSON as UTF-8 Base64 without line breaks, which is the form both
     * PushManager.endpoints and the "endpoint" extra of validate take.
     */
    private static String b64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void endpointsParseValidateAndDropUnavailable() {
        // The second entry has available false, so it is dropped and only a.example on port 5000
        // is left; that one entry is enough for a non-null list.
        List<Endpoint> ok = PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000,\"weight\":2},"
                + "{\"host\":\"b.example\",\"port\":5001,\"weight\":1,\"available\":false}]"));
        assertEquals(1, ok.size());
        assertEquals("a.example", ok.get(0).getHost());
        assertEquals(5000, ok.get(0).getPort());

        // one bad entry rejects the whole list
        assertNull(PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000},{\"host\":\"b.example\",\"port\":70000}]")));
        // An empty host invalidates the whole list, just as the out-of-range port 70000 on the
        // line above does.
        assertNull(PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000},{\"host\":\"\",\"port\":5001}]")));
        // A negative weight is refused, while weight 0 is accepted (see
        // weightedChoiceFollowsWeights).
        assertNull(PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000,\"weight\":-1}]")));
        // An element that is not an object, here the number 7, also rejects the list.
        assertNull(PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000},7]")));
        // nothing available, or nothing readable
        assertNull(PushManager.endpoints(b64("[{\"host\":\"a.example\",\"port\":5000,\"available\":false}]")));
        // The top level must be a JSON array; a single object gives null.
        assertNull(PushManager.endpoints(b64("{\"host\":\"a.example\"}")));
        // Input that is not Base64 at all gives null instead of throwing, and so does a null
        // string on the next line.
        assertNull(PushManager.endpoints("%%%"));
        assertNull(PushManager.endpoints(null));
    }

    @Test
    public void weightedChoiceFollowsWeights() {
        RandomLoadBalance balance = new RandomLoadBalance();
        // With weights 0 and 3, the weight-0 entry must never be picked, so all 50 draws land on
        // port 5001.
        List<Endpoint> list = PushManager.endpoints(b64("[{\"host\":\"127.0.0.1\",\"port\":5000,\"weight\":0},"
                + "{\"host\":\"127.0.0.1\",\"port\":5001,\"weight\":3}]"));
        for (int i = 0; i < 50; i++) {
            assertEquals(5001, balance.select(list).getPort());
        }
        Set<Integer> seen = new HashSet<>();
        // When every weight is 0, selection must still spread over the entries: 200 draws are
        // expected to reach both ports.
        List<Endpoint> zero = PushManager.endpoints(b64("[{\"host\":\"127.0.0.1\",\"port\":5000,\"weight\":0},"
                + "{\"host\":\"127.0.0.1\",\"port\":5001,\"weight\":0}]"));
        for (int i = 0; i < 200; i++) {
            seen.add(balance.select(zero).getPort());
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void validateChecksAppkeyAndSigns() {
        Application app = RuntimeEnvironment.getApplication();
        PushManager manager = PushManager.getInstance(app);
        String endpoint = b64("[{\"host\":\"127.0.0.1\",\"port\":5000}]");
        // The accepted appkey is the md5String of the app's own package name; the refused keys
        // below differ only in this value or in the extras.
        String appkey = StringUtils.md5String(app.getPackageName());

        // Clears the stored sign so that the localSign check at the end can only reflect the
        // successful validate call.
        PushManager.clearLocalSign();
        Bundle wrong = extras("tok", endpoint);
        // A key built from another package is refused, and a refused call leaves no "sign" in the
        // bundle.
        assertFalse(manager.validate(app, StringUtils.md5String("other.package"), wrong));
        assertFalse(wrong.containsKey("sign"));
        assertFalse(manager.validate(app, "short", extras("tok", endpoint)));
        // An empty device token is refused, and so is an endpoint list that parses to nothing on
        // the next line.
        assertFalse(manager.validate(app, appkey, extras("", endpoint)));
        assertFalse(manager.validate(app, appkey, extras("tok", b64("[]"))));

        Bundle good = extras("tok", endpoint);
        assertTrue(manager.validate(app, appkey, good));
        // The sign is md5String of a fixed prefix, the token, the Base64 endpoint string and the
        // appkey joined in that order, for example "com.rallerex.pushservice.tok" + endpoint +
        // appkey; the same value is also kept as the local sign.
        assertEquals(StringUtils.md5String("com.rallerex.pushservice.tok" + endpoint + appkey), good.getString("sign"));
        assertEquals(good.getString("sign"), PushManager.localSign());
    }

    /**
     * Builds the two extras validate reads: device_token and the Base64 endpoint list.
     */
    private static Bundle extras(String token, String endpoint) {
        Bundle b = new Bundle();
        b.putString("device_token", token);
        b.putString("endpoint", endpoint);
        return b;
    }

    @Test
    public void codecRoundTripKeysPayloadsAndWaitsForWholeFrames() {
        byte[] key = StringUtils.md5("session");
        PDU wake = new PDU(Command.WAKE_UP);
        wake.setSequence(42);
        wake.setMagic((short) 7);
        wake.setPayload("{\"msgId\":1}".getBytes(StandardCharsets.UTF_8));
        // Frames the wake-up with the session key; the assertion below requires that the payload
        // text does not appear in clear in the encoded bytes.
        ByteBuffer frame = PDUCodec.encode(wake, key);
        byte[] wire = new byte[frame.remaining()];
        frame.get(wire);
        assertFalse(new String(wire, StandardCharsets.UTF_8).contains("msgId"));

        PDU hs = new PDU(Command.HANDSHAKE);
        hs.setPayload(key);
        ByteBuffer hsFrame = PDUCodec.encode(hs, key);
        byte[] hsWire = new byte[hsFrame.remaining()];
        hsFrame.get(hsWire);
        // the handshake carries the key in clear: the server learns it from there
        assertArrayEquals(key, Arrays.copyOfRange(hsWire, PDUCodec.HEADER_LENGTH, hsWire.length));

        // Puts two frames back to back in one buffer; each decode call must consume exactly one
        // frame and leave the next in place.
        ByteBuffer two = ByteBuffer.allocate(wire.length + hsWire.length);
        two.put(wire).put(hsWire).flip();
        PDU back = PDUCodec.decode(two, key);
        assertEquals(Command.WAKE_UP, back.getCommand());
        assertEquals(42, back.getSequence());
        assertEquals(7, back.getMagic());
        // The decoded status is 0x14 even though the test never set one on the wake-up PDU.
        assertEquals(0x14, back.getStatus());
        assertArrayEquals(wake.getPayload(), back.getPayload());
        // The second decode yields the handshake, whose payload is the key itself; after it the
        // buffer is empty.
        assertArrayEquals(key, PDUCodec.decode(two, key).getPayload());
        assertFalse(two.hasRemaining());

        // A frame one byte short decodes to null with the position restored to 0, so a caller can
        // append the missing bytes and decode again from the start.
        ByteBuffer part = ByteBuffer.wrap(wire, 0, wire.length - 1);
        assertNull(PDUCodec.decode(part, key));
        assertEquals(0, part.position());
        // Three bytes cannot even hold the 4-byte length that opens a frame, and this also gives
        // null.
        assertNull(PDUCodec.decode(ByteBuffer.wrap(wire, 0, 3), key));

        byte[] unknown = wire.clone();
        // Byte 4, right after the length, holds the command; 0x7f matches none, so decode throws
        // IllegalArgumentException instead of returning null.
        unknown[4] = 0x7f;
        try {
            PDUCodec.decode(ByteBuffer.wrap(unknown), key);
            throw new AssertionError("unknown command decoded");
        } catch (IllegalArgumentException expected) {
            // the link is closed on it
        }
    }

    /** A server that answers the handshake in two pieces: the transceiver keeps the first for the next read. */
    @Test
    public void handshakeAckSplitAcrossReadsIsReassembled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LitePalApplication.initialize(app);
        // Port 0 lets the OS pick a free port, which is read back with getLocalPort for the
        // endpoint list.
        try (ServerSocket server = new ServerSocket(0)) {
            final List<Object> seen = new ArrayList<>();
            // Holds the peer back until the transceiver has actually read bytes, so the ack really
            // arrives across two separate reads.
            final CountDownLatch firstPieceRead = new CountDownLatch(1);
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The frame's leading int counts the whole frame, itself included, so the
                    // array is sized from it, the length is written back at offset 0, and the rest
                    // is read from offset 4.
                    byte[] hs = new byte[in.readInt()];
                    ByteBuffer.wrap(hs).putInt(hs.length);
                    in.readFully(hs, 4, hs.length - 4);
                    // The handshake travels unkeyed, so it is decoded with a null key, and the
                    // session key is the first 16 bytes of its payload.
                    PDU handshake = PDUCodec.decode(ByteBuffer.wrap(hs), null);
                    byte[] key = Arrays.copyOfRange(handshake.getPayload(), 0, 16);
                    PDU ack = new PDU(Command.HANDSHAKE_ACK);
                    ack.setSequence(handshake.getSequence());
                    ByteBuffer out = PDUCodec.encode(ack, key);
                    OutputStream os = s.getOutputStream();
                    // Sends only the first 5 bytes, the length plus the command byte, so the
                    // device cannot decode a whole frame yet.
                    os.write(out.array(), 0, 5);
                    os.flush();
                    // Gives up after 20 s instead of hanging if the transceiver never reads the
                    // first piece.
                    if (!firstPieceRead.await(20, TimeUnit.SECONDS)) {
                        throw new IllegalStateException("the first piece was not read");
                    }
                    os.write(out.array(), 5, out.limit() - 5);
                    os.flush();
                    // The device's receipt is read as exactly 12 bytes and decoded with the
                    // session key.
                    byte[] receipt = new byte[12];
                    in.readFully(receipt);
                    synchronized (seen) {
                        seen.add(PDUCodec.decode(ByteBuffer.wrap(receipt), key));
                    }
                    // Blocks until the device sends more or closes, which keeps the socket open
                    // while the test reads its result.
                    in.read();
                } catch (Exception e) {
                    synchronized (seen) {
                        seen.add(e);
                    }
                }
            });
            peer.start();
            // Binds the device and a one-entry endpoint list pointing at the local server before
            // request() runs.
            Bundler.bind(new Device("split-token", Device.TYPE_ANDROID),
                    PushManager.endpoints(b64("[{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}]")));
            // Overrides read only to release the latch on the first read that returns data, and
            // passes the byte count through unchanged.
            PushTransceiver transceiver = new PushTransceiver(new RegistrationService(app), app) {
                @Override
                protected int read(ByteBuffer buf) throws IOException {
                    int bytes = super.read(buf);
                    if (bytes > 0) {
                        firstPieceRead.countDown();
                    }
                    return bytes;
                }
            };
            try {
                assertTrue(transceiver.request());
                // the peer then reads the device's receipt of the ack
                for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                    synchronized (seen) {
                        if (!seen.isEmpty()) {
                            break;
                        }
                    }
                }
                synchronized (seen) {
                    // The receipt must be a PDU carrying HANDSHAKE_ACK; if the peer recorded an
                    // exception instead, the cast fails and the test fails with it.
                    assertEquals(Command.HANDSHAKE_ACK, ((PDU) seen.get(0)).getCommand());
                }
            } finally {
                // Unbinds and closes in finally so that a failed assertion does not leave the
                // binding or socket behind for later tests.
                Bundler.unbind();
                transceiver.close();
            }
        }
    }
}
