// Stand-in for the push server of the app's push SDK (com.rallerex.android.push): the HTTPS registration
// calls /athena/psh/* (self-signed certificate made with keytool at start) and the socket protocol of
// com.rallerex.android.push.transceiver (handshake carrying the 16-byte session key, heartbeats, WAKE_UP
// carrying a message to a connected device). Loopback, free ports. Cached messages (queryCacheInfo) are
// loaded from stubs/server/push.json.
package com.symetor.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps every piece of state in static collections guarded by one shared lock; HTTPS handler
 * threads and per-connection socket threads write to that state and call notifyAll, while test
 * methods such as awaitDevice and awaitAck wait on the same lock until their condition holds or
 * the timeout passes. start() has to run before the metadata methods, because those read the ports
 * from the running servers. A device counts as connected only after the device answers the
 * server's HANDSHAKE_ACK with its own matching ACK. From then on, both sides XOR every frame
 * payload except HANDSHAKE with the session key. When a token connects again, the newer link
 * replaces the older one, and the older one is closed.
 */
public final class PushServer {

    /** The data file, relative to the project's base dir (where tests and the start command run). */
    private static final String DATA_FILE = "stubs/server/push.json";

    // wire codes of the socket protocol
    static final byte HANDSHAKE = 0x01, HANDSHAKE_ACK = 0x02, HEARTBEAT = 0x03, HEARTBEAT_ACK = 0x04,
            WAKE_UP = 0x05, WAKE_UP_ACK = 0x06;
    static final byte OK = 0x14, ERROR = 0x29;
    static final int HEADER = 12, MAX_FRAME = 64 * 1024;

    /** An ack of a WAKE_UP as the device sent it. */
    public static final class Ack {
        public final String deviceToken;
        public final int sequence;
        public final byte status;
        public final short magic;

        Ack(String deviceToken, int sequence, byte status, short magic) {
            this.deviceToken = deviceToken;
            this.sequence = sequence;
            this.status = status;
            this.magic = magic;
        }

        public boolean ok() {
            return status == OK;
        }

        @Override
        public String toString() {
            return "Ack{" + deviceToken + ", seq=" + sequence + ", status=0x" + Integer.toHexString(status & 0xff)
                    + ", magic=" + magic + "}";
        }
    }

    private static HttpsServer https;
    private static ServerSocket socketServer;
    private static final Object lock = new Object();
    private static final List<Object[]> received = new ArrayList<>(); // {path, fields}
    private static final Map<String, Connection> devices = new LinkedHashMap<>(); // token -> handshaked link
    private static final Set<Connection> connections = new LinkedHashSet<>();
    private static final Map<String, Integer> heartbeats = new HashMap<>();
    private static final List<Ack> acks = new ArrayList<>();
    private static final Map<String, Set<String>> bindings = new HashMap<>(); // userName -> device tokens
    private static final Map<String, Set<String>> groups = new HashMap<>(); // userName -> groups
    private static final List<JsonObject> cache = new ArrayList<>(); // {userName, ID, data}
    private static int nextSequence = 1000;

    private PushServer() {
    }

    /** Starts both servers once (loopback, free ports). */
    public static synchronized void start() {
        if (https != null) {
            return;
        }
        try {
            reset();
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            https.createContext("/athena/psh/", PushServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "push-https-stand-in")));
            https.start();

            socketServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(PushServer::acceptLoop, "push-socket-stand-in").start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int httpsPort() {
        return https.getAddress().getPort();
    }

    private static int socketPort() {
        return socketServer.getLocalPort();
    }

    /** Value for the app's "endpoint" meta-data: Base64 of the JSON endpoint list of the socket server. */
    public static String endpointMetaData() {
        return metaData(socketPort());
    }

    /** Value for the app's "regServer" meta-data: Base64 of the JSON endpoint list of the HTTPS server. */
    public static String regServerMetaData() {
        return metaData(httpsPort());
    }

