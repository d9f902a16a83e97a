/*
 * Stands in for the VPN service's back end, which no one can have: its HTTP API (activate, remain,
 * server list, ping result, connection record) and the VPN endpoints its server list names. Test
 * side only, never compiled into the app. Everything listens on loopback: the API on the port of
 * the manifest's vpn_sdk_api setting, the endpoints on ephemeral ports.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInBackend {
    /** Used when the manifest cannot be read. */
    public static final String DEFAULT_API = "http://127.0.0.1:18089/api/";
    private static StandInBackend instance;

    /** A request the API got: its name (the path after the base), its JSON body and the answer's status. */
    public static class Request {
        public final String name;
        public final JSONObject body;
        public final int status;

        Request(String name, JSONObject body, int status) {
            this.name = name;
            this.body = body;
            this.status = status;
        }
    }

    /** A VPN endpoint: echoes every packet back and keeps what it got. */
    public static class Endpoint {
        public final String host;
        public final String protocol;
        public final int port;
        final List<byte[]> packets = new CopyOnWriteArrayList<>();
        private final java.io.Closeable socket;

        Endpoint(String host, String protocol, int port, java.io.Closeable socket) {
            this.host = host;
            this.protocol = protocol;
            this.port = port;
            this.socket = socket;
        }

        public List<byte[]> getPackets() {
            return new ArrayList<>(packets);
        }

        /** Stops listening, so the endpoint refuses (TCP) or stops answering (UDP). */
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final String basePath;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Endpoint> endpoints = new CopyOnWriteArrayList<>();
    private final List<String> downNames = new CopyOnWriteArrayList<>();
    private JSONArray servers = new JSONArray();

    public static synchronized StandInBackend ensureStarted() {
        if (instance == null) {
            try {
                instance = new StandInBackend(new URL(readApiSetting()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** The vpn_sdk_api value of the manifest Robolectric gives the app (src/main/AndroidManifest.xml). */
    static String readApiSetting() {
        try {
            String manifest = "src/main/AndroidManifest.xml";
            InputStream config = StandInBackend.class.getResourceAsStream("/com/android/tools/test_config.properties");
            if (config != null) {
                Properties properties = new Properties();
                properties.load(config);
                config.close();
                manifest = properties.getProperty("android_merged_manifest", manifest);
            }
            String xml = new String(Files.readAllBytes(new File(manifest).toPath()), "UTF-8");
            Matcher m = Pattern.compile("android:name=\"vpn_sdk_api\"\\s+android:value=\"([^\"]+)\"").matcher(xml);
            return m.find() ? m.group(1) : DEFAULT_API;
        } catch (IOException e) {
            return DEFAULT_API;
        }
    }

    private StandInBackend(URL api) throws IOException {
        basePath = api.getPath().endsWith("/") ? api.getPath() : api.getPath() + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(api.getHost()), api.getPort()), 0);
        server.createContext(basePath, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(daemon()));
        server.start();
        resetServers();
    }

    /**
     * Back to the default list: two US servers, one in GB and one in DE, all reachable, and a JP
     * server whose endpoints refuse.
     */
    public synchronized void resetServers() {
        clearServers();
        addServer("US", "127.0.0.1", 60, true, true, true);
        addServer("US", "127.0.0.2", 40, true, false, true);
        addServer("GB", "127.0.0.3", 50, false, true, true);
        addServer("DE", "127.0.0.4", 30, true, false, true);
        addServer("JP", "127.0.0.5", 20, true, true, false);
    }

    /** Closes every endpoint and empties the list, so tests can build their own. */
    public synchronized void clearServers() {
        for (Endpoint endpoint : endpoints) {
            endpoint.close();
        }
        endpoints.clear();
        servers = new JSONArray();
        downNames.clear();
    }

    /**
     * Adds a server on a loopback host with a TCP and/or a UDP endpoint; a dead server's ports
     * refuse or stay silent.
     */
    public synchronized void addServer(String country, String host, int load, boolean tcp, boolean udp, boolean alive) {
        try {
            JSONObject ports = new JSONObject();
            if (tcp) {
                ports.put("tcp", new JSONArray().put(alive ? openTcp(host).port : deadPort(host, false)));
            }
            if (udp) {
                ports.put("udp", new JSONArray().put(alive ? openUdp(host).port : deadPort(host, true)));
            }
            servers.put(new JSONObject().put("country", country).put("host", host).put("load", load)
                    .put("config", new JSONObject().put("ports", ports)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the API answer 503 for the named request (e.g. "server_list") until the list is reset. */
    public void setDown(String name) {
        downNames.add(name);
    }

    public List<Request> getRequests(String name) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) {
            if (request.name.equals(name)) {
                list.add(request);
            }
        }
        return list;
    }

    public void clearRequests() {
        requests.clear();
    }

    public List<Endpoint> getEndpoints() {
        return new ArrayList<>(endpoints);
    }

    /** The endpoint listening on host, protocol and port, or null. */
    public Endpoint getEndpoint(String host, String protocol, int port) {
        for (Endpoint endpoint : endpoints) {
            if (endpoint.host.equals(host) && endpoint.protocol.equals(protocol) && endpoint.port == port) {
                return endpoint;
            }
        }
        return null;
    }

    /** The packets an endpoint got, in order. */
    public List<byte[]> getPackets(String host, String protocol, int port) {
        Endpoint endpoint = getEndpoint(host, protocol, port);
        return endpoint == null ? new ArrayList<byte[]>() : endpoint.getPackets();
    }

    /** The token the client must send: hex SHA-256 of "package:nonce". */
    static String authToken(String packageName, String nonce) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((packageName + ":" + nonce).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(basePath.length());
        int status = 200;
        JSONObject answer = new JSONObject();
        JSONObject body = null;
        try {
            body = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            if (downNames.contains(name)) {
                status = 503;
            } else if (name.equals("activate")) {
                if (body.optString("app_package_name").isEmpty()) {
                    status = 400;
                } else {
                    String uid = "u" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                    tokens.put(uid, token);
                    answer.put("uid", uid).put("token", token).put("user_id", 0).put("vip", false).put("expired", false);
                }
            } else if (name.equals("ping_result")) {
                answer.put("valid", body.getJSONArray("valid").length()).put("invalid", body.getJSONArray("invalid").length());
            } else if (!token(body).equals(tokens.get(body.optString("uid")))) {
                status = 401;
            } else if (name.equals("remain")) {
                answer.put("remain", 0);
            } else if (name.equals("conn_record")) {
                answer.put("result", "ok");
            } else if (name.equals("server_list")) {
                String expected = authToken(body.getString("app_package_name"), body.getString("nonce"));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                    status = 401;
                } else {
                    synchronized (this) {
                        answer.put("config", new JSONObject().put("ports", new JSONObject())).put("servers", new JSONArray(servers.toString()));
                    }
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        requests.add(new Request(name, body, status));
        byte[] bytes = answer.toString().getBytes("UTF-8");
        if (status == 200 && "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String token(JSONObject body) {
        return body.optString("token", "\u0000");
    }

    /** TCP: each packet is framed as a 2-byte big-endian length and its bytes; each frame is echoed. */
    private Endpoint openTcp(String host) throws IOException {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(host));
        final Endpoint endpoint = new Endpoint(host, "tcp", socket.getLocalPort(), socket);
        endpoints.add(endpoint);
        startDaemon(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        startDaemon(new Runnable() {
                            @Override
                            public void run() {
                                relayTcp(endpoint, client);
                            }
                        });
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        return endpoint;
    }

    private static void relayTcp(Endpoint endpoint, Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                endpoint.packets.add(packet);
                out.writeShort(packet.length);
                out.write(packet);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** UDP: one datagram is one packet, answered by echoing it. */
    private Endpoint openUdp(String host) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
        final Endpoint endpoint = new Endpoint(host, "udp", socket.getLocalPort(), socket);
        endpoints.add(endpoint);
        startDaemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        endpoint.packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                        socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        return endpoint;
    }

    /** A port that was free a moment ago, so nothing listens on it. */
    private static int deadPort(String host, boolean udp) throws IOException {
        if (udp) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
            int port = socket.getLocalPort();
            socket.close();
            return port;
        }
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stand-in-backend");
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static void startDaemon(Runnable runnable) {
        daemon().newThread(runnable).start();
    }
}
