/*
 * Stand-in for the cloud server that can't be had (specs/server.md): one in-memory HTTP server on 127.0.0.1 that
 * does the storage work the app's two sync frameworks call for. Old framework: the cloud session (/cloud/...),
 * the key/value store (/kvs/...) and the ORS file store (/ors<path>?action=...). New framework: ORS v2 with
 * transactions (/ors/v2/...). Data is kept apart per (uid, cid). Nothing is kept on disk.
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer {

    private static final String JSON = "application/json;charset=UTF-8";
    private static final String OCTET = "application/octet-stream";
    /** Children per ORS v2 listing page; the client sends no count and follows "next". */
    private static final int LS_PAGE = 100;

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Object[]> failures = new ArrayList<>(); // {path prefix, status, body, content type}
    private final List<Object[]> holds = new ArrayList<>(); // {path prefix, reached, release}
    private final Map<String, Ns> spaces = new HashMap<>();
    private final Map<String, Tx> txs = new HashMap<>();
    private boolean verbose;

    private CloudServer(HttpServer http) {
        this.http = http;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** One-shot reply (JSON content type) for the next request whose path (and query) starts with pathPrefix. */
    public void failNext(String pathPrefix, int httpStatus, String body) {
        answerNext(pathPrefix, httpStatus, JSON, body);
    }

    /** As failNext, with the given content type; null sends no Content-Type header. */
    public void answerNext(String pathPrefix, int httpStatus, String type, String body) {
        synchronized (failures) {
            failures.add(new Object[] {pathPrefix, httpStatus, body == null ? "" : body, type});
        }
    }

    /** Holds the next request whose path (and query) starts with pathPrefix: counts down reached, then waits for release. */
    public void holdNext(String pathPrefix, CountDownLatch reached, CountDownLatch release) {
        synchronized (failures) {
            holds.add(new Object[] {pathPrefix, reached, release});
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cloud.port", "8765"));
        CloudServer s = start(port);
        s.verbose = true;
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- plumbing

    /** One request: decoded path, raw query (repeated names kept), body. */
    static final class Req {
        final String path;
        final Map<String, List<String>> q = new LinkedHashMap<>();
        final byte[] body;
        final String type;

        Req(HttpExchange ex) throws IOException {
            path = unescape(ex.getRequestURI().getRawPath());
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = unescape(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : unescape(pair.substring(i + 1));
                q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            body = ex.getRequestBody().readAllBytes();
            type = ex.getRequestHeaders().getFirst("Content-Type");
        }

        String p(String k) {
            List<String> v = q.get(k);
            return v == null ? null : v.get(0);
        }

        long num(String k, long dflt) {
            String v = p(k);
            return v == null || v.isEmpty() ? dflt : Long.parseLong(v);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * The client percent-encodes only " $+,;@[]{}" (NetworkClient.encodeURL) and nothing else, so only
     * those escapes are undone; any other '%' is kept as sent.
     */
    static String unescape(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    char d = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    if (" $+,;@[]{}".indexOf(d) >= 0) {
                        b.append(d);
                        i += 2;
                        continue;
                    }
                } catch (NumberFormatException e) {
                    // not an escape: keep as sent
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply out;
        String uri = ex.getRequestURI().toString();
        try {
            Req r = new Req(ex);
            Object[] h = take(holds, uri);
            if (h != null) {
                ((CountDownLatch) h[1]).countDown();
                ((CountDownLatch) h[2]).await();
            }
            Object[] f = take(failures, uri);
            if (f != null) {
                out = new Reply((Integer) f[1], (String) f[3], ((String) f[2]).getBytes(UTF_8));
            } else if (empty(r.p("uid")) || empty(r.p("access_token"))) {
                out = json(400, rc(19008));
            } else {
                synchronized (this) {
                    out = route(r, space(r.p("uid"), r.p("cid")));
                }
            }
        } catch (NumberFormatException | JSONException e) {
            out = json(400, msg("bad request: " + e.getMessage()));
        } catch (InterruptedException e) {
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = json(500, msg(String.valueOf(e)));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + uri + " -> " + out.status);
        if (out.type != null) ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
        ex.close();
    }

    private Object[] take(List<Object[]> list, String uri) {
        synchronized (failures) {
            for (Object[] f : list) {
                if (uri.startsWith((String) f[0])) {
                    list.remove(f);
                    return f;
                }
            }
        }
        return null;
    }

    private Ns space(String uid, String cid) {
        return spaces.computeIfAbsent(uid + "\n" + (cid == null ? "" : cid), k -> new Ns());
    }

    private Reply route(Req r, Ns ns) throws JSONException {
        String p = r.path;
        if (p.startsWith("/ors/v2/")) return v2(r, ns, p.substring("/ors/v2/".length()));
        switch (p) {
            case "/cloud/start":
            case "/cloud/prepare":
            case "/cloud/end":
                return json(200, rc(0));
            case "/kvs/timestamp":
                return json(200, rc(0).put("serverTimestamp", ns.now()));
            case "/kvs/keys":
                return kvsKeys(r, ns);
            case "/kvs/updates":
                return kvsUpdates(r, ns);
            case "/kvs/item":
                return kvsItem(r, ns);
            case "/kvs/":
            case "/kvs":
                if ("set".equals(r.p("action")) || "delete".equals(r.p("action"))) return kvsWrite(r, ns);
                break;
            default:
                if (p.equals("/ors") || p.startsWith("/ors/")) return ors(r, ns, p.substring(4));
        }
        return json(404, msg("no such api: " + p));
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static JSONObject msg(String text) {
        return new JSONObject(Map.of("rmsg", text));
    }

    static JSONObject rc(int code) throws JSONException {
        return new JSONObject().put("rcode", code);
    }

    static Reply json(int status, JSONObject o) {
        return new Reply(status, JSON, o.toString().getBytes(UTF_8));
    }

    static String norm(String p) {
        String s = ("/" + (p == null ? "" : p)).replaceAll("/+", "/");
        return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    static String child(String dir, String name) {
        return norm(dir + "/" + name);
    }

    // ---------------------------------------------------------------- data

    /** One (uid, cid) namespace: its clock, key/value entries, old ORS tree and ORS v2 tree. */
    static final class Ns {
        long last;
        final TreeMap<String, Kv> kv = new TreeMap<>();
        final TreeMap<String, Node> ors = new TreeMap<>();
        final TreeMap<String, Node> v2 = new TreeMap<>();

        Ns() {
            ors.put("/", Node.dir());
            v2.put("/", Node.dir());
        }

        /** Server time; never goes back, and anything written after it gets a later time. */
        long now() {
            return last = Math.max(System.currentTimeMillis(), last);
        }

        /** Time for a write: max(now, last + 1). */
        long tick() {
            return last = Math.max(System.currentTimeMillis(), last + 1);
        }
    }

    static final class Kv {
        final String key;
        long ts;
        String value;
        boolean deleted;

        Kv(String key) {
            this.key = key;
        }
    }

    /** A folder or file; old ORS uses bytes and meta, ORS v2 uses rev, tag, deleted, mtime and versions. */
    static final class Node {
        boolean isDir, deleted;
        int rev;
        long mtime;
        String tag;
        byte[] bytes;
        JSONArray meta = new JSONArray();
        final TreeMap<Integer, byte[]> versions = new TreeMap<>();

        static Node dir() {
            Node n = new Node();
            n.isDir = true;
            return n;
        }
    }

    static final class Op {
        final int seq;
        final String kind, path, tag;
        final byte[] data;

        Op(int seq, String kind, String path, String tag, byte[] data) {
            this.seq = seq;
            this.kind = kind;
            this.path = path;
            this.tag = tag;
            this.data = data;
        }
    }

    static final class Tx {
        final Ns ns;
        final List<Op> ops = new ArrayList<>();

        Tx(Ns ns) {
            this.ns = ns;
        }
    }

    // ---------------------------------------------------------------- KVS

    private Reply kvsKeys(Req r, Ns ns) throws JSONException {
        String start = r.p("start") == null ? "" : r.p("start");
        List<Kv> all = new ArrayList<>(ns.kv.tailMap(start, true).values());
        long max = 0;
        for (Kv e : ns.kv.values()) max = Math.max(max, e.ts);
        return kvsPage(all, (int) r.num("count", 250), max);
    }

    private Reply kvsUpdates(Req r, Ns ns) throws JSONException {
        long since = r.num("start_timestamp", 0);
        if (since > ns.now()) return json(200, rc(29006)); // a time this server never handed out
        List<Kv> all = new ArrayList<>();
        for (Kv e : ns.kv.values()) if (e.ts > since) all.add(e);
        // Every write gets its own time, so (ts, key) order is ts order and "ts > start_timestamp" resumes
        // exactly at nextKey; the key parameter adds nothing.
        all.sort(Comparator.comparingLong((Kv e) -> e.ts).thenComparing(e -> e.key));
        return kvsPage(all, (int) r.num("count", 250), -1);
    }

    /** max < 0: maxTimestamp is the last entry on the page (updates); else the namespace maximum (keys). */
    private static Reply kvsPage(List<Kv> all, int count, long max) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject o = rc(0);
        if (all.isEmpty()) return json(200, o.put("list", list));
        int n = Math.min(Math.max(count, 1), all.size());
        for (Kv e : all.subList(0, n)) {
            list.put(new JSONObject().put("key", e.key).put("timestamp", e.ts)
                    .put("size", e.value.getBytes(UTF_8).length).put("deleted", e.deleted));
        }
        o.put("maxTimestamp", String.valueOf(max < 0 ? all.get(n - 1).ts : max));
        o.put("nextKey", n < all.size() ? all.get(n).key : "");
        return json(200, o.put("list", list));
    }

    private Reply kvsItem(Req r, Ns ns) throws JSONException {
        JSONArray list = new JSONArray();
        List<String> keys = r.q.get("key");
        for (String k : keys == null ? new ArrayList<String>() : new LinkedHashSet<>(keys)) {
            Kv e = ns.kv.get(k);
            if (e != null) {
                list.put(new JSONObject().put("key", e.key).put("timestamp", e.ts).put("value", e.value)
                        .put("deleted", e.deleted));
            }
        }
        return json(200, rc(0).put("list", list));
    }

    private Reply kvsWrite(Req r, Ns ns) throws JSONException {
        boolean delete = "delete".equals(r.p("action"));
        JSONArray in = new JSONArray(new String(r.body, UTF_8));
        JSONArray list = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject item = in.getJSONObject(i);
            String key = item.optString("key", "");
            if (key.isEmpty()) continue;
            Kv e = ns.kv.computeIfAbsent(key, Kv::new);
            e.ts = ns.tick();
            e.deleted = delete;
            e.value = delete ? "" : item.optString("value", "");
            list.put(new JSONObject().put("key", key).put("timestamp", e.ts).put("rcode", 0));
        }
        return json(200, rc(0).put("list", list));
    }

    // ---------------------------------------------------------------- old ORS

    private Reply ors(Req r, Ns ns, String rawPath) throws JSONException {
        String path = norm(rawPath);
        Node n = ns.ors.get(path);
        switch (String.valueOf(r.p("action"))) {
            case "upload": {
                String name = r.p("file_name");
                Map<String, byte[]> parts = multipart(r.type, r.body);
                if (empty(name) || !parts.containsKey("file")) {
                    return json(400, msg("upload needs file_name and a file part"));
                }
                String target = child(path, name);
                orsMkdirs(ns, path, r);
                Node f = new Node();
                f.bytes = parts.get("file");
                f.mtime = r.num("timestamp", System.currentTimeMillis());
                if (parts.containsKey("metadata")) {
                    f.meta = new JSONObject(new String(parts.get("metadata"), UTF_8)).optJSONArray("metadata");
                    if (f.meta == null) f.meta = new JSONArray();
                }
                ns.ors.put(target, f);
                return json(200, rc(0));
            }
            case "download":
                if (n == null || n.isDir) return json(200, rc(32002));
                return new Reply(200, OCTET, n.bytes);
            case "create": {
                String target = child(path, r.p("folder_name") == null ? "" : r.p("folder_name"));
                if (ns.ors.containsKey(target)) return json(200, rc(31000));
                orsMkdirs(ns, target, r);
                if (r.body.length > 0) {
                    JSONArray meta = new JSONObject(new String(r.body, UTF_8)).optJSONArray("metadata");
                    if (meta != null) ns.ors.get(target).meta = meta;
                }
                return json(200, rc(0));
            }
            case "delete":
                if (n == null) return json(200, rc(rawPath.endsWith("/") ? 32000 : 32002));
                if (path.equals("/")) return json(200, rc(32006));
                ns.ors.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
                return json(200, rc(0));
            case "get": {
                if (n == null) return json(200, rc(32006));
                String key = r.p("key");
                JSONArray out = new JSONArray();
                for (int i = 0; i < n.meta.length(); i++) {
                    JSONObject m = n.meta.getJSONObject(i);
                    if (key == null || key.equals(m.optString("key"))) out.put(m);
                }
                return json(200, rc(0).put("metadata", out));
            }
            default:
                return json(400, msg("unknown action " + r.p("action")));
        }
    }

    private static void orsMkdirs(Ns ns, String dir, Req r) {
        for (String d = dir; !d.equals("/"); d = parent(d)) {
            if (!ns.ors.containsKey(d)) {
                Node n = Node.dir();
                n.mtime = r.num("timestamp", System.currentTimeMillis());
                ns.ors.put(d, n);
            }
        }
    }

    /** multipart/form-data: part name to content bytes (httpmime writes CRLF lines and "--boundary" lines). */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        String s = new String(body, ISO_8859_1), delim = "--" + b.group(1).trim();
        Pattern name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        for (int i = s.indexOf(delim); i >= 0 && !s.startsWith("--", i + delim.length()); ) {
            int start = i + delim.length(), next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (m.find()) parts.put(m.group(1), part.substring(h + 4).getBytes(ISO_8859_1));
            i = next + 2;
        }
        return parts;
    }

    // ---------------------------------------------------------------- ORS v2

    private Reply v2(Req r, Ns ns, String rest) throws JSONException {
        if (rest.equals("timestamp")) return json(200, rc(0).put("serverTimestamp", ns.now()));
        if (rest.startsWith("ls")) return ls(r, ns, norm(rest.substring(2)));
        if (rest.startsWith("download/")) return download(r, ns, norm(rest.substring("download".length())));
        if (rest.equals("tx/start")) {
            String key = UUID.randomUUID().toString();
            txs.put(key, new Tx(ns));
            return json(200, rc(0).put("tx_key", key));
        }
        String[] a = rest.split("/", 4); // "tx", op, tx key, "<seq>/<path>"
        if (a.length < 3 || !a[0].equals("tx")) return json(404, msg("no such api: " + rest));
        Tx tx = txs.get(a[2]);
        if (a[1].equals("cancel")) {
            return json(200, tx != null && tx.ns == ns && txs.remove(a[2]) != null ? rc(0) : new JSONObject());
        }
        if (tx == null || tx.ns != ns) return json(404, rc(32006).put("rmsg", "no such transaction"));
        if (a[1].equals("end")) return commit(ns, tx, a[2]);
        if (a.length < 4) return json(400, msg("missing sequence and path"));
        int slash = a[3].indexOf('/');
        int seq = Integer.parseInt(slash < 0 ? a[3] : a[3].substring(0, slash));
        String path = norm(slash < 0 ? "" : a[3].substring(slash));
        Node n = ns.v2.get(path);
        switch (a[1]) {
            case "upload":
                if (path.equals("/") || (n != null && n.isDir && !n.deleted)) return json(400, msg("not a file"));
                tx.ops.add(new Op(seq, "upload", path, r.p("tag"), r.body));
                return json(200, rc(0).put("revision", n == null || n.isDir ? 0 : n.rev));
            case "rm":
                if (n == null || n.isDir || n.deleted) return json(404, rc(32006));
                tx.ops.add(new Op(seq, "rm", path, null, null));
                return json(200, rc(0).put("revision", n.rev));
            case "rmdir":
                if (n == null || !n.isDir || n.deleted || path.equals("/")) return json(404, rc(31002));
                tx.ops.add(new Op(seq, "rmdir", path, null, null));
                return json(200, rc(0).put("revision", n.rev));
            case "chdir":
                tx.ops.add(new Op(seq, "chdir", path, r.p("tag"), null));
                return json(200, rc(0));
            default:
                return json(404, msg("no such api: " + rest));
        }
    }

    private Reply ls(Req r, Ns ns, String dir) throws JSONException {
        Node d = ns.v2.get(dir);
        if (d == null || !d.isDir || d.deleted) return json(404, rc(32006));
        long after = r.num("modified_after", 0);
        String start = r.p("start");
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Node> e : ns.v2.entrySet()) {
            String k = e.getKey();
            if (k.equals("/") || !parent(k).equals(dir) || e.getValue().mtime <= after) continue;
            String name = k.substring(k.lastIndexOf('/') + 1);
            if (empty(start) || name.compareTo(start) >= 0) names.add(name);
        }
        JSONArray children = new JSONArray();
        for (String name : names.subList(0, Math.min(LS_PAGE, names.size()))) {
            String k = child(dir, name);
            Node c = ns.v2.get(k);
            JSONObject o = new JSONObject().put("path", k).put("revision", c.rev);
            if (c.tag != null) o.put("tag", c.tag);
            children.put(o.put("deleted", String.valueOf(c.deleted)));
        }
        JSONObject o = rc(0).put("path", dir).put("revision", d.rev).put("children", children);
        if (names.size() > LS_PAGE) o.put("next", names.get(LS_PAGE));
        return json(200, o);
    }

    private Reply download(Req r, Ns ns, String path) throws JSONException {
        Node n = ns.v2.get(path);
        if (n == null || n.isDir || n.deleted) return json(404, rc(32002));
        long rev = r.num("revision", 0);
        byte[] data = rev > 0 ? n.versions.get((int) rev) : n.versions.get(n.rev);
        return data == null ? json(404, rc(32002)) : new Reply(200, OCTET, data);
    }

    /** Applies the staged operations in sequence order; every folder they touch gets one new revision. */
    private Reply commit(Ns ns, Tx tx, String key) throws JSONException {
        txs.remove(key);
        tx.ops.sort(Comparator.comparingInt(o -> o.seq));
        long t = ns.tick();
        Set<String> touched = new HashSet<>();
        for (Op op : tx.ops) {
            Node n = ns.v2.get(op.path);
            switch (op.kind) {
                case "upload":
                    for (String d = parent(op.path); !d.equals("/"); d = parent(d)) {
                        Node p = ns.v2.computeIfAbsent(d, x -> Node.dir());
                        p.deleted = false;
                    }
                    if (n == null || n.isDir) ns.v2.put(op.path, n = new Node());
                    n.deleted = false;
                    n.versions.put(++n.rev, op.data);
                    if (op.tag != null) n.tag = op.tag;
                    break;
                case "rm":
                    if (n == null || n.isDir || n.deleted) continue;
                    n.deleted = true;
                    n.rev++;
                    n.versions.clear();
                    break;
                case "rmdir":
                    if (n == null || !n.isDir || n.deleted) continue;
                    ns.v2.keySet().removeIf(k -> k.startsWith(op.path + "/"));
                    n.deleted = true;
                    touched.add(op.path);
                    break;
                case "chdir":
                    if (n == null || !n.isDir || op.tag == null) continue;
                    n.tag = op.tag;
                    touched.add(op.path);
                    break;
                default:
            }
            if (!n.isDir) n.mtime = t;
            for (String d = parent(op.path); ; d = parent(d)) {
                touched.add(d);
                if (d.equals("/")) break;
            }
        }
        for (String d : touched) {
            Node n = ns.v2.get(d);
            if (n != null) {
                n.rev++;
                n.mtime = t;
            }
        }
        return json(200, rc(0));
    }
}
