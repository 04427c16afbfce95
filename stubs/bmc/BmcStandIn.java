// A plain stand-in for the BMC device, for tests and manual runs; it follows the project's BMC contract.
// IPMI v1.5 on UDP 623, Redfish on HTTPS 443, KVM on TCP 5900 and virtual media on TCP 623.
// Run: java stubs/bmc/BmcStandIn.java [--ip ADDR] [--user NAME] [--password PW] [--mel FILE]
//      [--stunnel N] [--guid-type N] [--lockdown] [--no-dump-service] [--media IMAGE]
package com.velvera.bmcstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;

public class BmcStandIn {
    private static final int IPMI_PORT = 623, HTTPS_PORT = 443, KVM_PORT = 5900, MEDIA_PORT = 623;

    private String ip = "127.0.0.1", user = "ADMIN", password = "ADMIN", melFile, media;
    private int stunnel, guidType;
    private boolean lockdown, dumpService = true;

    private final SecureRandom random = new SecureRandom();
    private final byte[] guid = new byte[16];
    private volatile byte[] mel = new byte[0];
    private volatile byte[] lastDump;
    private byte[] certPem;
    private SSLContext ssl;
    // IPMI: temporary session id -> challenge; session id -> next outbound sequence number
    private final Map<Integer, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicInteger> sessions = new ConcurrentHashMap<>();
    // Redfish: token -> session id; issued KVM logins as "user password"
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextRedfishId = new AtomicInteger(1);
    private final Set<String> kvmLogins = ConcurrentHashMap.newKeySet();

    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private HttpsServer https;

    public BmcStandIn(String... settings) {
        for (int i = 0; i < settings.length; i++) {
            String s = settings[i];
            if (s.equals("--lockdown")) {
                lockdown = true;
            } else if (s.equals("--no-dump-service")) {
                dumpService = false;
            } else if (i + 1 < settings.length && s.matches("--(ip|user|password|mel|stunnel|guid-type|media)")) {
                String v = settings[++i];
                if (s.equals("--ip")) ip = v;
                else if (s.equals("--user")) user = v;
                else if (s.equals("--password")) password = v;
                else if (s.equals("--mel")) melFile = v;
                else if (s.equals("--media")) media = v;
                else if (s.equals("--stunnel")) stunnel = Integer.parseInt(v);
                else guidType = Integer.parseInt(v);
            } else {
                throw new IllegalArgumentException("unknown or incomplete setting: " + s);
            }
        }
        if (guidType < 0 || guidType > 19) throw new IllegalArgumentException("--guid-type must be 0 to 19");
        if (stunnel < 0 || stunnel > 255) throw new IllegalArgumentException("--stunnel must be 0 to 255");
    }

