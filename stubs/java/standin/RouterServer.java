/*
 * Stand-in for the MikroTik router (a device) that the app manages, for runs and tests of the app:
 * a small server speaking the RouterOS API wire protocol on 127.0.0.1:8728 (port: -Drouter.port=).
 * Words are length-prefixed (RouterOS API length encoding), a sentence ends with an empty word, and
 * every reply sentence carries the command's .tag. The router's menus are tables of rows seeded
 * from the data file (stubs/router.txt, or -Drouter.data=...; its head says the format); every
 * answer is made from them. Commands: /login (=name= =password= against the /user table), then
 * <menu>/print (?key=value queries; =.proplist=),
 * <menu>/add (keys must be ones the table's rows have and a name must be new; answers =ret=<.id>),
 * /interface/ethernet/reset-mac-address (mac-address back to orig-mac-address),
 * /tool/user-manager/user/create-and-activate-profile (sets actual-profile of user numbers=),
 * /system/reboot and /system/shutdown (only recorded), /cancel. Anything else: !trap
 * =message=no such command. A !trap is followed by !done, as on the router.
 * stop() is the router going down (listener and connections closed); start() again brings it back
 * with its tables as they were; reset() reloads the data file. -Drouter.debug=true logs the words.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RouterServer {
    private static final boolean DEBUG = Boolean.getBoolean("router.debug");
    /** The keys that name a row: a new row's must be unique, and numbers= may give them. */
    private static final List<String> NAME_KEYS = List.of("name", "username", "login");
    private static RouterServer running;

    private final Path dataFile = Paths.get(System.getProperty("router.data", "stubs/router.txt"));
    private final int port = Integer.getInteger("router.port", 8728);
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private Thread acceptor;
    private int nextId;

    private RouterServer() {
        reset();
    }

    public static synchronized RouterServer start() {
        if (running == null) {
            running = new RouterServer();
        }
        running.listen();
        return running;
    }

    public synchronized void reset() {
        tables.clear();
        received.clear();
        nextId = 1;
        load();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<Map<String, String>> rows(String menu) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : tables.getOrDefault(menu, List.of())) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    /** Replaces a table's rows (each keeps or gets an .id). */
    public synchronized void set(String menu, List<Map<String, String>> rows) {
        List<Map<String, String>> table = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> copy = new LinkedHashMap<>();
            copy.put(".id", newId());
            copy.putAll(row);
            table.add(copy);
        }
        tables.put(menu, table);
    }

    public synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        listener = null;
        try {
            if (acceptor != null) {
                acceptor.join(); // the port takes connections until accept() has returned
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        acceptor = null;
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        connections.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        RouterServer server = start();
        System.out.println("RouterOS API stand-in listening on 127.0.0.1:" + server.port
                + " (data " + server.dataFile.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private synchronized void listen() {
        if (listener != null) {
            return;
        }
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            listener = ss;
            acceptor = daemon(() -> accept(ss), "router-standin-accept");
        } catch (IOException e) {
            throw new UncheckedIOException("router stand-in cannot listen on 127.0.0.1:" + port, e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void accept(ServerSocket ss) {
        try {
            while (true) {
                Socket s = ss.accept();
                connections.add(s);
                daemon(() -> serve(s), "router-standin-" + s.getPort());
            }
        } catch (IOException e) {
            // listener closed: the router is down
        }
    }

    /** One API session: reads sentences, answers each, until the client or stop() closes it. */
    private void serve(Socket s) {
        boolean[] loggedIn = {false};
        try (s; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            for (List<String> words; (words = readSentence(in)) != null; ) {
                if (words.isEmpty()) {
                    continue;
                }
                if (DEBUG) {
                    System.err.println("router <<< " + words);
                }
                String tag = null;
                for (String w : words) {
                    if (w.startsWith(".tag=")) {
                        tag = w.substring(5);
                    }
                }
                for (List<String> reply : answer(words, loggedIn)) {
                    if (tag != null) {
                        reply.add(1, ".tag=" + tag);
                    }
                    if (DEBUG) {
                        System.err.println("router >>> " + reply);
                    }
                    for (String w : reply) {
                        writeWord(out, w);
                    }
                    out.write(0);
                }
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            connections.remove(s);
        }
    }

    /** The reply sentences (without .tag) to one command sentence. */
    private synchronized List<List<String>> answer(List<String> words, boolean[] loggedIn) {
        String cmd = words.get(0);
        received.add(cmd);
        Map<String, String> attrs = new LinkedHashMap<>();
        List<String> queries = new ArrayList<>();
        for (String w : words.subList(1, words.size())) {
            int eq = w.indexOf('=', 1);
            if (w.startsWith("=")) {
                attrs.put(eq < 0 ? w.substring(1) : w.substring(1, eq), eq < 0 ? "" : w.substring(eq + 1));
            } else if (w.startsWith("?")) {
                queries.add(w.substring(1));
            }
        }
        if (cmd.equals("/login")) {
            for (Map<String, String> user : tables.getOrDefault("/user", List.of())) {
                if (user.getOrDefault("name", "").equals(attrs.get("name"))
                        && user.getOrDefault("password", "").equals(attrs.get("password"))) {
                    loggedIn[0] = true;
                    return done();
                }
            }
            return trap("invalid user name or password (6)");
        }
        if (!loggedIn[0]) {
            return trap("not logged in");
        }
        if (cmd.equals("/cancel") || cmd.equals("/system/reboot") || cmd.equals("/system/shutdown")) {
            return done();
        }
        int slash = cmd.lastIndexOf('/');
        List<Map<String, String>> table = tables.get(slash > 0 ? cmd.substring(0, slash) : "");
        String verb = cmd.substring(slash + 1);
        if (table == null) {
            return trap("no such command");
        }
        try {
            if (verb.equals("print")) {
                return print(table, queries, attrs.get(".proplist"));
            }
            if (verb.equals("add")) {
                return add(table, attrs);
            }
            if (cmd.equals("/interface/ethernet/reset-mac-address")) {
                String numbers = attrs.get("numbers");
                for (Map<String, String> row : numbers == null ? table : find(table, numbers)) {
                    row.put("mac-address", row.getOrDefault("orig-mac-address", row.get("mac-address")));
                }
                return done();
            }
            if (cmd.equals("/tool/user-manager/user/create-and-activate-profile")) {
                String profile = attrs.getOrDefault("profile", "");
                find(tables.getOrDefault("/tool/user-manager/profile", List.of()), profile);
                for (Map<String, String> user : find(table, attrs.getOrDefault("numbers", ""))) {
                    user.put("actual-profile", profile);
                }
                return done();
            }
        } catch (RuntimeException e) { // no such item, a bad query
            return trap(String.valueOf(e.getMessage()));
        }
        return trap("no such command");
    }

    private List<List<String>> print(List<Map<String, String>> table, List<String> queries,
                                     String proplist) {
        List<String> props = proplist == null ? null : Arrays.asList(proplist.split(","));
        List<List<String>> replies = new ArrayList<>();
        for (Map<String, String> row : table) {
            if (matches(row, queries)) {
                List<String> re = sentence("!re");
                row.forEach((k, v) -> {
                    if (props == null || props.contains(k)) {
                        re.add("=" + k + "=" + v);
                    }
                });
                replies.add(re);
            }
        }
        replies.addAll(done());
        return replies;
    }

    private List<List<String>> add(List<Map<String, String>> table, Map<String, String> attrs) {
        Set<String> known = new HashSet<>();
        table.forEach(row -> known.addAll(row.keySet()));
        for (String key : attrs.keySet()) {
            if (key.equals(".id") || !table.isEmpty() && !known.contains(key)) {
                return trap(("unknown parameter " + key).strip());
            }
        }
        for (Map<String, String> row : table) {
            for (String key : NAME_KEYS) {
                if (attrs.containsKey(key) && attrs.get(key).equals(row.get(key))) {
                    return trap("failure: already have such " + key);
                }
            }
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put(".id", newId());
        row.putAll(attrs);
        table.add(row);
        List<List<String>> replies = done();
        replies.get(0).add("=ret=" + row.get(".id"));
        return replies;
    }

    /** Rows named by numbers: comma-separated .id values or names; each must exist. */
    private static List<Map<String, String>> find(List<Map<String, String>> table, String numbers) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String item : numbers.split(",")) {
            int before = found.size();
            for (Map<String, String> row : table) {
                if (item.equals(row.get(".id")) || NAME_KEYS.stream().anyMatch(k -> item.equals(row.get(k)))) {
                    found.add(row);
                }
            }
            if (found.size() == before) {
                throw new IllegalArgumentException("no such item");
            }
        }
        return found;
    }

    /** ?key=value queries: all must hold (a missing key reads as empty). */
    private static boolean matches(Map<String, String> row, List<String> queries) {
        for (String q : queries) {
            int eq = q.indexOf('=');
            if (eq < 0 || !q.substring(eq + 1).equals(row.getOrDefault(q.substring(0, eq), ""))) {
                return false;
            }
        }
        return true;
    }

    /** The next .id, as the router writes them: *1, *2, ... *A, ... */
    private String newId() {
        return "*" + Integer.toHexString(nextId++).toUpperCase();
    }

    private static List<String> sentence(String... words) {
        return new ArrayList<>(Arrays.asList(words));
    }

    private static List<List<String>> done() {
        return new ArrayList<>(List.of(sentence("!done")));
    }

    private static List<List<String>> trap(String message) {
        return new ArrayList<>(List.of(sentence("!trap", "=message=" + message), sentence("!done")));
    }

    /** Seeds the tables: a line "/menu/path" opens a table, each later line is a row. */
    private void load() {
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("router stand-in cannot read " + dataFile.toAbsolutePath(), e);
        }
        List<Map<String, String>> table = null;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("/")) {
                table = tables.computeIfAbsent(line, k -> new ArrayList<>());
                continue;
            }
            if (table == null) {
                throw new IllegalStateException(dataFile + ": row before any /menu line: " + line);
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put(".id", newId());
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 1) {
                    throw new IllegalStateException(dataFile + ": not key=value: " + pair.strip());
                }
                row.put(pair.substring(0, eq).strip(), pair.substring(eq + 1).strip());
            }
            table.add(row);
        }
    }

    private static List<String> readSentence(InputStream in) throws IOException {
        List<String> words = new ArrayList<>();
        for (int len; (len = readLength(in)) != 0; ) {
            if (len < 0) {
                return null;
            }
            byte[] word = in.readNBytes(len);
            if (word.length < len) {
                return null;
            }
            words.add(new String(word, StandardCharsets.UTF_8));
        }
        return words;
    }

    /** RouterOS API length: 1 to 5 bytes, the leading bits of the first byte say how many. */
    private static int readLength(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0 || (b & 0x80) == 0) {
            return b;
        }
        int more = (b & 0xC0) == 0x80 ? 1 : (b & 0xE0) == 0xC0 ? 2 : (b & 0xF0) == 0xE0 ? 3 : 4;
        if (more == 4 && b != 0xF0) {
            throw new IOException("control byte " + b + " is not supported");
        }
        int len = more == 4 ? 0 : b & (0x7F >> more);
        for (int i = 0; i < more; i++) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException();
            }
            len = (len << 8) | next;
        }
        return len;
    }

    private static void writeWord(OutputStream out, String word) throws IOException {
        byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x4000) {
            out.write(new byte[] {(byte) (n >> 8 | 0x80), (byte) n});
        } else if (n < 0x200000) {
            out.write(new byte[] {(byte) (n >> 16 | 0xC0), (byte) (n >> 8), (byte) n});
        } else if (n < 0x10000000) {
            out.write(new byte[] {(byte) (n >> 24 | 0xE0), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        } else {
            out.write(new byte[] {(byte) 0xF0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        }
        out.write(bytes);
    }
}
