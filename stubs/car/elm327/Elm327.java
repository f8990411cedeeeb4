package elm327;

/*
 * STAND-IN for an ELM327 v1.5 OBD-II adapter and for the car's ECUs behind it (a device stand-in,
 * no real hardware). It answers like the adapter: echo on by default and after ATZ, data bytes in
 * hex separated by spaces, lines ending in CR, a blank line and the '>' prompt after every reply,
 * "OK" to AT settings, "NO DATA" when no ECU answers, "?" for what it cannot read, CAN replies of
 * more than 7 bytes printed as ISO-TP multi-frame lines ("00B", "0: ..", "1: .."). Every reply is
 * built from the car file and the request; nothing is canned.
 *
 * Run for the Wi-Fi link:   java stubs/car/elm327/Elm327.java PORT CARFILE   (serves 127.0.0.1:PORT)
 * Use from a test (Bluetooth): Elm327.fromFile(file).serveInBackground(appOutput, appInput)
 *
 * Adapter commands: ATZ/ATWS/ATD reset; ATE0/1 echo, ATH0/1 headers, ATS0/1 spaces, ATL0/1 line
 * feeds; ATSP/ATTP [A]h protocol (0 auto, 1 J1850 PWM, 2 J1850 VPW, 3 ISO 9141, 4/5 KWP2000 5-baud
 * / fast init, 6 CAN 11-bit 500k); ATSH xyz (CAN id) or ATSH xx yy zz (K-line / J1850 header, the
 * middle byte is the target address); ATCRA hhh (only replies from CAN id hhh; ATCRA alone clears);
 * ATIB96 / ATIB10 K-line baud 9600 / 10400; ATI, ATRV, ATDP, ATDPN answer; any other AT -> OK.
 * An empty command repeats the last one.
 *
 * CAR FILE: plain text, '#' starts a comment, words separated by blanks. Identifiers are hex,
 * numbers decimal. Lines after an "ecu" line belong to that ECU.
 *
 *   ecu NAME bus=BUS addr=ADDR kind=KIND [current=REQ,..] [history=REQ,..]
 *       BUS   CAN (ATSP6) | KWP10400 (ATSP5/4) | KWP9600 (ATSP5/4 after ATIB96) | ISO9141 (ATSP3,
 *             10400 baud) | J1850VPW (ATSP2) | J1850PWM (ATSP1). Under ATSP0 (auto) the bus of the
 *             first OBD-capable ECU is used.
 *       ADDR  CAN: the 3-digit request id set by ATSH (the ECU answers from ADDR+8); other buses:
 *             the ECU's address, i.e. the target byte of the header (ATSH81 13 F0 -> 13).
 *       KIND  KWP | UDS | OBD, or KWP+OBD / UDS+OBD. OBD-capable ECUs also answer the functional
 *             address (7DF on CAN, 33 on KWP, 6A on ISO 9141 / J1850, which is also what a
 *             never-set header means).
 *       current=, history=  (KWP) which 13.. requests (hex, no blanks) list the current / history
 *             codes; others get 7F 13 12. Default current=13,13B0,1381,130000
 *             history=1380,1382,13FF00,1300FF.
 *   dtc CODE STATUS           CODE like P0301/C0210/B1650/U0100; STATUS current|history|pending|
 *                             permanent (a code may be listed again with another status)
 *   pid NAME|HEX VALUE..      (OBD) mode 01 value in physical units, e.g. "pid rpm 850",
 *                             "pid o2b1s1 0.45 [trim%]"; raw PIDs take raw byte values, e.g.
 *                             "pid fuelsystem 2 0", "pid 1C 6"; an unlisted hex PID takes raw bytes.
 *   ignition spark|compression   (OBD) monitor layout of 01 01 (default spark)
 *   monitor NAME complete|incomplete   (OBD) a supported monitor: misfire fuel components, and
 *                             spark: catalyst heatedcat evap secondaryair ac o2 o2heater egr, or
 *                             compression: nmhc nox boost exhaustsensor pmfilter egr
 *   freeze CODE NAME=VALUE..  (OBD) a freeze frame (frames 00, 01.. in file order); raw multi-byte
 *                             values comma-separated (fuelsystem=2,0)
 *   mode05 TID O2 VALUE MIN MAX           (OBD, non-CAN) O2 sensor test, raw bytes
 *   mode06 MID TID UASID VALUE MIN MAX    (OBD, CAN) on-board test, raw 16-bit numbers
 *   mode06 TID CID VALUE LIMIT            (OBD, non-CAN) on-board test, raw 16-bit numbers
 *
 * Services. Any ECU on KWP or ISO 9141: 81 -> C1 EF 8F, 82 -> C2.
 *   KWP: 3E / 3E01 -> 7E (3E02 no reply, other 7F 3E 12); 10xx -> 50xx; 13.. -> 53 [count] codes
 *        (count byte always on CAN, on other buses only for 13B0/1380, as the screens' parsers
 *        read); 14.. -> 54.. and clear; 03/07/0A/04 as below.
 *   UDS: 3E00 -> 7E 00 (3E80 no reply); 10xx -> 50xx 00 32 01 F4; 19 02 MASK -> 59 02 FF then
 *        4-byte records (2 code bytes, 00, status: current 09, history 08, pending 04, permanent
 *        08) whose status matches MASK; 19 01 MASK -> count; 14 FF FF FF -> 54 and clear.
 *   OBD (SAE J1979): 01 (PIDs 00/20/40.. bitmaps from the file, 01 from monitors, MIL and code
 *        count, values scaled as J1979 says; on CAN up to 6 PIDs in one request), 02 (freeze
 *        frame: 02 02 00 -> the DTC), 03 (current + history codes), 07 (pending), 0A (permanent),
 *        04 (clear), 05 (non-CAN), 06. DTC lists: CAN "43 count codes.."; other buses one line
 *        per 3 codes "43 c c c" padded with 00 00.
 *   Clearing (04, 14) drops every code but the permanent ones and the freeze frames, and marks
 *   the non-continuous monitors incomplete. Car state is shared by all connections of one
 *   Elm327; adapter settings start afresh on each connection.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Elm327 {

    /** "hex name bytes mult add": raw = value * mult + add; "raw" = bytes as given; "o2" = volts, trim. */
    private static final String[] PIDS = {
        "03 fuelsystem 2 raw", "04 load 1 2.55 0", "05 coolant 1 1 40", "06 stft1 1 1.28 128",
        "07 ltft1 1 1.28 128", "08 stft2 1 1.28 128", "09 ltft2 1 1.28 128",
        "0A fuelpressure 1 0.333333333 0", "0B map 1 1 0", "0C rpm 2 4 0", "0D speed 1 1 0",
        "0E timing 1 2 128", "0F iat 1 1 40", "10 maf 2 100 0", "11 throttle 1 2.55 0",
        "12 secondaryair 1 raw", "13 o2present 1 raw", "14 o2b1s1 2 o2", "15 o2b1s2 2 o2",
        "16 o2b1s3 2 o2", "17 o2b1s4 2 o2", "18 o2b2s1 2 o2", "19 o2b2s2 2 o2", "1A o2b2s3 2 o2",
        "1B o2b2s4 2 o2", "1C obdstandard 1 raw", "1D o2present4 1 raw", "1E auxinput 1 raw",
        "1F runtime 2 1 0", "21 mildistance 2 1 0", "22 railpressure 2 12.658 0",
        "23 railgauge 2 0.1 0", "2C egr 1 2.55 0", "2D egrerror 1 1.28 128",
        "2E evappurge 1 2.55 0", "2F fuellevel 1 2.55 0", "30 warmups 1 1 0",
        "31 distancecleared 2 1 0", "32 evappressure 2 4 0", "33 baro 1 1 0",
        "3C catb1s1 2 10 400", "3D catb2s1 2 10 400", "3E catb1s2 2 10 400", "3F catb2s2 2 10 400",
        "42 voltage 2 1000 0", "43 absload 2 2.55 0", "44 lambda 2 32768 0",
        "45 relthrottle 1 2.55 0", "46 ambient 1 1 40", "47 throttleb 1 2.55 0",
        "48 throttlec 1 2.55 0", "49 pedald 1 2.55 0", "4A pedale 1 2.55 0", "4B pedalf 1 2.55 0",
        "4C throttlecmd 1 2.55 0", "4D miltime 2 1 0", "4E clearedtime 2 1 0", "51 fueltype 1 raw",
        "52 ethanol 1 2.55 0", "5C oiltemp 1 1 40", "5E fuelrate 2 20 0"};
    private static final String[] CONTINUOUS = {"misfire", "fuel", "components"};
    private static final String[] SPARK = {"catalyst", "heatedcat", "evap", "secondaryair", "ac", "o2", "o2heater", "egr"};
    private static final String[] COMPRESSION = {"nmhc", "nox", "-", "boost", "-", "exhaustsensor", "pmfilter", "egr"};
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
        "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
        "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
        "SAE J1939 (CAN 29/250)"};
    private static final String ID = "ELM327 v1.5";

    /** One trouble code with its status. */
    static final class Dtc {
        final int code;
        final String status;
        Dtc(int code, String status) { this.code = code; this.status = status; }
    }

    /** One ECU of the car file. */
    static final class Ecu {
        final String name;
        final int addr, protocol, baud;
        final boolean kwp, uds, obd;
        List<String> current = Arrays.asList("13", "13B0", "1381", "130000");
        List<String> history = Arrays.asList("1380", "1382", "13FF00", "1300FF");
        final List<Dtc> dtcs = new ArrayList<>();
        final Map<Integer, double[]> pids = new LinkedHashMap<>();
        final Map<String, Boolean> monitors = new LinkedHashMap<>();
        final List<Integer> freezeCodes = new ArrayList<>();
        final List<Map<Integer, double[]>> freezeFrames = new ArrayList<>();
        final List<int[]> mode05 = new ArrayList<>(), mode06 = new ArrayList<>();
        boolean compression, cleared;

        Ecu(String[] w) {
            name = w[1];
            Map<String, String> o = new LinkedHashMap<>();
            for (int i = 2; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                if (eq < 1) throw new IllegalArgumentException("expected key=value: " + w[i]);
                o.put(w[i].substring(0, eq).toLowerCase(), w[i].substring(eq + 1).toUpperCase());
            }
            String b = need(o, "bus");
            List<String> buses = Arrays.asList("", "J1850PWM", "J1850VPW", "ISO9141", "", "KWP10400", "CAN", "KWP9600");
            int p = buses.indexOf(b.equals("KWP") ? "KWP10400" : b);
            if (p < 1) throw new IllegalArgumentException("unknown bus " + b);
            baud = p == 7 ? 9600 : 10400;
            protocol = p == 7 ? 5 : p;
            addr = Integer.parseInt(need(o, "addr"), 16);
            String k = need(o, "kind");
            kwp = k.contains("KWP");
            uds = k.contains("UDS");
            obd = k.contains("OBD");
            if (!k.matches("(KWP|UDS|OBD)(\\+(KWP|UDS|OBD))*") || (kwp && uds)) throw new IllegalArgumentException("bad kind " + k);
            if (o.containsKey("current")) current = Arrays.asList(o.get("current").split(","));
            if (o.containsKey("history")) history = Arrays.asList(o.get("history").split(","));
        }

        private static String need(Map<String, String> o, String key) {
            String v = o.get(key);
            if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key + "=");
            return v;
        }

        void add(String[] w) {
            switch (w[0]) {
                case "dtc":
                    String st = w[2].toLowerCase();
                    if (!st.matches("current|history|pending|permanent")) throw new IllegalArgumentException("bad status " + w[2]);
                    dtcs.add(new Dtc(parseDtc(w[1]), st));
                    break;
                case "pid":
                    pids.put(pidOf(w[1]), numbers(w, 2));
                    break;
                case "ignition":
                    compression = w[1].equalsIgnoreCase("compression");
                    break;
                case "monitor":
                    String m = w[1].toLowerCase();
                    if (m.equals("-") || !(Arrays.asList(CONTINUOUS).contains(m) || Arrays.asList(SPARK).contains(m)
                            || Arrays.asList(COMPRESSION).contains(m))) throw new IllegalArgumentException("unknown monitor " + m);
                    monitors.put(m, w[2].equalsIgnoreCase("complete"));
                    break;
                case "freeze":
                    Map<Integer, double[]> f = new LinkedHashMap<>();
                    for (int i = 2; i < w.length; i++) {
                        String[] kv = w[i].split("=", 2);
                        f.put(pidOf(kv[0]), numbers(kv[1].split(","), 0));
                    }
                    freezeCodes.add(parseDtc(w[1]));
                    freezeFrames.add(f);
                    break;
                case "mode05":
                case "mode06":
                    int[] r = new int[w.length - 1];
                    int ids = w[0].equals("mode05") ? 2 : w.length == 7 ? 3 : 2;
                    if (w[0].equals("mode05") ? w.length != 6 : w.length != 7 && w.length != 5)
                        throw new IllegalArgumentException("wrong number of fields");
                    for (int i = 0; i < r.length; i++) r[i] = Integer.parseInt(w[i + 1], i < ids ? 16 : 10);
                    (w[0].equals("mode05") ? mode05 : mode06).add(r);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line " + w[0]);
            }
        }

        /** Codes with any of the statuses, in file order, each once. */
        List<Integer> codes(String... statuses) {
            Set<Integer> s = new LinkedHashSet<>();
            for (Dtc d : dtcs) if (Arrays.asList(statuses).contains(d.status)) s.add(d.code);
            return new ArrayList<>(s);
        }

        void clear() {
            dtcs.removeIf(d -> !d.status.equals("permanent"));
            freezeCodes.clear();
            freezeFrames.clear();
            cleared = true;
        }
    }

    private final List<Ecu> ecus = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private Thread acceptThread;
    private volatile boolean closed;

    // ------------------------------------------------------------------ car file

    public static Elm327 fromFile(File file) throws IOException {
        return fromText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static Elm327 fromText(String text) {
        Elm327 car = new Elm327();
        Ecu ecu = null;
        String[] lines = text.split("\r?\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            w[0] = w[0].toLowerCase();
            try {
                if (w[0].equals("ecu")) {
                    ecu = new Ecu(w);
                    car.ecus.add(ecu);
                } else if (ecu == null) {
                    throw new IllegalArgumentException("no ecu line before this one");
                } else {
                    ecu.add(w);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("car file line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        return car;
    }

    static int parseDtc(String s) {
        s = s.toUpperCase();
        int letter = "PCBU".indexOf(s.charAt(0));
        int rest = Integer.parseInt(s.substring(1), 16);
        if (letter < 0 || s.length() != 5 || rest > 0x3FFF) throw new IllegalArgumentException("bad code " + s);
        return letter << 14 | rest;
    }

    private static String[] pidEntry(int pid) {
        for (String e : PIDS) if (Integer.parseInt(e.substring(0, 2), 16) == pid) return e.split(" ");
        return null;
    }

    private static int pidOf(String key) {
        for (String e : PIDS) {
            String[] f = e.split(" ");
            if (f[1].equalsIgnoreCase(key)) return Integer.parseInt(f[0], 16);
        }
        if (key.matches("[0-9A-Fa-f]{2}")) return Integer.parseInt(key, 16);
        throw new IllegalArgumentException("unknown pid " + key);
    }

    private static double[] numbers(String[] w, int from) {
        if (w.length <= from) throw new IllegalArgumentException("value missing");
        double[] v = new double[w.length - from];
        for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble(w[from + i]);
        return v;
    }

    /** The data bytes of a mode 01/02 PID value, scaled as SAE J1979 says. */
    private static int[] encode(int pid, double[] v) {
        String[] e = pidEntry(pid);
        int n = e == null ? v.length : Integer.parseInt(e[2]);
        int[] out = new int[n];
        if (e == null || e[3].equals("raw")) {
            for (int i = 0; i < n; i++) out[i] = i < v.length ? (int) v[i] & 0xFF : 0;
        } else if (e[3].equals("o2")) {
            out[0] = (int) Math.round(v[0] * 200) & 0xFF;
            out[1] = v.length > 1 ? (int) Math.round(v[1] * 1.28 + 128) & 0xFF : 0xFF;
        } else {
            long raw = Math.round(v[0] * Double.parseDouble(e[3]) + Double.parseDouble(e[4]));
            for (int i = 0; i < n; i++) out[i] = (int) (raw >> (8 * (n - 1 - i))) & 0xFF;
        }
        return out;
    }

    // ------------------------------------------------------------------ serving

    /** Adapter settings of one connection. */
    static final class Session {
        boolean echo = true, headers, spaces = true, linefeeds, headerSet;
        int protocol, header, cra = -1, baud = 10400;
        String last = "";

        void reset() {
            echo = true; headers = false; spaces = true; linefeeds = false; headerSet = false;
            protocol = 0; header = 0; cra = -1; baud = 10400;
        }
    }

    /** Serves one link until end of input or close(): reads commands, writes replies. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        // A real adapter keeps its settings across connections until ATZ, ATD or power loss.
        Session s = new Session();
        StringBuilder cmd = new StringBuilder();
        while (!closed) {
            int b;
            try {
                b = fromApp.read();
            } catch (IOException e) {
                if (!pipeHiccup(e)) break;
                pause();
                continue;
            }
            if (b < 0) break;
            if (b == '\n' || b == 0) continue;
            if (b != '\r') {
                cmd.append((char) b);
                continue;
            }
            String reply = respond(s, cmd.toString());
            cmd.setLength(0);
            if (!send(toApp, reply.getBytes(StandardCharsets.ISO_8859_1))) break;
        }
    }

    /**
     * A java.io pipe complains when the thread that last used the other end has ended, even though
     * the app may use the pipe again from another thread (AsyncTask pool threads come and go).
     */
    private static boolean pipeHiccup(IOException e) {
        String m = String.valueOf(e.getMessage());
        return m.contains("end dead") || m.contains("Pipe broken");
    }

    private static void pause() {
        pause(20);
    }

    private static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    private boolean send(OutputStream out, byte[] bytes) {
        for (int tries = 0; tries < 500 && !closed; tries++) {
            try {
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                if (!pipeHiccup(e)) return false;
                pause();
            }
        }
        return !closed;
    }

    public Thread serveInBackground(final InputStream fromApp, final OutputStream toApp) {
        Thread t = new Thread(new Runnable() {
            public void run() { serve(fromApp, toApp); }
        }, "elm327-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Listens on 127.0.0.1:port (0 = any free port); each connection is served in its own thread. */
    public ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        synchronized (servers) { servers.add(server); }
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (!closed) {
                    try {
                        final Socket c = server.accept();
                        c.setTcpNoDelay(true);
                        synchronized (sockets) { sockets.add(c); }
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    serve(c.getInputStream(), c.getOutputStream());
                                } catch (IOException ignored) {
                                } finally {
                                    try { c.close(); } catch (IOException ignored) { }
                                }
                            }
                        }, "elm327-connection");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        if (server.isClosed()) return;
                    }
                }
            }
        }, "elm327-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server;
    }

    public void close() {
        closed = true;
        synchronized (servers) {
            for (ServerSocket s : servers) try { s.close(); } catch (IOException ignored) { }
        }
        synchronized (sockets) {
            for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/car/elm327/Elm327.java PORT CARFILE");
            System.exit(2);
        }
        Elm327 elm = fromFile(new File(args[1]));
        ServerSocket server = elm.listen(Integer.parseInt(args[0]));
        System.out.println("ELM327 stand-in for " + args[1] + " listening on 127.0.0.1:" + server.getLocalPort());
        elm.acceptThread.join();
    }

    // ------------------------------------------------------------------ adapter

    /** The full text the adapter sends back for one command line (without its CR). */
    String respond(Session s, String raw) {
        String c = raw.replace(" ", "").replace("\t", "").toUpperCase();
        if (c.isEmpty()) c = s.last;
        else s.last = c;
        boolean echo = s.echo;
        List<String> lines;
        if (c.startsWith("AT")) {
            lines = new ArrayList<>();
            lines.add(at(s, c.substring(2)));
        } else if (c.isEmpty() || c.length() % 2 != 0 || !c.matches("[0-9A-F]+")) {
            lines = Arrays.asList("?");
        } else {
            int[] q = new int[c.length() / 2];
            for (int i = 0; i < q.length; i++) q[i] = Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
            synchronized (this) { lines = request(s, q); }
        }
        String text = (echo ? raw + "\r" : "") + String.join("\r", lines) + "\r\r>";
        return s.linefeeds ? text.replace("\r", "\r\n") : text;
    }

    private String at(Session s, String c) {
        if (c.equals("Z") || c.equals("WS") || c.equals("D")) {
            s.reset();
            return c.equals("D") ? "OK" : "\r" + ID;
        }
        if (c.equals("I")) return ID;
        if (c.equals("@1")) return "OBDII to RS232 Interpreter";
        // This is a fixed reading, while the real adapter measures the voltage at its supply pin.
        if (c.equals("RV")) return "12.6V";
        if (c.matches("[EHSL][01]")) {
            boolean on = c.charAt(1) == '1';
            switch (c.charAt(0)) {
                case 'E': s.echo = on; break;
                case 'H': s.headers = on; break;
                case 'S': s.spaces = on; break;
                default: s.linefeeds = on; break;
            }
            return "OK";
        }
        if (c.startsWith("SP") || c.startsWith("TP")) {
            String p = c.substring(2);
            if (p.startsWith("A")) p = p.substring(1);
            if (!p.matches("[0-9A-C]")) return "?";
            s.protocol = Integer.parseInt(p, 16);
            return "OK";
        }
        if (c.startsWith("SH")) {
            String h = c.substring(2);
            if (!h.matches("[0-9A-F]{3}|[0-9A-F]{6}")) return "?";
            s.header = Integer.parseInt(h, 16);
            s.headerSet = true;
            return "OK";
        }
        if (c.startsWith("CRA")) {
            String h = c.substring(3);
            if (!h.matches("|[0-9A-F]{3}|[0-9A-F]{8}")) return "?";
            s.cra = h.isEmpty() ? -1 : (int) Long.parseLong(h, 16);
            return "OK";
        }
        if (c.equals("IB96")) s.baud = 9600;
        if (c.equals("IB10")) s.baud = 10400;
        if (c.equals("AR")) s.cra = -1;
        int p = effectiveProtocol(s);
        if (c.equals("DPN")) return (s.protocol == 0 ? "A" : "") + Integer.toHexString(p).toUpperCase();
        if (c.equals("DP")) return s.protocol == 0 ? (p == 0 ? "AUTO" : "AUTO, " + PROTOCOLS[p]) : PROTOCOLS[s.protocol];
        // The real adapter answers "?" to AT commands it does not know.
        return "OK";
    }

    /** The chosen protocol, or under auto the one of the first OBD-capable ECU (0 if none). */
    private int effectiveProtocol(Session s) {
        // ATSP4 is served as protocol 5, so ATDPN then reports 5 where the real adapter reports 4.
        if (s.protocol != 0) return s.protocol == 4 ? 5 : s.protocol;
        int best = 0;
        // Auto takes the lowest protocol number among OBD ECUs at once, while the real adapter
        // first prints SEARCHING... and tries protocols in turn.
        for (Ecu e : ecus) if (e.obd && (best == 0 || e.protocol < best)) best = e.protocol;
        return best;
    }

    private static int functionalAddress(int protocol) {
        return protocol == 6 ? 0x7DF : protocol == 5 ? 0x33 : 0x6A;
    }

    /** Sends an OBD/diagnostic request on the bus and collects what the ECUs print. */
    private List<String> request(Session s, int[] q) {
        int p = effectiveProtocol(s);
        List<String> out = new ArrayList<>();
        if (p == 0) {
            out.add(s.protocol == 0 ? "UNABLE TO CONNECT" : "NO DATA");
            return out;
        }
        int target = !s.headerSet ? functionalAddress(p) : p == 6 ? s.header & 0x7FF : (s.header >> 8) & 0xFF;
        boolean functional = target == functionalAddress(p);
        for (Ecu e : ecus) {
            if (e.protocol != p) continue;
            if (s.protocol != 0 && (p == 5 || p == 3) && e.baud != s.baud) continue;
            if (e.addr != target && !(functional && e.obd)) continue;
            if (p == 6 && s.cra >= 0 && s.cra != e.addr + 8) continue;
            for (int[] m : answer(e, q, p)) {
                if (p == 6) canLines(s, e.addr + 8, m, out);
                else out.add(kLine(s, p, e.addr, m));
            }
        }
        if (out.isEmpty()) {
            // Like the adapter, wait out the ECU response time (ATST) before saying nobody answered.
            pause(100);
            out.add("NO DATA");
        }
        return out;
    }

    private String bytes(Session s, int[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from && s.spaces) sb.append(' ');
            sb.append(String.format("%02X", i < b.length ? b[i] : 0));
        }
        return sb.toString();
    }

    /** A CAN reply as the ELM prints it: single frame, or length line then numbered frames. */
    private void canLines(Session s, int id, int[] d, List<String> out) {
        String sp = s.spaces ? " " : "";
        String idText = String.format("%03X", id) + sp;
        if (d.length <= 7) {
            out.add(s.headers ? idText + String.format("%02X", d.length) + sp + bytes(s, d, 0, d.length) : bytes(s, d, 0, d.length));
            return;
        }
        if (s.headers) out.add(idText + String.format("%02X", 0x10 | d.length >> 8) + sp + String.format("%02X", d.length & 0xFF) + sp + bytes(s, d, 0, 6));
        else {
            out.add(String.format("%03X", d.length));
            out.add("0:" + sp + bytes(s, d, 0, 6));
        }
        for (int k = 1, i = 6; i < d.length; k++, i += 7) {
            String label = s.headers ? idText + String.format("%02X", 0x20 | (k & 0xF)) : Integer.toHexString(k & 0xF).toUpperCase() + ":";
            out.add(label + sp + bytes(s, d, i, i + 7));
        }
    }

    /** A K-line or J1850 reply line: the data, or with ATH1 header + data + checksum. */
    private String kLine(Session s, int p, int addr, int[] d) {
        if (!s.headers) return bytes(s, d, 0, d.length);
        int tester = s.headerSet ? s.header & 0xFF : 0xF1;
        int[] h = p == 5 ? new int[]{0x80 | d.length, tester, addr} : new int[]{p == 1 ? 0x41 : 0x48, 0x6B, addr};
        int[] m = Arrays.copyOf(h, h.length + d.length + 1);
        System.arraycopy(d, 0, m, 3, d.length);
        int sum = 0, crc = 0xFF;
        for (int i = 0; i < m.length - 1; i++) {
            sum += m[i];
            crc ^= m[i];
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
        }
        m[m.length - 1] = p <= 2 ? ~crc & 0xFF : sum & 0xFF;
        return bytes(s, m, 0, m.length);
    }

    // ------------------------------------------------------------------ ECUs

    private static List<int[]> one(int... b) {
        List<int[]> l = new ArrayList<>();
        l.add(b);
        return l;
    }

    private static final List<int[]> NONE = new ArrayList<>();

    /** The messages an ECU sends for a request (none = silence). */
    private List<int[]> answer(Ecu e, int[] q, int p) {
        int sid = q[0];
        boolean kLine = p == 3 || p == 5;
        if (kLine && sid == 0x81) return one(0xC1, 0xEF, 0x8F);
        if (kLine && sid == 0x82) return one(0xC2);
        if (sid >= 0x01 && sid <= 0x0A && (e.obd || (e.kwp && (sid == 3 || sid == 4 || sid == 7 || sid == 0x0A))))
            return obd(e, q, p);
        if (e.kwp) {
            switch (sid) {
                case 0x3E:
                    if (q.length == 1 || q[1] == 0x01) return one(0x7E);
                    return q[1] == 0x02 ? NONE : one(0x7F, 0x3E, 0x12);
                case 0x10:
                    return q.length < 2 ? one(0x7F, 0x10, 0x13) : one(0x50, q[1]);
                case 0x13: {
                    String req = hex(q);
                    String st = e.current.contains(req) ? "current" : e.history.contains(req) ? "history" : null;
                    if (st == null) return one(0x7F, 0x13, 0x12);
                    List<Integer> codes = e.codes(st);
                    boolean count = p == 6 || req.equals("13B0") || req.equals("1380");
                    List<Integer> r = new ArrayList<>();
                    r.add(0x53);
                    if (count) r.add(codes.size());
                    for (int c : codes) { r.add(c >> 8); r.add(c & 0xFF); }
                    return one(toArray(r));
                }
                case 0x14: {
                    e.clear();
                    int[] r = q.clone();
                    r[0] = 0x54;
                    return one(r);
                }
                default:
                    break;
            }
        }
        if (e.uds) {
            switch (sid) {
                case 0x3E:
                    if (q.length == 2 && q[1] == 0x00) return one(0x7E, 0x00);
                    if (q.length == 2 && q[1] == 0x80) return NONE;
                    return one(0x7F, 0x3E, q.length == 2 ? 0x12 : 0x13);
                case 0x10:
                    return q.length != 2 ? one(0x7F, 0x10, 0x13) : one(0x50, q[1], 0x00, 0x32, 0x01, 0xF4);
                case 0x19: {
                    if (q.length != 3 || (q[1] != 1 && q[1] != 2)) return one(0x7F, 0x19, q.length < 3 ? 0x13 : 0x12);
                    Map<Integer, Integer> status = new LinkedHashMap<>();
                    for (Dtc d : e.dtcs) {
                        int bits = d.status.equals("current") ? 0x09 : d.status.equals("pending") ? 0x04 : 0x08;
                        status.merge(d.code, bits, (a, b) -> a | b);
                    }
                    List<Integer> r = new ArrayList<>(Arrays.asList(0x59, q[1], 0xFF));
                    int n = 0;
                    for (Map.Entry<Integer, Integer> d : status.entrySet()) {
                        if ((d.getValue() & q[2]) == 0) continue;
                        n++;
                        if (q[1] == 2) r.addAll(Arrays.asList(d.getKey() >> 8, d.getKey() & 0xFF, 0x00, d.getValue()));
                    }
                    if (q[1] == 1) r.addAll(Arrays.asList(0x01, n >> 8, n & 0xFF));
                    return one(toArray(r));
                }
                case 0x14:
                    if (q.length != 4) return one(0x7F, 0x14, 0x13);
                    e.clear();
                    return one(0x54);
                default:
                    break;
            }
        }
        return one(0x7F, sid, 0x11);
    }

    /** SAE J1979 services 01-0A. */
    private List<int[]> obd(Ecu e, int[] q, int p) {
        boolean can = p == 6;
        List<Integer> r = new ArrayList<>();
        r.add(q[0] + 0x40);
        switch (q[0]) {
            case 0x01: {
                int n = can ? Math.min(q.length, 7) : Math.min(q.length, 2);
                for (int i = 1; i < n; i++) {
                    int[] d = pid01(e, q[i]);
                    if (d == null) continue;
                    r.add(q[i]);
                    for (int x : d) r.add(x);
                }
                return r.size() > 1 ? one(toArray(r)) : NONE;
            }
            case 0x02: {
                if (q.length < 2) return NONE;
                int frame = q.length > 2 ? q[2] : 0;
                if (frame >= e.freezeFrames.size()) return NONE;
                Map<Integer, double[]> f = e.freezeFrames.get(frame);
                int[] d;
                if (q[1] % 0x20 == 0) {
                    Set<Integer> ids = new LinkedHashSet<>(f.keySet());
                    ids.add(2);
                    d = bitmap(ids, q[1]);
                } else if (q[1] == 2) {
                    int c = e.freezeCodes.get(frame);
                    d = new int[]{c >> 8, c & 0xFF};
                } else {
                    d = f.containsKey(q[1]) ? encode(q[1], f.get(q[1])) : null;
                }
                if (d == null) return NONE;
                r.add(q[1]);
                r.add(frame);
                for (int x : d) r.add(x);
                return one(toArray(r));
            }
            case 0x03:
            case 0x07:
            case 0x0A: {
                List<Integer> codes = q[0] == 3 ? e.codes("current", "history") : e.codes(q[0] == 7 ? "pending" : "permanent");
                if (can) {
                    r.add(codes.size());
                    for (int c : codes) { r.add(c >> 8); r.add(c & 0xFF); }
                    return one(toArray(r));
                }
                List<int[]> msgs = new ArrayList<>();
                for (int i = 0; i == 0 || i < codes.size(); i += 3) {
                    int[] m = new int[7];
                    m[0] = q[0] + 0x40;
                    for (int j = 0; j < 3 && i + j < codes.size(); j++) {
                        m[1 + 2 * j] = codes.get(i + j) >> 8;
                        m[2 + 2 * j] = codes.get(i + j) & 0xFF;
                    }
                    msgs.add(m);
                }
                return msgs;
            }
            case 0x04:
                e.clear();
                return one(0x44);
            case 0x05: {
                if (can || q.length < 2) return NONE;
                int o2 = q.length > 2 ? q[2] : 1;
                for (int i = 1; i < q.length; i++) r.add(q[i]);
                if (q[1] == 0) {
                    Set<Integer> ids = new LinkedHashSet<>();
                    for (int[] t : e.mode05) ids.add(t[0]);
                    for (int x : bitmap(ids, 0)) r.add(x);
                    return one(toArray(r));
                }
                for (int[] t : e.mode05) {
                    if (t[0] != q[1] || t[1] != o2) continue;
                    if (q.length < 3) r.add(o2);
                    r.addAll(Arrays.asList(t[2] & 0xFF, t[3] & 0xFF, t[4] & 0xFF));
                    return one(toArray(r));
                }
                return NONE;
            }
            case 0x06: {
                if (q.length < 2) return NONE;
                int size = can ? 6 : 4;
                if (q[1] % 0x20 == 0) {
                    Set<Integer> ids = new LinkedHashSet<>();
                    for (int[] t : e.mode06) if (t.length == size) ids.add(t[0]);
                    int[] d = bitmap(ids, q[1]);
                    if (d == null) return NONE;
                    r.add(q[1]);
                    for (int x : d) r.add(x);
                    return one(toArray(r));
                }
                List<int[]> msgs = new ArrayList<>();
                for (int[] t : e.mode06) {
                    if (t.length != size || t[0] != q[1]) continue;
                    if (can) r.addAll(Arrays.asList(t[0], t[1], t[2], t[3] >> 8 & 0xFF, t[3] & 0xFF,
                            t[4] >> 8 & 0xFF, t[4] & 0xFF, t[5] >> 8 & 0xFF, t[5] & 0xFF));
                    else msgs.add(new int[]{0x46, t[0], t[1], t[2] >> 8 & 0xFF, t[2] & 0xFF, t[3] >> 8 & 0xFF, t[3] & 0xFF});
                }
                if (can) return r.size() > 1 ? one(toArray(r)) : NONE;
                return msgs;
            }
            default:
                return NONE;
        }
    }

    /** Mode 01 data bytes of a PID, or null when the ECU does not support it. */
    private int[] pid01(Ecu e, int pid) {
        Set<Integer> ids = new LinkedHashSet<>(e.pids.keySet());
        ids.add(1);
        boolean o2 = false;
        for (int i = 0x14; i <= 0x1B; i++) o2 |= e.pids.containsKey(i);
        if (o2) ids.add(0x13);
        if (pid % 0x20 == 0) return bitmap(ids, pid);
        if (pid == 1) {
            int a = Math.min(e.codes("current", "history").size(), 127) | (e.codes("current").isEmpty() ? 0 : 0x80);
            int b = e.compression ? 0x08 : 0, c = 0, d = 0;
            for (int i = 0; i < 3; i++) {
                Boolean done = e.monitors.get(CONTINUOUS[i]);
                if (done != null) b |= (1 << i) | (done ? 0 : 0x10 << i);
            }
            String[] names = e.compression ? COMPRESSION : SPARK;
            for (int i = 0; i < 8; i++) {
                Boolean done = e.monitors.get(names[i]);
                if (done == null) continue;
                c |= 1 << i;
                if (!done || e.cleared) d |= 1 << i;
            }
            return new int[]{a, b, c, d};
        }
        if (pid == 0x13 && o2 && !e.pids.containsKey(0x13)) {
            int bits = 0;
            for (int i = 0x14; i <= 0x1B; i++) if (e.pids.containsKey(i)) bits |= 1 << (i - 0x14);
            return new int[]{bits};
        }
        return e.pids.containsKey(pid) ? encode(pid, e.pids.get(pid)) : null;
    }

    /** Support bitmap for ids base+1..base+0x20; the last bit says more are supported above. */
    private static int[] bitmap(Set<Integer> ids, int base) {
        boolean any = base == 0;
        long bits = 0;
        for (int id : ids) {
            if (id > base) any = true;
            if (id > base && id <= base + 0x20) bits |= 1L << (0x20 - (id - base));
            if (id > base + 0x20) bits |= 1;
        }
        if (!any) return null;
        return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    private static String hex(int[] q) {
        StringBuilder sb = new StringBuilder();
        for (int b : q) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
