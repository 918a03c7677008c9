/*
 * Serves made-up radio answers from the nodes it holds. HTTPS and agent calls read and write each
 * node's settings, a timer pushes invented positions, links and traffic to every subscribed Bayeux
 * session, and stdin commands turn nodes, faults and congestion on and off. http, call, pushAll
 * and command are synchronized on the radio, so only one runs at a time, except while a stalled
 * call waits.
 */
package radio;

import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import static radio.RadioNode.map;

/**
 * A stand-in for the tactical radio (a device) that the app talks to; it is not the real radio.
 * It serves, over TLS with client certificates from certs/, the HTTPS calls of BasicHttpClient,
 * the /agent calls of AgentHttpClient and EncapsulationClient for the nodes it holds, and Bayeux
 * over a WebSocket at /bayeux/websocket as BayeuxClient expects. It keeps what is written.
 * Run: java -cp CLASSES:JARS radio.StandInRadio [httpsPort [bayeuxPort]]
 * System properties: radio.host (127.0.0.1), radio.usb (127.0.0.2: the radio's USB address, where it also
 * answers plain HTTP on port 80), radio.certs (stubs/radio/certs),
 * radio.period (push period, ms, 3000), radio.tls (TLSv1.3,TLSv1.2), radio.stdin (watch: stop when stdin
 * closes; "ignore" to run on). Stdin lines: remove ID, add ID, stream ID on|off, congest, quiet, refuse, accept,
 * silence ID (stops its reports, no removal), drop (closes the Bayeux links), zeroize ID on|off, reset ID
 * (its first values back), fault KEY fail|stall|off (writes of KEY refused, and reads of device/id; calls on KEY
 * answered after 11 s).
 */
