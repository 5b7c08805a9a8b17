/*
 * Stand-in for the alarm panel (a device that cannot be had here), implementing
 * ../shared/PANEL-PROTOCOL.md over TCP on 127.0.0.1. JDK only, state in memory, loaded from a data
 * file such as stubs/panel.txt (its comments describe the format). Where the page and the app's
 * code disagree, it follows the code.
 *
 *   java stubs/servers/standin/PanelServer.java stubs/panel.txt 9000 [http://127.0.0.1:80]
 *
 * Every answer is computed from the panel's state (partitions, zones, PGMs, thermostats, event and
 * action logs), which the commands change. With a push URL, every logged action and event is also
 * POSTed (channel CH<unique>_action / CH<unique>_event, eid = type, message = text) to
 * <url>/smobile_add_message.php before the answer goes out.
 *
 * How messages are framed, for the app's readers (which treat each read() of up to 1024 chars as one
 * message): each message is one write ending in \r\n. Messages that follow each other with no
 * reply in between are 120 ms apart.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

public final class PanelServer {

    /** History types (indexes into the app's Utils.HISTORY_ICONS) that the panel writes itself. */
    public static final int T_ALARM = 1, T_ARM = 13, T_DISARM = 14, T_STAY = 20, T_BYPASS = 21, T_PGM = 22,
            T_THERMOSTAT = 28, T_PANIC = 29, T_FIRE = 31, T_MEDICAL = 32;
    /** Arming, the Y digit of a PART field. */
    static final int DISARMED = 0, ARMED = 2, STAY = 4;
    static final long PAUSE_MS = 120;
    static final int PAGE = 10;
    static final String VERSION = "Version 1.0 OK";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            TIME = DateTimeFormatter.ofPattern("HH:mm"), ANY_DAY = DateTimeFormatter.ofPattern("d-M-yyyy");

    static final class Partition {
        final int num; final String name;
        int arming = DISARMED; boolean alarm; int alarmZone; String alarmText;
        Partition(int num, String name) { this.num = num; this.name = name; }
        String field() { return String.format("%X%X", alarm ? 2 : 0, arming); }
    }

    static final class Zone {
        final int num, partition; final String name; boolean open, bypassed;
        Zone(int num, int partition, String name) { this.num = num; this.partition = partition; this.name = name; }
    }

    static final class Thermostat {
        final int num; final String reading; final boolean switchable; boolean on;
        Thermostat(int num, String reading, boolean switchable) { this.num = num; this.reading = reading; this.switchable = switchable; }
    }

    /** One log entry; partition 0 means the whole panel (shown in every partition's history). */
    record Entry(LocalDateTime at, int partition, int zone, int type, String text) {
        String line(int n) { return n + " " + DAY.format(at) + " " + TIME.format(at) + " " + zone + " " + type + " " + text; }
    }

    /** What one connection has chosen. */
    static final class Session { int partition; }

    private String code, unique;
    private final TreeMap<Integer, Partition> partitions = new TreeMap<>();
    private final TreeMap<Integer, Zone> zones = new TreeMap<>();
    private final TreeMap<Integer, Boolean> pgms = new TreeMap<>();          // number -> on
    private final TreeMap<Integer, Thermostat> thermostats = new TreeMap<>();
    private final List<Entry> events = new ArrayList<>(), actions = new ArrayList<>(); // oldest first

    private final String pushUrl;
    private final ConcurrentLinkedQueue<String[]> pushes = new ConcurrentLinkedQueue<>(); // channel, eid, message
    private final Object pushLock = new Object();
    private boolean verbose;
    private ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private PanelServer(String pushUrl) {
        this.pushUrl = pushUrl == null || pushUrl.isBlank() ? null : pushUrl.replaceAll("/+$", "");
    }

    // ---- life cycle -------------------------------------------------------------------------

    /** Loads dataFile and listens on 127.0.0.1:port (0 = any free port); pushUrl may be null. */
    public static PanelServer start(Path dataFile, int port, String pushUrl) throws IOException {
        return start(dataFile, port, pushUrl, false);
    }

    private static PanelServer start(Path dataFile, int port, String pushUrl, boolean verbose) throws IOException {
        PanelServer p = new PanelServer(pushUrl);
        p.verbose = verbose;
        p.load(dataFile);
        p.server = new ServerSocket();
        p.server.setReuseAddress(true);
        p.server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        Thread t = new Thread(p::acceptLoop, "panel-standin-accept");
        t.setDaemon(true);
        t.start();
        return p;
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : clients) { try { s.close(); } catch (IOException ignored) { } }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "panel-standin-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("panel: accept failed: " + e);
            }
        }
    }

    // ---- one connection -----------------------------------------------------------------------

    /** Writes messages as the app's readers need them (see the top of the file). */
    private static final class Out {
        private final OutputStream out;
        Out(OutputStream out) { this.out = out; }
        void send(String msg) throws IOException {
            if (msg.length() + 2 >= 1024) System.err.println("panel: message of " + msg.length() + " chars, over the app's 1024");
            out.write((msg + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        void sendAll(List<String> msgs) throws IOException {
            for (int i = 0; i < msgs.size(); i++) {
                if (i > 0) { try { Thread.sleep(PAUSE_MS); } catch (InterruptedException e) { throw new IOException(e); } }
                send(msgs.get(i));
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            s.setTcpNoDelay(true);
            s.setSoTimeout(120_000);
            Out out = new Out(s.getOutputStream());
            out.send("ID:" + unique());
            String hello = in.readLine();                  // dd-MM-yyyy[,unique]
            if (hello == null) return;
            log("hello " + hello.trim());
            out.send(VERSION);
            String login = in.readLine();
            if (login == null) return;
            if (!login.trim().equals("code=" + code())) {
                log("wrong code: " + login.trim());
                out.send("ERROR:Acces Denied");
                return;
            }
            Session session = new Session();
            out.send(statusTable(session.partition));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                List<String> answer = command(line, session);
                log(line + " -> " + answer.get(0).lines().collect(Collectors.joining(" | "))
                        + (answer.size() > 1 ? " (+" + (answer.size() - 1) + " messages)" : ""));
                flushPushes();
                out.sendAll(answer);
            }
        } catch (IOException e) {
            if (!server.isClosed()) log("connection ended: " + e);
        } finally {
            clients.remove(s);
        }
    }

    /** Answers one command line of the app (already trimmed). */
    List<String> command(String line, Session session) {
        int eq = line.indexOf('=');
        String verb = (eq < 0 ? line : line.substring(0, eq)).trim(), arg = eq < 0 ? "" : line.substring(eq + 1).trim();
        try {
            String error = null;
            switch (verb) {
                case "status" -> { }
                case "partition" -> session.partition = Integer.parseInt(arg);
                case "arm", "disarm", "home" -> error = arming(verb, arg);
                case "panic", "fire", "medical" -> emergency(verb);
                case "bypass_on", "bypass_off" -> error = bypass(Integer.parseInt(arg), verb.endsWith("on"));
                case "pgm_on", "pgm_off" -> error = pgm(Integer.parseInt(arg), verb.endsWith("on"));
                case "th_on", "th_off" -> error = thermostat(Integer.parseInt(arg), verb.endsWith("on"));
                case "unique" -> { return List.of("UNIQUE=" + unique()); }
                case "zones" -> { return zoneNames(Integer.parseInt(arg)); }
                case "event_from", "action_from", "events", "actions" -> {
                    String[] a = arg.split(",");
                    boolean ofEvents = verb.startsWith("event");
                    int partition = Integer.parseInt(a[0].trim());
                    return verb.endsWith("_from") ? page(ofEvents, partition, Integer.parseInt(a[1].trim()))
                            : day(ofEvents, partition, LocalDate.parse(a[1].trim(), ANY_DAY));
                }
                default -> error = "ERROR:Unknown command";
            }
            return List.of(error != null ? error : statusTable(session.partition));
        } catch (RuntimeException e) {   // bad number, missing field, bad date
            return List.of("ERROR:Bad command");
        }
    }

    // ---- the panel's answers ------------------------------------------------------------------

    /** The status table as one message; MASK holds the zones of partition selected (0 = all zones). */
    synchronized String statusTable(int selected) {
        List<String> l = new ArrayList<>();
        l.add("Partition:" + (selected == 0 ? "all" : selected));
        int maxPart = partitions.isEmpty() ? 0 : partitions.lastKey();
        l.add("PARMASK=" + mask(partitions.keySet(), maxPart));
        List<String> part = new ArrayList<>();
        for (int p = 1; p <= maxPart; p++) part.add(partitions.containsKey(p) ? partitions.get(p).field() : "00");
        l.add("PART=" + String.join(",", part));
        int maxZone = zones.isEmpty() ? 0 : zones.lastKey();
        l.add("MASK=" + mask(zoneNumbers(z -> selected == 0 || z.partition == selected), maxZone));
        l.add("ZONES=" + mask(zoneNumbers(z -> z.open), maxZone));
        l.add("BYPASS=" + mask(zoneNumbers(z -> z.bypassed), maxZone));
        int maxPgm = pgms.isEmpty() ? 0 : pgms.lastKey();
        l.add("PGMMASK=" + mask(pgms.keySet(), maxPgm));
        l.add("PGM=" + mask(pgms.keySet().stream().filter(pgms::get).collect(Collectors.toList()), maxPgm));
        int maxTh = thermostats.isEmpty() ? 0 : thermostats.lastKey();
        l.add("TEMPMSK=" + mask(thermNumbers(t -> t.reading != null), maxTh));
        List<String> temp = new ArrayList<>();
        for (int t = 1; t <= maxTh; t++) {
            Thermostat th = thermostats.get(t);
            temp.add(th == null || th.reading == null ? "0" : th.reading);
        }
        l.add("TEMP=" + String.join(",", temp));
        l.add("THERMSK=" + mask(thermNumbers(t -> t.switchable), maxTh));
        l.add("THERM=" + mask(thermNumbers(t -> t.on), maxTh));
        // One ALARM line: the selected partition's alarm if it has one, else the first partition in alarm.
        Partition alarmed = partitions.containsKey(selected) && partitions.get(selected).alarm ? partitions.get(selected)
                : partitions.values().stream().filter(p -> p.alarm).findFirst().orElse(null);
        if (alarmed != null)
            l.add("ALARM=" + alarmed.field() + "," + alarmed.alarmZone + "," + alarmed.alarmText.replaceAll("[,=]", " "));
        return String.join("\r\n", l);
    }

    private List<Integer> zoneNumbers(java.util.function.Predicate<Zone> p) {
        return zones.values().stream().filter(p).map(z -> z.num).collect(Collectors.toList());
    }

    private List<Integer> thermNumbers(java.util.function.Predicate<Thermostat> p) {
        return thermostats.values().stream().filter(p).map(t -> t.num).collect(Collectors.toList());
    }

    /** Items (1-based) as comma-separated 2-hex-digit bytes of one big-endian number: bit i is item i+1. */
    static String mask(Collection<Integer> items, int maxItem) {
        BigInteger bits = BigInteger.ZERO;
        for (int i : items) bits = bits.setBit(i - 1);
        int bytes = Math.max(1, (maxItem + 7) / 8);
        List<String> out = new ArrayList<>();
        for (int b = bytes - 1; b >= 0; b--) out.add(String.format("%02X", bits.shiftRight(8 * b).intValue() & 0xFF));
        return String.join(",", out);
    }

    /** arm / disarm / home of one partition or "all"; returns an ERROR: message, or null when done. */
    synchronized String arming(String verb, String arg) {
        List<Partition> targets;
        if (arg.equalsIgnoreCase("all")) targets = new ArrayList<>(partitions.values());
        else {
            Partition p = partitions.get(Integer.parseInt(arg));
            if (p == null) return "ERROR:No Partition";
            targets = List.of(p);
        }
        boolean disarm = verb.equals("disarm");
        int want = disarm ? DISARMED : verb.equals("arm") ? ARMED : STAY;
        // arm: from disarmed or stay; home: from disarmed only; disarm: when armed or in alarm.
        List<Partition> change = targets.stream().filter(p -> disarm ? p.arming != DISARMED || p.alarm
                : want == ARMED ? p.arming != ARMED : p.arming == DISARMED).collect(Collectors.toList());
        if (change.isEmpty()) return disarm ? "ERROR:Is disarmed" : "ERROR:Is Armed";
        if (!disarm) {
            for (Partition p : change)
                for (Zone z : zones.values())
                    if (z.partition == p.num && z.open && !z.bypassed) return "ERROR:Open Zones";
        }
        for (Partition p : change) {
            p.arming = want;
            if (disarm) { p.alarm = false; p.alarmZone = 0; p.alarmText = null; }
            String text = (disarm ? "Disarmed " : want == ARMED ? "Armed " : "Stay armed ") + p.name;
            logAction(p.num, 0, disarm ? T_DISARM : want == ARMED ? T_ARM : T_STAY, text);
        }
        return null;
    }

    synchronized String bypass(int zone, boolean on) {
        Zone z = zones.get(zone);
        if (z == null) return "ERROR:No Zone";
        if (z.bypassed != on) {
            z.bypassed = on;
            logAction(z.partition, z.num, T_BYPASS, "Bypass " + (on ? "on" : "off") + " zone " + z.num + " " + z.name);
        }
        return null;
    }

    synchronized String pgm(int n, boolean on) {
        Boolean now = pgms.get(n);
        if (now == null) return "ERROR:No PGM";
        if (now != on) {
            pgms.put(n, on);
            logAction(0, 0, T_PGM, "PGM " + n + " " + (on ? "on" : "off"));
        }
        return null;
    }

    synchronized String thermostat(int n, boolean on) {
        Thermostat t = thermostats.get(n);
        if (t == null) return "ERROR:No Thermostat";
        if (!t.switchable) return "ERROR:Not switchable";
        if (t.on != on) {
            t.on = on;
            logAction(0, 0, T_THERMOSTAT, "Thermostat " + n + " " + (on ? "on" : "off"));
        }
        return null;
    }

    /** panic / fire / medical: every partition goes into alarm (zone 0) and one event is logged. */
    synchronized void emergency(String kind) {
        String text = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        for (Partition p : partitions.values()) { p.alarm = true; p.alarmZone = 0; p.alarmText = text; }
        logEvent(0, 0, kind.equals("panic") ? T_PANIC : kind.equals("fire") ? T_FIRE : T_MEDICAL, text);
    }

    private void raiseAlarm(Partition p, Zone z) {
        p.alarm = true;
        p.alarmZone = z == null ? 0 : z.num;
        p.alarmText = z == null ? "Alarm" : z.name;
        logEvent(p.num, p.alarmZone, T_ALARM, "Alarm " + (z == null ? p.name : "zone " + z.num + " " + z.name));
    }

    /** #ZonesStart#, "<number> <name>" for each zone of partition (0 = all), #ZonesEnd#. */
    synchronized List<String> zoneNames(int partition) {
        List<String> out = new ArrayList<>(List.of("#ZonesStart#"));
        for (Zone z : zones.values()) if (partition == 0 || z.partition == partition) out.add(z.num + " " + z.name);
        out.add("#ZonesEnd#");
        return out;
    }

    /** Up to 10 lines from the from-th (1-based, newest first), then the More or End marker. */
    synchronized List<String> page(boolean ofEvents, int partition, int from) {
        List<Entry> list = newestFirst(ofEvents ? events : actions, partition);
        String kind = ofEvents ? "Events" : "Actions";
        List<String> out = new ArrayList<>(List.of("#" + kind + "Start#"));
        int start = Math.max(from, 1) - 1, end = Math.min(list.size(), start + PAGE);
        for (int i = start; i < end; i++) out.add(list.get(i).line(i + 1));
        out.add(end < list.size() ? "#" + kind + "More#" : "#" + kind + "End#");
        return out;
    }

    /** Every line of one day, then the End marker. */
    synchronized List<String> day(boolean ofEvents, int partition, LocalDate date) {
        List<Entry> list = newestFirst(ofEvents ? events : actions, partition);
        String kind = ofEvents ? "Events" : "Actions";
        List<String> out = new ArrayList<>(List.of("#" + kind + "Start#"));
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).at().toLocalDate().equals(date)) out.add(list.get(i).line(i + 1));
        out.add("#" + kind + "End#");
        return out;
    }

    private static List<Entry> newestFirst(List<Entry> log, int partition) {
        List<Entry> out = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0; i--) {
            Entry e = log.get(i);
            if (partition == 0 || e.partition() == 0 || e.partition() == partition) out.add(e);
        }
        return out;
    }

    // ---- logs and push ----------------------------------------------------------------------

    private void logAction(int partition, int zone, int type, String text) { add(actions, "action", partition, zone, type, text); }

    private void logEvent(int partition, int zone, int type, String text) { add(events, "event", partition, zone, type, text); }

    private void add(List<Entry> log, String kind, int partition, int zone, int type, String text) {
        log.add(new Entry(LocalDateTime.now().withSecond(0).withNano(0), partition, zone, type, text));
        log(kind + ": " + text);
        if (pushUrl != null) pushes.add(new String[] {"CH" + unique + "_" + kind, Integer.toString(type), text});
    }

    /** Sends the queued push messages in order (called outside the state lock). */
    private void flushPushes() {
        if (pushUrl == null) return;
        synchronized (pushLock) {
            for (String[] m; (m = pushes.poll()) != null; ) {
                String form = "channel=" + enc(m[0]) + "&eid=" + enc(m[1]) + "&message=" + enc(m[2]);
                try {
                    HttpURLConnection c = (HttpURLConnection) URI.create(pushUrl + "/smobile_add_message.php").toURL().openConnection();
                    c.setConnectTimeout(2000);
                    c.setReadTimeout(3000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
                    int status = c.getResponseCode();
                    if (status >= 300) System.err.println("panel: push of '" + m[2] + "' answered HTTP " + status);
                    (status >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
                    c.disconnect();
                } catch (IOException | RuntimeException e) {
                    System.err.println("panel: push of '" + m[2] + "' to " + pushUrl + " failed: " + e);
                }
            }
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private void log(String s) { if (verbose) System.out.println("panel: " + s); }

    // ---- read accessors and test hooks ------------------------------------------------------

    public synchronized String code() { return code; }
    public synchronized String unique() { return unique; }
    /** "disarmed", "armed" or "stay". */
    public synchronized String partitionState(int p) {
        int a = part(p).arming;
        return a == ARMED ? "armed" : a == STAY ? "stay" : "disarmed";
    }
    public synchronized boolean isAlarm(int p) { return part(p).alarm; }
    public synchronized boolean isZoneOpen(int z) { return zone(z).open; }
    public synchronized boolean isBypassed(int z) { return zone(z).bypassed; }
    public synchronized boolean isPgmOn(int n) {
        Boolean on = pgms.get(n);
        if (on == null) throw new IllegalArgumentException("no PGM " + n);
        return on;
    }
    public synchronized boolean isThermostatOn(int t) {
        Thermostat th = thermostats.get(t);
        if (th == null) throw new IllegalArgumentException("no thermostat " + t);
        return th.on;
    }
    /** Texts of the event log, newest first. */
    public synchronized List<String> events() { return texts(events); }
    /** Texts of the action log, newest first. */
    public synchronized List<String> actions() { return texts(actions); }

    /** Opens or closes a zone; opening an unbypassed zone of an armed partition raises its alarm. */
    public void setZoneOpen(int zone, boolean open) {
        synchronized (this) {
            Zone z = zone(zone);
            z.open = open;
            Partition p = partitions.get(z.partition);
            if (open && !z.bypassed && p.arming != DISARMED && !p.alarm) raiseAlarm(p, z);
        }
        flushPushes();
    }

    /** Puts a partition into alarm, caused by zone (0 = none), whatever its arming; logged as an event. */
    public void triggerAlarm(int partition, int zone) {
        synchronized (this) { raiseAlarm(part(partition), zone == 0 ? null : zone(zone)); }
        flushPushes();
    }

    private static List<String> texts(List<Entry> log) {
        List<String> out = log.stream().map(Entry::text).collect(Collectors.toList());
        java.util.Collections.reverse(out);
        return out;
    }

    private Partition part(int p) {
        Partition x = partitions.get(p);
        if (x == null) throw new IllegalArgumentException("no partition " + p);
        return x;
    }

    private Zone zone(int z) {
        Zone x = zones.get(z);
        if (x == null) throw new IllegalArgumentException("no zone " + z);
        return x;
    }

    // ---- data file --------------------------------------------------------------------------

    /** Reads the data file (format: see stubs/panel.txt); '#' lines and blank lines are skipped. */
    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "code" -> code = w[1];
                    case "unique" -> unique = w[1];
                    case "partition" -> {
                        Partition p = new Partition(num(w[1]), rest(w, 3));
                        p.arming = switch (w[2]) {
                            case "disarmed" -> DISARMED; case "armed" -> ARMED; case "stay" -> STAY;
                            default -> throw new IllegalArgumentException("arming is disarmed, armed or stay");
                        };
                        partitions.put(p.num, p);
                    }
                    case "zone" -> {
                        Zone z = new Zone(num(w[1]), num(w[2]), rest(w, 4));
                        if (!partitions.containsKey(z.partition)) throw new IllegalArgumentException("no partition " + z.partition + " yet");
                        z.open = flag(w[3], "open", "closed");
                        zones.put(z.num, z);
                    }
                    case "pgm" -> pgms.put(num(w[1]), flag(w[2], "on", "off"));
                    case "thermostat" -> {
                        Thermostat t = new Thermostat(num(w[1]), w[2].equals("-") ? null : reading(w[2]),
                                flag(w[3], "switchable", "fixed"));
                        t.on = flag(w[4], "on", "off");
                        thermostats.put(t.num, t);
                    }
                    case "event", "action" -> {
                        LocalDateTime at = LocalDateTime.of(LocalDate.parse(w[1], DAY), java.time.LocalTime.parse(w[2], TIME));
                        int type = Integer.parseInt(w[5]);
                        if (type < 0 || type > 62) throw new IllegalArgumentException("type is 0-62");
                        (w[0].equals("event") ? events : actions).add(new Entry(at, Integer.parseInt(w[3]), Integer.parseInt(w[4]), type, rest(w, 6)));
                    }
                    default -> throw new IllegalArgumentException("unknown item " + w[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage() + ": " + line, e);
            }
        }
        if (code == null || unique == null) throw new IOException(file + ": needs code and unique");
        events.sort(Comparator.comparing(Entry::at));
        actions.sort(Comparator.comparing(Entry::at));
    }

    private static int num(String s) {
        int n = Integer.parseInt(s);
        if (n < 1) throw new IllegalArgumentException("numbers start at 1");
        return n;
    }

    private static String reading(String s) {
        Double.parseDouble(s);   // a decimal such as 21.5, kept as written
        return s;
    }

    private static boolean flag(String s, String yes, String no) {
        if (s.equals(yes)) return true;
        if (s.equals(no)) return false;
        throw new IllegalArgumentException("expected " + yes + " or " + no + ", got " + s);
    }

    private static String rest(String[] w, int from) {
        if (w.length <= from) throw new IllegalArgumentException("name or text missing");
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/servers/standin/PanelServer.java <data file> <port> [push base URL]");
            System.exit(2);
        }
        PanelServer p = start(Path.of(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, true);
        System.out.println("panel stand-in " + p.unique() + " (code " + p.code() + ") on 127.0.0.1:" + p.getPort()
                + (p.pushUrl != null ? ", pushing to " + p.pushUrl : ""));
        Thread.currentThread().join();
    }
}