    private static String metaData(int port) {
        String json = "[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"weight\":1,\"available\":true}]";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Forgets requests, acks, heartbeats, bindings and groups; reloads the message cache from the data file. */
    public static void reset() {
        synchronized (lock) {
            received.clear();
            acks.clear();
            heartbeats.clear();
            bindings.clear();
            groups.clear();
            cache.clear();
            try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
                JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement e : data.getAsJsonArray("cache")) {
                    cache.add(e.getAsJsonObject());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The top-level fields (as text) of each request body received at a path ending with pathSuffix, in order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> requests(String pathSuffix) {
        synchronized (lock) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Object[] r : received) {
                if (((String) r[0]).endsWith(pathSuffix)) {
                    list.add(new LinkedHashMap<>((Map<String, String>) r[1]));
                }
            }
            return list;
        }
    }

    /** Device tokens with a handshaked connection. */
    public static List<String> connectedDevices() {
        synchronized (lock) {
            return new ArrayList<>(devices.keySet());
        }
    }

    /** Waits up to timeoutMillis for a handshaked connection of the device. */
    public static boolean awaitDevice(String deviceToken, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (!devices.containsKey(deviceToken)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    /** HEARTBEATs received from the device (over all its connections). */
    public static int heartbeats(String deviceToken) {
        synchronized (lock) {
            Integer n = heartbeats.get(deviceToken);
            return n == null ? 0 : n;
        }
    }

    /**
     * Sends WAKE_UP carrying the message (JSON text) to the device's connection. Returns the frame's
     * sequence, or -1 when the device is not connected.
     */
    public static int sendMessage(String deviceToken, String message) {
        Connection c;
        int seq;
        synchronized (lock) {
            c = devices.get(deviceToken);
            if (c == null) {
                return -1;
            }
            seq = nextSequence++;
        }
        try {
            c.send(WAKE_UP, OK, (short) 0, seq, message.getBytes(StandardCharsets.UTF_8));
            return seq;
        } catch (IOException e) {
            c.close();
            return -1;
        }
    }

    /** Waits up to timeoutMillis for the device's ack of the WAKE_UP with that sequence; null if none came. */
    public static Ack awaitAck(String deviceToken, int sequence, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (true) {
                for (Ack a : acks) {
                    if (a.deviceToken.equals(deviceToken) && a.sequence == sequence) {
                        return a;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lock.wait(left);
            }
        }
    }

    /** Closes every device connection from the server side (as a server restart would). */
    public static void dropConnections() {
        List<Connection> all;
        synchronized (lock) {
            all = new ArrayList<>(connections);
        }
        for (Connection c : all) {
            c.close();
        }
    }

    // ---------------------------------------------------------------- HTTPS registration

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("push-stand-in").toFile();
        File store = new File(dir, "push.p12");
        char[] pass = "stand-in".toCharArray();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "push", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // the JVM's first TLS provider: under Robolectric that is Conscrypt, with which the JDK's own
        // provider cannot set up its EC groups
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            JsonElement v = e.getValue();
            fields.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        JsonObject answer;
        synchronized (lock) {
            received.add(new Object[] { path, fields });
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
            lock.notifyAll();
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonObject answer(String call, JsonObject body) {
        String userName = text(body, "userName");
        String deviceToken = text(body, "deviceToken");
        switch (call) {
            case "bindUda": {
                if (deviceToken.isEmpty()) {
                    return status(400, "deviceToken不能为空");
                }
                if (text(body, "pkgName").isEmpty()) {
                    return status(400, "pkgName不能为空");
                }
                String brand = text(body, "brand");
                // a vendor channel needs the vendor's token
                if ((brand.startsWith("HUAWEI") || brand.startsWith("XIAOMI")) && text(body, "qtToken").isEmpty()) {
                    return status(400, "qtToken不能为空");
                }
                bindings.computeIfAbsent(userName, k -> new LinkedHashSet<>()).add(deviceToken);
                return status(200, null);
            }
            case "unbindUda": {
                Set<String> tokens = bindings.get(userName);
                if (tokens == null || !tokens.remove(deviceToken)) {
                    return status(400, "设备未绑定该用户");
                }
                return status(200, null);
            }
            case "bindUser": {
                JsonElement list = body.get("groupList");
                if (userName.isEmpty() || list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
                    return status(400, "groupList不能为空");
                }
                for (JsonElement g : list.getAsJsonArray()) {
                    groups.computeIfAbsent(userName, k -> new LinkedHashSet<>()).add(g.getAsString());
                }
                return status(200, null);
            }
            case "unbindUser": {
                Set<String> set = groups.get(userName);
                if (set == null || !set.remove(text(body, "group"))) {
                    return status(400, "用户不在该组");
                }
                return status(200, null);
            }
            case "queryCacheInfo": {
                JsonArray records = new JsonArray();
                for (JsonObject item : cache) {
                    if (item.get("userName").getAsString().equals(userName)) {
                        JsonObject msg = new JsonObject();
                        msg.add("data", item.get("data"));
                        JsonObject record = new JsonObject();
                        record.addProperty("ID", item.get("ID").getAsInt());
                        record.addProperty("MSG", msg.toString());
                        records.add(record);
                    }
                }
                JsonObject answer = status(200, null);
                answer.add("records", records);
                return answer;
            }
            default:
                return null;
        }
    }

    private static JsonObject status(int status, String errors) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("success", status == 200);
        if (errors != null) {
            o.addProperty("errors", errors);
        }
        return o;
    }

    private static String text(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---------------------------------------------------------------- socket protocol

    private static void acceptLoop() {
        while (true) {
            try {
                Socket s = socketServer.accept();
                s.setTcpNoDelay(true);
                Connection c = new Connection(s);
                synchronized (lock) {
                    connections.add(c);
                }
                daemon(c::run, "push-link-stand-in").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One device link: frames are int length, byte command, byte status, short magic, int sequence, payload. */
    private static final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private byte[] key;
        private String token;
        private boolean acked; // our HANDSHAKE_ACK went out, waiting for the device's receipt
        private int handshakeSequence;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try {
                while (true) {
                    int length = in.readInt();
                    if (length < HEADER || length > MAX_FRAME) {
                        break;
                    }
                    byte command = in.readByte();
                    byte status = in.readByte();
                    short magic = in.readShort();
                    int seq = in.readInt();
                    byte[] payload = new byte[length - HEADER];
                    in.readFully(payload);
                    if (command != HANDSHAKE && key != null) {
                        payload = xor(payload, key);
                    }
                    if (!onFrame(command, status, magic, seq, payload)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // link closed
            }
            close();
        }

        private boolean onFrame(byte command, byte status, short magic, int seq, byte[] payload) throws IOException {
            switch (command) {
                case HANDSHAKE: {
                    if (payload.length <= 17) {
                        send(HANDSHAKE_ACK, ERROR, (short) 1, seq, new byte[0]);
                        return false;
                    }
                    key = Arrays.copyOfRange(payload, 0, 16);
                    token = new String(payload, 17, payload.length - 17, StandardCharsets.UTF_8);
                    handshakeSequence = seq;
                    acked = true;
                    send(HANDSHAKE_ACK, OK, (short) 0, seq, new byte[0]);
                    return true;
                }
                case HANDSHAKE_ACK: {
                    // the device's receipt of our ack completes the handshake
                    if (!acked || seq != handshakeSequence || status != OK) {
                        return false;
                    }
                    Connection old;
                    synchronized (lock) {
                        old = devices.put(token, this);
                        lock.notifyAll();
                    }
                    if (old != null && old != this) {
                        old.close();
                    }
                    return true;
                }
                case HEARTBEAT: {
                    synchronized (lock) {
                        heartbeats.merge(token == null ? "" : token, 1, Integer::sum);
                        lock.notifyAll();
                    }
                    send(HEARTBEAT_ACK, OK, (short) 0, 0, new byte[0]);
                    return true;
                }
                case HEARTBEAT_ACK:
                    return true;
                case WAKE_UP_ACK: {
                    synchronized (lock) {
                        acks.add(new Ack(token, seq, status, magic));
                        lock.notifyAll();
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        void send(byte command, byte status, short magic, int seq, byte[] payload) throws IOException {
            byte[] body = command == HANDSHAKE || key == null ? payload : xor(payload, key);
            synchronized (out) {
                out.writeInt(HEADER + body.length);
                out.writeByte(command);
                out.writeByte(status);
                out.writeShort(magic);
                out.writeInt(seq);
                out.write(body);
                out.flush();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            synchronized (lock) {
                connections.remove(this);
                if (token != null && devices.get(token) == this) {
                    devices.remove(token);
                }
                lock.notifyAll();
            }
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] r = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            r[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