public class StandInRadio {
    static final ObjectMapper JSON = new ObjectMapper();
    final Map<String, RadioNode> nodes = new LinkedHashMap<>();
    final RadioNode local;
    final Set<Bayeux> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, RadioNode> pendingWrites = new ConcurrentHashMap<>();
    final Map<String, String> faults = new ConcurrentHashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "radio-push");
        t.setDaemon(true);
        return t;
    });
    /**
     * A fixed seed, so the utilisation reports repeat the same random draws in the same order on
     * every run instead of following real traffic.
     */
    final Random random = new Random(7);
    final AtomicInteger messageId = new AtomicInteger();
    volatile boolean congested, refusing;

    StandInRadio() {
        // The local node must be added first. voiceChannelUsage treats every node after the first
        // as the others and uses the first and third of them.
        local = add(new RadioNode("1001", 1, "TW-850-01", "Command Post", "manet", 41, 0, "Green", 47.3769, 8.5417));
        add(new RadioNode("1002", 2, "TW-400", "Camera North", "manet", 57, 1, "Green",
                47.3842, 8.5431, "video_id0", "ptz_id0", "snapshot_id0")).streaming = true;
        add(new RadioNode("1003", 3, "TW-550-01", "Sensor East", "edge", 63, 1, "Yellow",
                47.3751, 8.5569, "audio_video_id0", "trigger_out_id0", "power_out_id0"));
        add(new RadioNode("1004", 4, "TW-640", "Viewer South", "edge", 300, 2, "Blue",
                47.3668, 8.5392, "ip_device_id0", "audio_ip_id0", "audio_voice_channel_id0"));
    }

    private RadioNode add(RadioNode node) {
        nodes.put(node.id, node);
        return node;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int bayeuxPort = args.length > 1 ? Integer.parseInt(args[1]) : 9900;
        StandInRadio radio = new StandInRadio();
        Server server = radio.start(System.getProperty("radio.host", "127.0.0.1"),
                System.getProperty("radio.usb", "127.0.0.2"), port, bayeuxPort,
                Path.of(System.getProperty("radio.certs", "stubs/radio/certs")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                // stopping anyway
            }
        }));
        System.out.println("radio listening on " + port + " and " + bayeuxPort);
        System.out.flush();
        if (!"ignore".equals(System.getProperty("radio.stdin"))) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                radio.command(line.trim().split("\\s+"));
            }
            System.exit(0);
        }
        server.join();
    }

    /** Serves at host and, as the phone sees the radio over USB, at usbHost, which adds plain HTTP on port 80. */
    Server start(String host, String usbHost, int port, int bayeuxPort, Path certs) throws Exception {
        String password = Files.readString(certs.resolve("radio.password")).trim();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (FileInputStream ca = new FileInputStream(certs.resolve("radio.pem").toFile())) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }
        Server server = new Server();
        ServerConnector plain = new ServerConnector(server, new HttpConnectionFactory());
        plain.setHost(usbHost);
        plain.setPort(80);
        server.addConnector(plain);
        for (String h : new String[] {host, usbHost}) {
            for (int p : new int[] {port, bayeuxPort}) {
                SslContextFactory.Server ssl = new SslContextFactory.Server();
                ssl.setKeyStorePath(certs.resolve("server.p12").toString());
                ssl.setKeyStoreType("PKCS12");
                ssl.setKeyStorePassword(password);
                ssl.setTrustStore(trust);
                ssl.setNeedClientAuth(true);
                ssl.setIncludeProtocols(System.getProperty("radio.tls", "TLSv1.3,TLSv1.2").split(","));
                HttpConfiguration http = new HttpConfiguration();
                SecureRequestCustomizer secure = new SecureRequestCustomizer();
                secure.setSniHostCheck(false);
                http.addCustomizer(secure);
                ServerConnector connector = new ServerConnector(server, ssl, new HttpConnectionFactory(http));
                connector.setHost(h);
                connector.setPort(p);
                server.addConnector(connector);
            }
        }
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(java.time.Duration.ofMinutes(30));
            container.addMapping("/bayeux/websocket", (rq, rs, cb) -> {
                if (!rq.getSubProtocols().isEmpty()) {
                    rs.setAcceptedSubProtocol(rq.getSubProtocols().get(0));
                }
                return new Bayeux();
            });
        });
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request rq, Response rs, Callback cb) throws Exception {
                String body = Content.Source.asString(rq, StandardCharsets.UTF_8);
                Object[] answer = http(rq.getMethod(), rq.getHttpURI().getPath(), body);
                rs.setStatus((Integer) answer[0]);
                rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain; charset=utf-8");
                Content.Sink.write(rs, true, (String) answer[1], cb);
                return true;
            }
        });
        server.setHandler(ws);
        server.start();
        long period = Long.getLong("radio.period", 3000L);
        timer.scheduleAtFixedRate(this::pushAll, period, period, TimeUnit.MILLISECONDS);
        return server;
    }

    /** The calls the app makes on the login host: answers {status, body}. */
    synchronized Object[] http(String method, String path, String body) {
        try {
            if (path.equals("/agent") && method.equals("POST")) {
                List<Object> answers = new ArrayList<>();
                for (Object o : JSON.readValue(body, List.class)) {
                    Map<?, ?> call = (Map<?, ?>) o;
                    URI url = URI.create(String.valueOf(call.get("url")).replace(" ", "%20"));
                    // The node is chosen by matching the call URL's host to a node's 127.0.1.N
                    // host. An unknown host falls back to the local node, not to an error.
                    RadioNode node = local;
                    for (RadioNode n : nodes.values()) {
                        node = n.host.equals(url.getHost()) ? n : node;
                    }
                    Object[] r = call(node, String.valueOf(call.get("method")), url.getPath(),
                            call.get("body") == null ? "" : String.valueOf(call.get("body")));
                    int status = (Integer) r[0];
                    answers.add(status < 300 ? map("id", call.get("id"), "http_status", status, "body", r[1])
                            : map("id", call.get("id"), "http_status", status, "error", r[1]));
                }
                return new Object[] {200, JSON.writeValueAsString(answers)};
            }
            if (path.equals("/tww/network/voice_channel_usage") && method.equals("GET")) {
                return new Object[] {200, JSON.writeValueAsString(voiceChannelUsage())};
            }
            if (path.equals("/raw/device/id") && method.equals("GET")) {
                return faults.containsKey("device/id") ? new Object[] {500, "refused"} : new Object[] {200, local.id};
            }
            if (path.startsWith("/raw/")) {
                return call(local, method, path, body);
            }
        } catch (Exception e) {
            return new Object[] {400, "bad request: " + e.getMessage()};
        }
        return new Object[] {404, "not found"};
    }

    /** One call to a node (agent target or raw path): answers {status, body text}. */
    @SuppressWarnings("unchecked")
    Object[] call(RadioNode node, String method, String path, String body) throws Exception {
        if (!node.present) {
            return new Object[] {504, "node not in the network"};
        }
        if (path.startsWith("/encapsulation/") && method.equals("POST")) {
            Map<String, Object> rq = JSON.readValue(body, Map.class);
            String uri = path.substring("/encapsulation/".length());
            if (uri.isEmpty() && Boolean.TRUE.equals(rq.get("immediate"))) {
                Map<String, Object> data = new LinkedHashMap<>();
                Map<String, Object> errors = new LinkedHashMap<>();
                for (Object key : (List<Object>) rq.get("requests")) {
                    if ("stall".equals(faults.get(key))) {
                        // wait releases the radio's lock, so other calls and pushes go on during
                        // the 11 s stall.
                        wait(11000);
                    }
                    Object value = node.read((String) key);
                    (value == null ? errors : data).put((String) key, value == null ? "not available" : value);
                }
                return ok(map("result", map("data", data, "errors", errors)));
            }
            if (uri.isEmpty()) {
                // Writes take two steps: an empty-path POST returns a short id tied to this node,
                // then a POST to that id carries the data. remove makes each id good for one write
                // only, and only by the same node.
                String id = UUID.randomUUID().toString().substring(0, 8);
                pendingWrites.put(id, node);
                return new Object[] {201, JSON.writeValueAsString(map("uri_path", id))};
            }
            if (pendingWrites.remove(uri) != node) {
                return new Object[] {404, "no such encapsulation"};
            }
            Map<String, Object> data = new LinkedHashMap<>();
            Map<String, Object> errors = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) rq.get("data")).entrySet()) {
                String error = faults.containsKey(e.getKey()) ? "refused" : node.write(e.getKey(), e.getValue());
                if (error != null) {
                    errors.put(e.getKey(), error);
                } else {
                    data.put(e.getKey(), node.read(e.getKey()));
                }
            }
            return ok(map("result", map("data", data), "write_errors", errors));
        }
        String key = path.startsWith("/raw/") ? path.substring(5) : path.substring(1);
        if (key.startsWith("media/") && (key.endsWith("/play") || key.endsWith("/stop")) && method.equals("POST")) {
            // The path must name the node's own media type. For node 1002 that is
            // media/video_id0/play, and a node with no media stream always gets 404.
            if (node.mediaType() == null || !key.equals("media/" + node.mediaType() + key.substring(key.lastIndexOf('/')))) {
                return new Object[] {404, "no such media"};
            }
            node.streaming = key.endsWith("/play");
            pushMedia(node, node.streaming);
            return new Object[] {200, ""};
        }
        if ("stall".equals(faults.get(key))) {
            wait(11000);
        } else if (faults.containsKey(key) && !method.equals("GET")) {
            return new Object[] {500, "refused"};
        }
        if (method.equals("GET")) {
            Object value = node.read(key);
            return value == null ? new Object[] {404, "not found"} : ok(value);
        }
        Object value;
        try {
            value = JSON.readValue(body, Object.class);
        } catch (Exception e) {
            value = body.trim();
        }
        String error = node.write(key, value);
        return error == null ? ok(node.read(key)) : new Object[] {400, error};
    }

    private static Object[] ok(Object value) throws Exception {
        return new Object[] {200, value instanceof String ? (String) value : JSON.writeValueAsString(value)};
    }

    Map<String, Object> voiceChannelUsage() {
        List<Object> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        int count = local.channelCount();
        int channel = Integer.parseInt(String.valueOf(local.cfg.get("tww/voice_channel")));
        List<RadioNode> others = new ArrayList<>(nodes.values()).subList(1, nodes.size());
        // Channel use here follows the clock, not real talkers. The first other node talks on the
        // local channel during every other 10-second window, and the third always holds
        // (channel+2) mod count, started 42 s ago. With channel "0" and 8 channels that is channel
        // 2.
        if ((now / 10000) % 2 == 0 && others.get(0).present) {
            active.add(map("source_id", others.get(0).id, "index", channel, "start_time", now - now % 10000));
        }
        active.add(map("source_id", others.get(2).id, "index", (channel + 2) % count, "start_time", now - 42000));
        return map("voice_channel_count", count, "active_channels", active);
    }

    /** One push cycle: node additions (local first), links, utilisation, stream starts. */
    synchronized void pushAll() {
        try {
            for (RadioNode n : nodes.values()) {
                if (n != local && n.present) {
                    n.heading = (n.heading + 7) % 360;
                    n.lat += 0.00002 * Math.cos(Math.toRadians(n.heading));
                    n.lon += 0.00002 * Math.sin(Math.toRadians(n.heading));
                    n.speed = 1.2;
                }
            }
            List<String> frames = new ArrayList<>();
            for (RadioNode n : nodes.values()) {
                if (n.present) {
                    frames.add(event("/pli/node/additions", map("unit_id", n.id, "network_id", local.id,
                            "base_url", n.baseUrl(), "configuration_base_url", n.baseUrl(),
                            "status", n.status(), "location", n.location())));
                }
            }
            for (RadioNode n : nodes.values()) {
                if (n != local && n.present) {
                    double dy = (n.lat - local.lat) * 111000, dx = (n.lon - local.lon) * 75000;
                    frames.add(event("/pli/link/additions", map("source_id", local.id, "destination_id", n.id,
                            "link_quality", (95 - n.hops * 20) / 100.0, "distance", Math.round(Math.hypot(dx, dy)),
                            "distance_quality", 0.9, "link_quality_color", n.quality, "range_confidence", 90,
                            "source_range_error", 5, "destination_range_error", 5, "expected_update_period", 30,
                            "age", "0")));
                }
            }
            List<Object> reports = new ArrayList<>();
            List<RadioNode> all = new ArrayList<>(nodes.values());
            // Congestion gives 70 reports of 0.25 each. Otherwise there are 2 to 4 reports, each
            // lasting 0.05 to 0.34.
            for (int i = 0, k = congested ? 70 : 2 + random.nextInt(3); i < k; i++) {
                RadioNode from = all.get(random.nextInt(all.size()));
                reports.add(map("source_id", from.id, "destination_id", all.get(random.nextInt(all.size())).id,
                        "start_time", System.currentTimeMillis() - random.nextInt(3000),
                        "duration", congested ? 0.25 : (5 + random.nextInt(30)) / 100.0,
                        "priority", i % 3 == 0 ? "high" : "normal"));
            }
            frames.add(event("/network/information/data_channel_utilization", map("data_channels", 4, "reports", reports)));
            for (RadioNode n : nodes.values()) {
                if (n.present && n.streaming) {
                    frames.add(event("/events/media/stream/start", n.media()));
                }
            }
            // One batch, as a Bayeux server may deliver them: [a,b] + [c] -> [a,b,c]
            String batch = "[" + frames.stream().map(f -> f.substring(1, f.length() - 1))
                    .collect(java.util.stream.Collectors.joining(",")) + "]";
            for (Bayeux b : sessions) {
                if (b.subscribed) {
                    b.send(batch);
                }
            }
        } catch (Exception e) {
            System.err.println("radio: push failed: " + e);
        }
    }

    void pushMedia(RadioNode node, boolean start) throws Exception {
        broadcast(event(start ? "/events/media/stream/start" : "/events/media/stream/stop", node.media()));
    }

    void broadcast(String frame) {
        for (Bayeux b : sessions) {
            if (b.subscribed) {
                b.send(frame);
            }
        }
    }

    String event(String channel, Object data) throws Exception {
        return JSON.writeValueAsString(List.of(map("channel", channel, "data", data,
                "id", String.valueOf(messageId.incrementAndGet()))));
    }

    /** A stdin command, for tests that want removals, stream stops or a congested network. */
    synchronized void command(String[] c) {
        try {
            RadioNode n = c.length > 1 ? nodes.get(c[1]) : null;
            if (c[0].equals("remove") && n != null && n != local) {
                n.present = false;
                broadcast(event("/pli/node/removals", map("unit_id", n.id, "network_id", local.id)));
            } else if (c[0].equals("add") && n != null) {
                n.present = true;
            } else if (c[0].equals("stream") && n != null && n.mediaType() != null && c.length > 2) {
                n.streaming = c[2].equals("on");
                pushMedia(n, n.streaming);
            } else if (c[0].equals("silence") && n != null && n != local) {
                n.present = false;
            } else if (c[0].equals("drop")) {
                sessions.forEach(b -> b.session.close());
            } else if (c[0].equals("congest") || c[0].equals("quiet")) {
                congested = c[0].equals("congest");
            } else if (c[0].equals("zeroize") && n != null && c.length > 2) {
                n.zeroized = c[2].equals("on");
            } else if (c[0].equals("reset") && n != null) {
                // A fresh radio supplies the first values. putAll only overwrites those keys, so
                // keys written since that are not among them stay.
                n.cfg.putAll(new StandInRadio().nodes.get(n.id).cfg);
            } else if (c[0].equals("fault") && c.length > 2) {
                if (c[2].equals("off")) {
                    faults.remove(c[1]);
                } else {
                    faults.put(c[1], c[2]);
                }
            } else if (c[0].equals("refuse") || c[0].equals("accept")) {
                refusing = c[0].equals("refuse");
            } else if (!c[0].isEmpty()) {
                System.err.println("radio: unknown command " + String.join(" ", c));
                return;
            }
            System.out.println("radio: done " + String.join(" ", c));
        } catch (Exception e) {
            System.err.println("radio: " + e);
        }
    }

    /** One Bayeux client on the WebSocket: meta replies, subscriptions and published messages. */
    public class Bayeux implements Session.Listener.AutoDemanding {
        volatile Session session;
        volatile boolean subscribed;
        String clientId;
        int connects;

        @Override
        public void onWebSocketOpen(Session s) {
            session = s;
            sessions.add(this);
        }

        @Override
        public void onWebSocketClose(int code, String reason, org.eclipse.jetty.websocket.api.Callback done) {
            sessions.remove(this);
            done.succeed();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onWebSocketText(String text) {
            try {
                Object parsed = JSON.readValue(text, Object.class);
                for (Object o : parsed instanceof List ? (List<Object>) parsed : List.of(parsed)) {
                    handle((Map<String, Object>) o);
                }
            } catch (Exception e) {
                System.err.println("radio: bad Bayeux message: " + e);
            }
        }

        void handle(Map<String, Object> m) throws Exception {
            String channel = String.valueOf(m.get("channel"));
            Map<String, Object> reply = map("channel", channel, "successful", true);
            if (m.get("id") != null) {
                reply.put("id", m.get("id"));
            }
            Map<String, Object> advice = map("reconnect", "retry", "interval", 0, "timeout", 30000);
            switch (channel) {
                case "/meta/handshake":
                    clientId = UUID.randomUUID().toString().replace("-", "");
                    reply.putAll(map("clientId", clientId, "version", "1.0",
                            "supportedConnectionTypes", List.of("websocket"), "advice", advice));
                    break;
                case "/meta/connect":
                    reply.putAll(map("clientId", clientId, "advice", advice));
                    // Only the first connect is answered at once. Each later reply is held for 25
                    // s before it is sent.
                    if (connects++ > 0) {
                        String held = JSON.writeValueAsString(List.of(reply));
                        timer.schedule(() -> send(held), 25, TimeUnit.SECONDS);
                        return;
                    }
                    break;
                case "/meta/subscribe":
                    // A refused subscribe stops here. An accepted one falls through, so it shares
                    // the unsubscribe reply and sets subscribed to true.
                    if (refusing) {
                        reply.putAll(map("successful", false, "error", "403::subscription refused"));
                        break;
                    }
                case "/meta/unsubscribe":
                    reply.putAll(map("clientId", clientId, "subscription", m.get("subscription")));
                    subscribed = channel.equals("/meta/subscribe");
                    if (subscribed) {
                        timer.schedule(StandInRadio.this::pushAll, 200, TimeUnit.MILLISECONDS);
                    }
                    break;
                case "/meta/disconnect":
                    subscribed = false;
                    break;
                case "/otar/key_petition":
                    Object petition = m.get("data") instanceof Map ? ((Map<?, ?>) m.get("data")).get("id") : null;
                    System.out.println("radio: key petition from " + petition);
                    String material = event("/otar/key_material", map("id", petition, "key_set_name", "KS-1",
                            "protocol_version", "0.9"));
                    // The key material goes after 1 s to every subscribed session, not only to the
                    // one that asked.
                    timer.schedule(() -> broadcast(material), 1, TimeUnit.SECONDS);
                    break;
                default:
                    break;
            }
            send(JSON.writeValueAsString(List.of(reply)));
        }

        synchronized void send(String frame) {
            Session s = session;
            if (s != null && s.isOpen()) {
                s.sendText(frame, org.eclipse.jetty.websocket.api.Callback.NOOP);
            }
        }
    }
}
