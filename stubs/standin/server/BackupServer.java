/*
 * Stand-in for the operator's backup server that the app talks to (the mobile/*.ashx and *.aspx
 * endpoints): accounts and sign-in, sync of contacts, calendar, SMS and media, the cloud views, and
 * the wake-up SMS it sends a phone.
 * The real server can't be had. JDK only (com.sun.net.httpserver); state in memory or in a folder.
 * Run: java -cp target/classes standin.server.BackupServer [port, default 8480] [state folder]
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BackupServer {

    static final String VALID = "#WL_VALID_RESPONSE#\r\n";
    static final SecureRandom RND = new SecureRandom();

    /** Everything the server keeps between requests; saved to the state folder after each POST. */
    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, Accounts.Account> accounts = new LinkedHashMap<>();
        final Map<String, Accounts.Session> sessions = new HashMap<>();
        final Map<String, String> codes = new HashMap<>();   // phone -> one-time code still valid
        final Map<String, String> texted = new HashMap<>();  // phone -> last code "texted"
        long nextId = 1000, nextTid = 1;
    }

    final File dir;
    final State state;
    final Accounts accounts = new Accounts(this);
    final SyncStore sync = new SyncStore(this);
    final Cloud cloud = new Cloud(this);
    /** The number that signed in last, whom a wake-up SMS goes to. */
    String lastSignIn;
    /** The largest file size the phones are told at sign-in (max_file_size), in bytes; 0: no limit. */
    long maxFileSize;
    /** How long the network between the phone and this server takes to carry a request and its reply, in ms. */
    private volatile long roundTrip;
    private final Map<Long, byte[]> memBlobs = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private BackupServer(int port, File stateDir) throws IOException {
        dir = stateDir;
        state = load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static BackupServer start(int port, File stateDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackupServer s = new BackupServer(port, stateDir);
        s.http.start();
        log("backup server on http://localhost:" + s.port() + "/mobile/, state "
                + (stateDir == null ? "in memory" : "in " + stateDir.getAbsolutePath()));
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        log("stopped");
    }

    /** Sets the network's round trip, which every reply then waits out (the phone's network, not a loopback). */
    public void setRoundTrip(long millis) {
        roundTrip = millis;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8480, args.length > 1 ? new File(args[1]) : null);
    }

    // ---- read access for the host harness and tests ----

    /** One stored item as the server holds it; lines are the VItem body lines as they arrived. */
    public static final class Stored {
        public final long id;
        public final int type;
        public final String key, date, fileName, filePath, mimeType;
        public final long size;
        public final List<String> lines;

        Stored(SyncStore.Item it) {
            id = it.id; type = it.type; key = it.key; date = it.date;
            fileName = it.name; filePath = it.path; mimeType = it.mime; size = it.size;
            lines = Collections.unmodifiableList(new ArrayList<>(it.body));
        }

        /** The value of the first body line "field=value" (still VItem-escaped), or null. */
        public String value(String field) {
            return SyncStore.field(lines, field);
        }
    }

    /** The number the server texts from, and the application port its wake-up SMS goes to (a data SMS). */
    public static final String SMS_NUMBER = "972541000000";
    public static final int WAKE_UP_PORT = 16001;

    /**
     * The text of the wake-up SMS to the number that signed in last, or null if none did: umsg= and
     * the command ("!" action, flag "!") sealed with the smskey it was given, RC4 then Base64 with
     * '_' for '='.
     */
    public synchronized String wakeUpText(String command) throws GeneralSecurityException {
        Accounts.Account a = lastSignIn == null ? null : state.accounts.get(lastSignIn);
        if (a == null) return null;
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(a.smskey.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
        log("SMS to " + a.login + ", port " + WAKE_UP_PORT + ": wake-up " + command);
        return "umsg=" + Base64.getEncoder().encodeToString(rc4.doFinal(command.getBytes(StandardCharsets.UTF_8))).replace('=', '_');
    }

    /** The one-time code last "texted" to that number, or null. */
    public synchronized String lastCode(String phone) {
        return state.texted.get(phone);
    }

    /** The items an account holds of one content type (1 contact, 2 meeting, 8 SMS, 64 image, 128 audio, 256 video). */
    public synchronized List<Stored> items(String login, int type) {
        List<Stored> out = new ArrayList<>();
        Accounts.Account a = state.accounts.get(login);
        if (a != null)
            for (SyncStore.Item it : a.items.values())
                if (it.type == type) out.add(new Stored(it));
        return out;
    }

    public synchronized byte[] fileBytes(String login, long id) {
        Accounts.Account a = state.accounts.get(login);
        return a == null || !a.items.containsKey(id) ? null : readBlob(id);
    }

    /** The content-type mask saved with cmdID=2, or -1. */
    public synchronized int settings(String login) {
        Accounts.Account a = state.accounts.get(login);
        return a == null ? -1 : a.settings;
    }

    public synchronized String pushToken(String login) {
        Accounts.Account a = state.accounts.get(login);
        return a == null ? null : a.pushToken;
    }

    /** The id of the account's class of service (plan), or null. */
    public synchronized String plan(String login) {
        Accounts.Account a = state.accounts.get(login);
        return a == null ? null : a.plan;
    }

    /** Sets the max_file_size phones are told from their next sign-in (0: no limit). */
    public synchronized void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    public synchronized boolean registered(String login) {
        Accounts.Account a = state.accounts.get(login);
        return a != null && a.registered;
    }

    // ---- HTTP plumbing ----

    static final class Request {
        final String method, path;
        final Headers headers;
        final byte[] body;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Accounts.Session session;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            form(ex.getRequestURI().getRawQuery());
            if (!header("Content-Type").contains("octet-stream"))
                form(new String(body, StandardCharsets.UTF_8));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v.trim();
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        long num(String name, long dflt) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        long headerNum(String name, long dflt) {
            try {
                return Long.parseLong(header(name));
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        String cookie(String name) {
            for (String part : header("Cookie").split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return "";
        }

        /** The base the links it serves start with, from the Host the request came to. */
        String base() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "localhost" : host);
        }

        String device() {
            return header("X-IMEI");
        }
    }

    static final class Reply {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        String note = "";
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply text(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply xml(String s) {
            Reply r = text("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + s);
            r.type = "text/xml; charset=utf-8";
            return r;
        }

        static Reply bytes(byte[] b, String type) {
            Reply r = new Reply();
            r.body = b;
            r.type = type;
            return r;
        }

        static Reply notFound(String what) {
            Reply r = text(what);
            r.status = 404;
            return r.note(what);
        }

        Reply header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }

        Reply note(String n) {
            note = n;
            return this;
        }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        Request q = null;
        try {
            Thread.sleep(roundTrip);
            q = new Request(ex);
            synchronized (this) {
                q.session = accounts.auth(q);
                r = route(q);
                if (dir != null && "POST".equals(q.method)) save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.text("server error: " + e);
            r.status = 500;
            r.note("failed: " + e);
        }
        String who = q == null || q.session == null ? "-" : q.session.login;
        String what = q == null ? "" : q.path + (q.has("cmdID") ? "?cmdID=" + q.param("cmdID") : "")
                + (q.header("X-Command").isEmpty() ? "" : " " + q.header("X-Command"));
        log(ex.getRequestMethod() + " " + what + " [" + who + "] " + r.status + " " + r.body.length + "b: " + r.note);
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", r.type);
            for (Map.Entry<String, String> e : r.headers.entrySet()) h.set(e.getKey(), e.getValue());
            // the JDK server closes such a connection without saying so, and the phone would send its next request on it
            if (q != null && "close".equalsIgnoreCase(q.header("Connection"))) h.set("Connection", "close");
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        } catch (IOException e) {
            log("reply not sent: " + e);
        } finally {
            ex.close();
        }
    }

    private Reply route(Request q) throws IOException {
        String p = q.path.toLowerCase();
        if (!p.startsWith("/mobile/")) return Reply.notFound("no such page " + q.path);
        p = p.substring(8);
        switch (p) {
            case "command.ashx": return accounts.command(q);
            case "reg.json": return accounts.regulation(q);
            case "help.aspx": return accounts.help(q);
            case "terms.aspx": return accounts.termsPage(q);
            case "testapn.ashx": return Reply.text("OK").note("connection test");
            case "starttrans1.aspx": return sync.start(q);
            case "uploadmv2.aspx": return sync.upload(q);
            case "chunkfilecommand.ashx": return sync.chunk(q);
            case "check.aspx": return sync.check(q);
            case "sync.aspx": return sync.download(q);
            case "closetrans.aspx": return sync.close(q);
            case "cancel.aspx": return sync.cancel(q);
            case "snapshots.aspx": return cloud.snapshots(q);
            case "snapshotitems.aspx": return cloud.items(q);
            case "getiteminfo.aspx": return cloud.itemInfo(q);
            case "getitem.aspx": return cloud.getItem(q);
            case "thumbnail.aspx": return cloud.thumbnail(q);
            case "createshare.aspx": return cloud.share(q);
            case "deleteitems.aspx": return cloud.delete(q);
            case "wap/orange/messages": return cloud.messages(q);
            default:
                if (p.startsWith("file/")) return cloud.served(q, q.path.substring(13));
                if (p.startsWith("share/")) return cloud.sharePage(q, q.path.substring(14));
                return Reply.notFound("no such page " + q.path);
        }
    }

    // ---- state, files and small helpers ----

    private State load() throws IOException {
        if (dir == null) return new State();
        dir.mkdirs();
        new File(dir, "files").mkdirs();
        File f = new File(dir, "state.bin");
        if (!f.exists()) return new State();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (State) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private void save() throws IOException {
        File tmp = new File(dir, "state.bin.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(state);
        }
        Files.move(tmp.toPath(), new File(dir, "state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    byte[] readBlob(long id) {
        if (dir == null) return memBlobs.get(id);
        try {
            return Files.readAllBytes(new File(dir, "files/" + id).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    void writeBlob(long id, byte[] data) throws IOException {
        if (dir == null) memBlobs.put(id, data);
        else Files.write(new File(dir, "files/" + id).toPath(), data);
    }

    void deleteBlob(long id) {
        if (dir == null) memBlobs.remove(id);
        else new File(dir, "files/" + id).delete();
    }

    long newId() {
        return state.nextId++;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The app's Base64 variant: '!' and '-' for 62 and 63, '_' as padding. */
    static byte[] b64dec(String s) {
        return Base64.getDecoder().decode(s.replaceAll("\\s", "").replace('!', '+').replace('-', '/').replace('_', '='));
    }

    static String b64enc(byte[] b) {
        return Base64.getEncoder().encodeToString(b).replace('+', '!').replace('/', '-').replace('=', '_');
    }

    static void log(String s) {
        System.out.println("[standin " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + s);
    }
}
