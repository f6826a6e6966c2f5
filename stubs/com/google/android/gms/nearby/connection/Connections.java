// Stand-in for Google Play services (Nearby Connections): two running copies of the app talk over
// TCP on 127.0.0.1, port from the system property "callbreak.nearby.port" (default 47650).
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nearby Connections over loopback TCP. The advertiser (host) listens on the port; discovery
 * keeps trying to connect to it and reports the host once it answers with its name.
 * <p>
 * The host calls each joiner "endpoint-1", "endpoint-2", ... (one per socket); a joiner calls
 * the host "host". Every callback and result arrives on the main looper.
 * <p>
 * Frames: an int length (DataOutputStream.writeInt), then that many bytes: a type byte and its
 * body. Strings and byte arrays inside a body are an int length (-1 for a null array) and the
 * bytes, UTF-8 for strings. HELLO(deviceId, name) host to joiner as it connects;
 * REQUEST(deviceId, name, payload); ACCEPT(payload); REJECT(); MESSAGE(the raw bytes).
 */
public class Connections {

    public interface ConnectionRequestListener {
        void onConnectionRequest(String remoteEndpointId, String remoteDeviceId,
                                 String remoteEndpointName, byte[] payload);
    }

    public interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String serviceId,
                             String endpointName);

        void onEndpointLost(String endpointId);
    }

    public interface MessageListener {
        void onMessageReceived(String endpointId, byte[] payload, boolean isReliable);

        void onDisconnected(String endpointId);
    }

    public interface ConnectionResponseCallback {
        void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
    }

    public static class StartAdvertisingResult {
        private final Status status;

        StartAdvertisingResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "StartAdvertisingResult{" + status + "}";
        }
    }

    public static final String PORT_PROPERTY = "callbreak.nearby.port";
    public static final int DEFAULT_PORT = 47650;

    // Status codes, as the real service numbers them.
    private static final int OK = 0;
    private static final int ERROR = 13;
    private static final int API_NOT_CONNECTED = 17;
    private static final int NETWORK_NOT_CONNECTED = 8000;
    private static final int ALREADY_ADVERTISING = 8001;
    private static final int ALREADY_DISCOVERING = 8002;
    private static final int ALREADY_CONNECTED = 8003;
    private static final int REJECTED = 8004;
    private static final int NOT_CONNECTED_TO_ENDPOINT = 8005;

    // Frame types.
    private static final byte HELLO = 1;
    private static final byte REQUEST = 2;
    private static final byte ACCEPT = 3;
    private static final byte REJECT = 4;
    private static final byte MESSAGE = 5;

    // Peer states.
    private static final int NEW = 0;        // host: answered HELLO; joiner: host found
    private static final int REQUESTED = 1;  // connection request sent / received
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private static final String HOST_ID = "host";
    private static final String DEVICE_ID = "device-" + UUID.randomUUID().toString().substring(0, 8);
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final Map<GoogleApiClient, Session> sessions = new HashMap<>();
    // All writes go through one thread, in order, off the caller's thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon("nearby-writer", r));

    /** Everything one client has open. */
    private static class Session {
        final Map<String, Peer> peers = new LinkedHashMap<>();
        ServerSocket server;
        String hostName;
        ConnectionRequestListener requestListener;
        int nextId = 1;
        volatile Thread discovery;
        String serviceId;
        EndpointDiscoveryListener discoveryListener;
        volatile boolean closed;

        /** Runs r on the main looper, unless the client has disconnected by then. */
        void post(final Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!closed) {
                    r.run();
                }
            });
        }
    }

    /** One socket and what is known about the other side of it. */
    private static class Peer {
        final Session session;
        final String id;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        volatile int state = NEW;
        MessageListener listener;
        ConnectionResponseCallback responseCallback;

        Peer(Session session, String id, Socket socket) throws IOException {
            this.session = session;
            this.id = id;
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(byte type, byte[] body) throws IOException {
            out.writeInt(body.length + 1);
            out.writeByte(type);
            out.write(body);
            out.flush();
        }
    }

    /**
     * The duration and metadata arguments are ignored in this stub, so advertising lasts until it
     * is stopped or the client disconnects, while the real service ends advertising by itself once
     * a nonzero duration has passed.
     */
    public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
            AppMetadata metadata, long duration, ConnectionRequestListener listener) {
        PendingResult<StartAdvertisingResult> result = new PendingResult<>();
        final Session session = session(client);
        int code = OK;
        if (session == null) {
            code = API_NOT_CONNECTED;
        } else {
            synchronized (session) {
                if (session.server != null) {
                    code = ALREADY_ADVERTISING;
                } else {
                    final ServerSocket server = bind();
                    if (server == null) {
                        code = NETWORK_NOT_CONNECTED;
                    } else {
                        session.server = server;
                        session.hostName = name;
                        session.requestListener = listener;
                        daemon("nearby-accept", () -> acceptLoop(session, server)).start();
                    }
                }
            }
        }
        result.setResult(new StartAdvertisingResult(new Status(code)));
        return result;
    }

    /**
     * The duration is ignored here as well, and the service id is only stored and handed back in
     * onEndpointFound: discovery connects to whatever answers on the port with HELLO, whereas the
     * real service only reports endpoints advertising the same service id.
     */
    public PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            long duration, EndpointDiscoveryListener listener) {
        PendingResult<Status> result = new PendingResult<>();
        final Session session = session(client);
        int code = OK;
        if (session == null) {
            code = API_NOT_CONNECTED;
        } else {
            synchronized (session) {
                if (session.discovery != null) {
                    code = ALREADY_DISCOVERING;
                } else {
                    session.serviceId = serviceId;
                    session.discoveryListener = listener;
                    session.discovery = daemon("nearby-discovery", () -> discoveryLoop(session));
                    session.discovery.start();
                }
            }
        }
        result.setResult(new Status(code));
        return result;
    }

    public PendingResult<Status> sendConnectionRequest(GoogleApiClient client, String name,
            String remoteEndpointId, byte[] payload, ConnectionResponseCallback callback,
            MessageListener listener) {
        PendingResult<Status> result = new PendingResult<>();
        Session session = session(client);
        if (session == null) {
            result.setResult(new Status(API_NOT_CONNECTED));
            return result;
        }
        Peer peer;
        synchronized (session) {
            peer = session.peers.get(remoteEndpointId);
            if (peer == null || peer.state == CLOSED) {
                result.setResult(new Status(NOT_CONNECTED_TO_ENDPOINT));
                return result;
            }
            if (peer.state != NEW) {
                result.setResult(new Status(ALREADY_CONNECTED));
                return result;
            }
            peer.state = REQUESTED;
            peer.responseCallback = callback;
            peer.listener = listener;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeString(body, DEVICE_ID);
        writeString(body, name);
        writeBytes(body, payload);
        send(peer, REQUEST, body.toByteArray(), result);
        return result;
    }

    public PendingResult<Status> acceptConnectionRequest(GoogleApiClient client,
            String remoteEndpointId, byte[] payload, MessageListener listener) {
        PendingResult<Status> result = new PendingResult<>();
        Session session = session(client);
        if (session == null) {
            result.setResult(new Status(API_NOT_CONNECTED));
            return result;
        }
        final Peer peer;
        synchronized (session) {
            peer = session.peers.get(remoteEndpointId);
            if (peer == null || peer.state != REQUESTED) {
                result.setResult(new Status(NOT_CONNECTED_TO_ENDPOINT));
                return result;
            }
            peer.state = CONNECTED;
            peer.listener = listener;
        }
        result.setResult(new Status(OK));
        // The ACCEPT goes out after the caller's current main-thread task, so this result reaches
        // the caller before anything the joiner sends in answer.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBytes(body, payload);
        final byte[] bytes = body.toByteArray();
        session.post(() -> send(peer, ACCEPT, bytes, null));
        return result;
    }

    /**
     * Rejects a connection request: the requester's callback gets status 8004, then the socket
     * closes.
     */
    public void b(GoogleApiClient client, String remoteEndpointId) {
        Session session = existing(client);
        if (session == null) {
            return;
        }
        final Peer peer;
        synchronized (session) {
            peer = session.peers.get(remoteEndpointId);
            if (peer == null || (peer.state != NEW && peer.state != REQUESTED)) {
                return;
            }
            peer.state = CLOSED;
            session.peers.remove(remoteEndpointId);
        }
        writer.execute(() -> {
            try {
                peer.write(REJECT, new byte[0]);
            } catch (IOException ignored) {
            }
            close(peer.socket);
        });
    }

    /**
     * Sends a message to a connected endpoint.
     */
    public void a(GoogleApiClient client, String endpointId, byte[] payload) {
        Session session = existing(client);
        if (session == null || payload == null) {
            return;
        }
        Peer peer;
        synchronized (session) {
            peer = session.peers.get(endpointId);
        }
        if (peer != null && peer.state == CONNECTED) {
            send(peer, MESSAGE, payload.clone(), null);
        }
    }

    /**
     * Stops discovery. A host that was found but not asked is let go; a pending or accepted
     * connection stays.
     */
    public void a(GoogleApiClient client, String serviceId) {
        Session session = existing(client);
        if (session == null) {
            return;
        }
        Peer found = null;
        synchronized (session) {
            Thread discovery = session.discovery;
            session.discovery = null;
            if (discovery != null) {
                discovery.interrupt();
            }
            Peer host = session.peers.get(HOST_ID);
            if (host != null && host.state == NEW) {
                host.state = CLOSED;
                session.peers.remove(HOST_ID);
                found = host;
            }
        }
        if (found != null) {
            close(found.socket);
        }
    }

    /**
     * Stops advertising: no new peers, and the ones that have not asked to connect are let go;
     * pending and accepted connections stay.
     */
    public void a(GoogleApiClient client) {
        Session session = existing(client);
        if (session == null) {
            return;
        }
        ServerSocket server;
        List<Peer> dropped = new ArrayList<>();
        synchronized (session) {
            server = session.server;
            session.server = null;
            Iterator<Peer> it = session.peers.values().iterator();
            while (it.hasNext()) {
                Peer peer = it.next();
                if (peer.state == NEW && !peer.id.equals(HOST_ID)) {
                    peer.state = CLOSED;
                    it.remove();
                    dropped.add(peer);
                }
            }
        }
        close(server);
        for (Peer peer : dropped) {
            close(peer.socket);
        }
    }

    /** The client's session, made on first use; null when the client is not connected. */
    private Session session(final GoogleApiClient client) {
        if (client == null || !client.e()) {
            return null;
        }
        synchronized (sessions) {
            Session session = sessions.get(client);
            if (session == null) {
                final Session made = new Session();
                sessions.put(client, made);
                client.addDisconnectHook(() -> closeAll(client, made));
                session = made;
            }
            return session;
        }
    }

    private Session existing(GoogleApiClient client) {
        synchronized (sessions) {
            return sessions.get(client);
        }
    }

    /** GoogleApiClient.c(): closes everything, with no callbacks on this side. */
    private void closeAll(GoogleApiClient client, Session session) {
        synchronized (sessions) {
            sessions.remove(client);
        }
        ServerSocket server;
        Thread discovery;
        List<Peer> peers;
        synchronized (session) {
            session.closed = true;
            server = session.server;
            session.server = null;
            discovery = session.discovery;
            session.discovery = null;
            peers = new ArrayList<>(session.peers.values());
            session.peers.clear();
            for (Peer peer : peers) {
                peer.state = CLOSED;
            }
        }
        if (discovery != null) {
            discovery.interrupt();
        }
        close(server);
        for (Peer peer : peers) {
            close(peer.socket);
        }
    }

    private void send(final Peer peer, final byte type, final byte[] body,
                      final PendingResult<Status> result) {
        writer.execute(() -> {
            try {
                peer.write(type, body);
                if (result != null) {
                    result.setResult(new Status(OK));
                }
            } catch (IOException e) {
                // The reader thread sees the closed socket and reports the loss.
                close(peer.socket);
                if (result != null) {
                    result.setResult(new Status(ERROR));
                }
            }
        });
    }

    private static int port() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    private static ServerSocket bind() {
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            // Only the loopback address is used, so only copies running on the same machine can
            // find each other in this stub; the real service reaches devices on the local network.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()));
            return server;
        } catch (IOException e) {
            close(server);
            return null;
        }
    }

    /** Host: takes each new socket, greets it with HELLO and reads from it. */
    private void acceptLoop(Session session, ServerSocket server) {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                socket.setTcpNoDelay(true);
                String id;
                String name;
                synchronized (session) {
                    id = "endpoint-" + session.nextId++;
                    name = session.hostName;
                }
                final Peer peer = new Peer(session, id, socket);
                ByteArrayOutputStream hello = new ByteArrayOutputStream();
                writeString(hello, DEVICE_ID);
                writeString(hello, name);
                peer.write(HELLO, hello.toByteArray());
                synchronized (session) {
                    if (session.server != server) {
                        throw new IOException("no longer advertising");
                    }
                    session.peers.put(id, peer);
                }
                daemon("nearby-read-" + id, () -> readLoop(peer)).start();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    /** Joiner: tries the host's port every half second while no host is known. */
    private void discoveryLoop(Session session) {
        while (session.discovery == Thread.currentThread()) {
            boolean looking;
            synchronized (session) {
                // At most one host is tracked, always under the fixed id "host", so a second
                // advertiser is never reported; the real service can report several endpoints,
                // each with its own id.
                looking = !session.peers.containsKey(HOST_ID);
            }
            if (looking) {
                findHost(session);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void findHost(final Session session) {
        Socket socket = new Socket();
        try {
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 1000);
            socket.setSoTimeout(2000);
            final Peer peer = new Peer(session, HOST_ID, socket);
            DataInputStream hello = new DataInputStream(new ByteArrayInputStream(readFrame(peer.in)));
            if (hello.readByte() != HELLO) {
                throw new IOException("not a host");
            }
            final String deviceId = readString(hello);
            final String name = readString(hello);
            socket.setSoTimeout(0);
            final EndpointDiscoveryListener listener;
            final String serviceId;
            synchronized (session) {
                if (session.discovery != Thread.currentThread()) {
                    throw new IOException("discovery stopped");
                }
                session.peers.put(HOST_ID, peer);
                listener = session.discoveryListener;
                serviceId = session.serviceId;
            }
            daemon("nearby-read-host", () -> readLoop(peer)).start();
            session.post(() -> {
                if (peer.state != CLOSED) {
                    listener.onEndpointFound(HOST_ID, deviceId, serviceId, name);
                }
            });
        } catch (IOException e) {
            close(socket);
        }
    }

    /** Reads frames from one socket until it closes. */
    private void readLoop(Peer peer) {
        try {
            while (true) {
                handle(peer, new DataInputStream(new ByteArrayInputStream(readFrame(peer.in))));
            }
        } catch (IOException e) {
            lost(peer);
        }
    }

    private void handle(final Peer peer, DataInputStream frame) throws IOException {
        final Session session = peer.session;
        byte type = frame.readByte();
        if (type == REQUEST) {
            final String deviceId = readString(frame);
            final String name = readString(frame);
            final byte[] payload = readBytes(frame);
            final ConnectionRequestListener listener;
            synchronized (session) {
                if (peer.state != NEW || session.server == null) {
                    return;
                }
                peer.state = REQUESTED;
                listener = session.requestListener;
            }
            session.post(() -> listener.onConnectionRequest(peer.id, deviceId, name, payload));
        } else if (type == ACCEPT) {
            final byte[] payload = readBytes(frame);
            synchronized (session) {
                if (peer.state != REQUESTED) {
                    return;
                }
                peer.state = CONNECTED;
            }
            final ConnectionResponseCallback callback = peer.responseCallback;
            session.post(() -> callback.onConnectionResponse(peer.id, new Status(OK), payload));
        } else if (type == REJECT) {
            synchronized (session) {
                if (peer.state != REQUESTED) {
                    return;
                }
                peer.state = CLOSED;
                session.peers.remove(peer.id, peer);
            }
            close(peer.socket);
            final ConnectionResponseCallback callback = peer.responseCallback;
            session.post(() -> callback.onConnectionResponse(peer.id, new Status(REJECTED), null));
        } else if (type == MESSAGE && peer.state == CONNECTED) {
            final byte[] payload = new byte[frame.available()];
            frame.readFully(payload);
            final MessageListener listener = peer.listener;
            // isReliable is always true in this stub, as every message goes over the same TCP
            // socket; the real service reports false for messages that were sent unreliably.
            session.post(() -> listener.onMessageReceived(peer.id, payload, true));
        }
    }

    /** The socket ended. Nothing is told when this side closed it itself. */
    private void lost(final Peer peer) {
        final Session session = peer.session;
        int before;
        boolean discovering;
        synchronized (session) {
            before = peer.state;
            if (before == CLOSED) {
                return;
            }
            peer.state = CLOSED;
            session.peers.remove(peer.id, peer);
            discovering = session.discovery != null;
        }
        close(peer.socket);
        if (before == CONNECTED) {
            final MessageListener listener = peer.listener;
            session.post(() -> listener.onDisconnected(peer.id));
        } else if (before == REQUESTED && peer.responseCallback != null) {
            final ConnectionResponseCallback callback = peer.responseCallback;
            session.post(() -> callback.onConnectionResponse(peer.id, new Status(ERROR), null));
        } else if (before == NEW && peer.id.equals(HOST_ID) && discovering) {
            final EndpointDiscoveryListener listener = session.discoveryListener;
            session.post(() -> listener.onEndpointLost(peer.id));
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    /** A null name goes as "" (the real service would put the device's name there). */
    private static void writeString(ByteArrayOutputStream out, String s) {
        writeBytes(out, (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        int length = bytes == null ? -1 : bytes.length;
        out.write(length >>> 24);
        out.write(length >>> 16);
        out.write(length >>> 8);
        out.write(length);
        if (bytes != null) {
            out.write(bytes, 0, bytes.length);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (length > in.available()) {
            throw new IOException("bad field length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