    public static void main(String[] args) throws Exception {
        BmcStandIn bmc;
        try {
            bmc = new BmcStandIn(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        bmc.start();
        System.out.println("BMC stand-in listening on " + bmc.ip + " (IPMI 623/udp, Redfish 443, KVM 5900, virtual media 623)");
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        if (melFile != null) mel = Files.readAllBytes(new File(melFile).toPath());
        random.nextBytes(guid);
        guid[15] = (byte) guidType;
        makeCertificate();
        InetAddress addr = InetAddress.getByName(ip);
        try {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(addr, IPMI_PORT));
            open.add(udp);
            daemon("ipmi", () -> ipmiLoop(udp));

            https = HttpsServer.create(new InetSocketAddress(addr, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(r -> daemon("redfish", r)); // a daemon thread per exchange
            https.createContext("/", this::redfish);
            https.start();

            listen(addr, KVM_PORT, stunnel > 0, false);
            listen(addr, MEDIA_PORT, stunnel == 9 || stunnel == 11 || stunnel == 13, true);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        if (https != null) https.stop(0);
        for (Closeable c : open) close(c);
        open.clear();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // Self-signed RSA certificate for CN=<ip>, made with the JDK's keytool in a temporary folder.
    private void makeCertificate() throws Exception {
        File dir = Files.createTempDirectory("bmc-stand-in").toFile();
        File store = new File(dir, "bmc.p12");
        char[] pass = hex(16).toCharArray();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "bmc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + ip, "-ext", "SAN=IP:" + ip, "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            String b64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(ks.getCertificate("bmc").getEncoded());
            certPem = ("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    // ---- IPMI v1.5 over LAN ----

    private void ipmiLoop(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] out = ipmiPacket(Arrays.copyOf(buf, in.getLength()));
                if (out != null) udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) return;
            } catch (RuntimeException ignored) {
                // malformed packet: dropped
            }
        }
    }

    // Parses one datagram and builds the answer; null drops it.
    private byte[] ipmiPacket(byte[] p) {
        // Only RMCP class 7 (IPMI) with sequence 0xFF is taken here. An ASF presence ping, which
        // IPMI v1.5 BMCs answer over RMCP, is dropped in this stub without a reply.
        if (p.length < 14 || p[0] != 6 || p[1] != 0 || (p[2] & 0xFF) != 0xFF || p[3] != 7) return null;
        // The inbound session sequence number is never checked; outside a session it is only
        // echoed back. An IPMI v1.5 BMC instead rejects numbers that fall outside a window around
        // the last one it accepted.
        int authType = p[4] & 0xFF, seq = le4(p, 5), sid = le4(p, 9), off = 13;
        byte[] authCode = null;
        if (authType != 0) {
            authCode = Arrays.copyOfRange(p, 13, 29);
            off = 29;
        }
        int len = p[off] & 0xFF;
        byte[] m = Arrays.copyOfRange(p, off + 1, off + 1 + len);
        if (len < 7 || off + 1 + len > p.length || sum(m, 0, 3) != 0 || sum(m, 3, len) != 0) return null;
        int netFn = (m[1] & 0xFF) >> 2, cmd = m[5] & 0xFF;
        byte[] r = ipmiCommand(authType, sid, authCode, netFn, cmd, Arrays.copyOfRange(m, 6, len - 1));
        if (r == null) return null;

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(p, 0, 5); // RMCP header and auth type, as the request had them
        AtomicInteger out = sessions.get(sid);
        writeLe4(b, out != null && authType == 4 ? out.getAndIncrement() : seq);
        writeLe4(b, sid);
        if (authCode != null) b.write(authCode, 0, 16);
        byte[] msg = new byte[7 + r.length];
        msg[0] = (byte) 0x81;
        msg[1] = (byte) ((netFn | 1) << 2);
        msg[2] = (byte) -sum(msg, 0, 2);
        msg[3] = 0x20;
        msg[4] = (byte) (m[4] & 0xFC);
        msg[5] = (byte) cmd;
        System.arraycopy(r, 0, msg, 6, r.length); // completion code, data
        msg[msg.length - 1] = (byte) -sum(msg, 3, msg.length - 1);
        b.write(msg.length);
        b.write(msg, 0, msg.length);
        return b.toByteArray();
    }

    // Answers [completion code, data...]; null drops the request.
    private byte[] ipmiCommand(int authType, int sid, byte[] authCode, int netFn, int cmd, byte[] d) {
        // Only the straight-password auth type 4 can pass here. IPMI v1.5 also defines MD2 and MD5
        // auth codes, which this stub never accepts, and a request with no auth is answered only
        // for Get System GUID.
        boolean goodPassword = authType == 4 && Arrays.equals(authCode, pad16(password));
        boolean inSession = goodPassword && sessions.containsKey(sid);
        if (netFn == 6 && cmd == 0x37) { // Get System GUID
            return authType == 0 || inSession ? answer(0, guid) : null;
        }
        if (netFn == 6 && cmd == 0x39) { // Get Session Challenge: auth type, user name (16)
            if (d.length < 17) return answer(0xC7);
            // The requested auth type in d[0] is ignored here, while a v1.5 BMC refuses auth types
            // that it does not support.
            if (!new String(d, 1, 16, StandardCharsets.UTF_8).replace("\0", "").equals(user)) return answer(0x81);
            int temp = newId(challenges.keySet());
            byte[] challenge = new byte[16];
            random.nextBytes(challenge);
            challenges.put(temp, challenge);
            return answer(0, le4(temp), challenge);
        }
        if (netFn == 6 && cmd == 0x3A) { // Activate Session: auth type, privilege, challenge (16), outbound seq (4)
            if (d.length < 22) return answer(0xC7);
            byte[] challenge = challenges.get(sid);
            if (!goodPassword || challenge == null || !Arrays.equals(challenge, Arrays.copyOfRange(d, 2, 18))) {
                return answer(0xD4);
            }
            challenges.remove(sid);
            int id = newId(sessions.keySet());
            sessions.put(id, new AtomicInteger(le4(d, 18)));
            // The requested privilege in d[1] is ignored, and the answer always reports level 4,
            // administrator, as the maximum, whereas an IPMI BMC limits it to what the user is
            // allowed.
            return answer(0, new byte[] {4}, le4(id), le4(1), new byte[] {4});
        }
        if (!inSession) return null;
        if (netFn == 6 && cmd == 0x3C) { // Close Session: session id (4)
            if (d.length < 4) return answer(0xC7);
            return answer(sessions.remove(le4(d, 0)) != null ? 0 : 0x87);
        }
        if (netFn != 0x30) return answer(0xC1);
        switch (cmd) {
            case 0x70: // Get Port
                if (d.length < 1) return answer(0xC7);
                int index = d[0] & 0xFF;
                int port = index == 2 ? KVM_PORT : index == 3 || index == 0x12 ? MEDIA_PORT : -1;
                return port < 0 ? answer(0xCC) : answer(0, new byte[] {(byte) port, (byte) (port >> 8)});
            case 0x71: // Get Stunnel Version
                return answer(0, new byte[] {(byte) stunnel});
            case 0x72: // File Download: opcode, offset (4), max length (1)
                if (d.length < 6) return answer(0xC7);
                byte[] file = d[0] == 0x16 ? mel : d[0] == 0x17 ? certPem : null;
                if (file == null) return answer(0xCC);
                int from = Math.min(Math.max(le4(d, 1), 0), file.length);
                // the message length is one byte: at most 243 file bytes fit beside the header
                int n = Math.min(Math.min(d[5] & 0xFF, 243), file.length - from);
                return answer(0, le4(file.length), Arrays.copyOfRange(file, from, from + n));
            case 0x73: // Clear Syslog (the in-memory MEL only)
                mel = new byte[0];
                return answer(0);
            case 0x74: // Get System Lockdown
                return answer(0, new byte[] {(byte) (lockdown ? 1 : 0)});
            case 0x75: // Get Product Key Activation: never activated
                return answer(0, new byte[] {0});
            default:
                return answer(0xC1);
        }
    }

    private int newId(Set<Integer> used) {
        int id;
        do {
            id = random.nextInt();
        } while (id == 0 || used.contains(id));
        return id;
    }

    private static byte[] answer(int cc, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(cc);
        for (byte[] part : parts) b.write(part, 0, part.length);
        return b.toByteArray();
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i];
        return s & 0xFF;
    }

    private static int le4(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static byte[] le4(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void writeLe4(ByteArrayOutputStream b, int v) {
        b.write(le4(v), 0, 4);
    }

    private static byte[] pad16(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 16);
    }

    // ---- Redfish over HTTPS ----

    private void redfish(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            // "//redfish/..." parses as an authority, so take the raw text when there is no scheme
            String path = uri.getScheme() == null ? uri.toString() : uri.getRawPath();
            path = path.replaceAll("[?#].*", "").replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            String method = ex.getRequestMethod(), body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String sessionsPath = "/redfish/v1/SessionService/Sessions", dumps = "/redfish/v1/DumpService";

            if (method.equals("POST") && path.equals(sessionsPath)) {
                if (!user.equals(jsonString(body, "UserName")) || !password.equals(jsonString(body, "Password"))) {
                    send(ex, 401, "{\"error\":\"wrong user name or password\"}");
                    return;
                }
                String id = String.valueOf(nextRedfishId.getAndIncrement()), token = hex(16);
                tokens.put(token, id);
                ex.getResponseHeaders().set("X-Auth-Token", token);
                // A Redfish service also returns a Location header for the new session; this stub
                // sends only X-Auth-Token and an Id in the body.
                send(ex, 201, "{\"Id\":\"" + id + "\"}");
            } else if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BMC\"");
                send(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (method.equals("DELETE") && path.startsWith(sessionsPath + "/")) {
                String id = path.substring(sessionsPath.length() + 1);
                boolean ended = tokens.values().remove(id);
                send(ex, ended ? 200 : 404, ended ? "{\"Id\":\"" + id + "\"}" : "{\"error\":\"no such session\"}");
            } else if (method.equals("GET") && path.equals("/redfish/v1/Systems/1")) {
                send(ex, 200, "{\"@odata.id\":\"/redfish/v1/Systems/1\",\"Id\":\"1\",\"Name\":\"System\"}");
            } else if (method.equals("GET") && path.equals("/redfish/v1/Managers/1/Oem/KVMLogin")) {
                String kvmUser = "kvm" + hex(4), kvmPassword = hex(8);
                kvmLogins.add(kvmUser + " " + kvmPassword);
                send(ex, 200, "{\"UserName\":\"" + kvmUser + "\",\"Password\":\"" + kvmPassword + "\"}");
            } else if (!dumpService || !path.startsWith(dumps)) {
                send(ex, 404, "{\"error\":\"not found\"}");
            } else if (method.equals("GET") && path.equals(dumps)) {
                send(ex, 200, "{\"@odata.id\":\"/redfish/v1/DumpService\",\"Id\":\"DumpService\",\"ServiceEnabled\":true}");
            } else if (method.equals("POST") && path.equals(dumps + "/Actions/DumpService.CreateDump")) {
                String type = jsonString(body, "DumpType");
                if (!"Host Dump".equals(type)) {
                    send(ex, 400, "{\"error\":\"unsupported DumpType\"}");
                    return;
                }
                lastDump = crashDump(type);
                send(ex, 200, "{\"DumpType\":\"Host Dump\",\"Size\":" + lastDump.length + "}");
            } else if (method.equals("POST") && path.equals(dumps + "/Dumps/HostCrashDump/Actions/Dump.Download")) {
                byte[] dump = lastDump;
                if (dump == null) {
                    send(ex, 404, "{\"error\":\"no dump made\"}");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, dump.length);
                ex.getResponseBody().write(dump);
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (token != null && tokens.containsKey(token)) return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    // The string value of "key" in a flat JSON object, or null.
    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    // A gzipped ustar archive holding one text file that records the dump type and the time.
    private static byte[] crashDump(String type) throws IOException {
        long now = System.currentTimeMillis();
        byte[] text = ("DumpType: " + type + "\nTime: " + Instant.ofEpochMilli(now) + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] h = new byte[512];
        tarField(h, 0, "crashdump.txt");
        tarField(h, 100, "0000644");
        tarField(h, 108, "0000000");
        tarField(h, 116, "0000000");
        tarField(h, 124, String.format("%011o", text.length));
        tarField(h, 136, String.format("%011o", now / 1000));
        Arrays.fill(h, 148, 156, (byte) ' '); // checksum counts as spaces while summing
        h[156] = '0';
        tarField(h, 257, "ustar");
        tarField(h, 263, "00");
        int sum = 0;
        for (byte x : h) sum += x & 0xFF;
        tarField(h, 148, String.format("%06o", sum)); // six digits, NUL, space
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(h);
            gz.write(text);
            gz.write(new byte[(512 - text.length % 512) % 512 + 1024]); // padding, then two zero blocks
        }
        return out.toByteArray();
    }

    private static void tarField(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
        h[at + b.length] = 0;
    }

    // ---- KVM and virtual media: a line protocol, over TLS when the stunnel version asks for it ----

    private void listen(InetAddress addr, int port, boolean tls, boolean virtualMedia) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, port), 50);
        open.add(server);
        daemon("listen-" + port, () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon("client-" + port, () -> serveLines(s, tls, virtualMedia));
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
    }

    private void serveLines(Socket plain, boolean tls, boolean virtualMedia) {
        try (Socket s = tls ? startTls(plain) : plain) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String[] login = String.valueOf(in.readLine()).split(" ", 3);
            boolean ok = login.length == 3 && login[0].equals("LOGIN")
                    && (login[1].equals(user) && login[2].equals(password) || kvmLogins.contains(login[1] + " " + login[2]));
            out.write(ok ? "OK\n" : "DENIED\n");
            out.flush();
            for (String line; ok && (line = in.readLine()) != null; ) {
                if (virtualMedia && line.trim().equals("STATUS")) {
                    out.write("Device 1 : " + (media == null ? "No disk emulation set." : media + " mounted.") + "\n"
                            + "Device 2 : No disk emulation set.\nEND\n");
                    out.flush();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // probes that connect and close, failed handshakes, dropped clients
        } finally {
            open.remove(plain);
            close(plain); // also when the TLS handshake failed
        }
    }

    private Socket startTls(Socket plain) throws IOException {
        SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        s.setUseClientMode(false);
        s.startHandshake();
        return s;
    }

    // ---- small helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
