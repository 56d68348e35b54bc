/*
 * Stand-in for the app's servers (api.example, fieldapp.example, staffdir.example, reports.example,
 * 203.0.113.10, 203.0.113.76), none of which can be reached here: one HTTP server (JDK only) serving
 * their paths, state in memory, seeded from stubs/server/seed.txt.
 * Alone: java stubs/server/com/allelor/server/PfmServer.java PORT [SEED_FILE]
 */
package com.allelor.server;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.*;

public class PfmServer implements HttpHandler {

    /** A stored report; files maps each attached file name to its bytes. */
    public static class Report {
        public int id;
        public String date, userId, departmentId, spotId, latitude, longitude, remarks;
        public List<String> users, images = new ArrayList<>(), fixations = new ArrayList<>();
        public Map<String, byte[]> files = new HashMap<>();
    }

    static final String FAIL = "{\"success\":0}";

    /** Reports in the order added (seeded first); requests lock the server. */
    public final List<Report> reports = new ArrayList<>();
    /** The update manifest's version code (from the seed; tests may change it). */
    public volatile int latestVersionCode;
    private final Map<String, String[]> keys = new HashMap<>();
    private final List<String[]> accounts = new ArrayList<>(), spots = new ArrayList<>();
    private String[] update;
    private final HttpServer server;

    public PfmServer(int port, Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1), v = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "key": keys.put(v[0], new String[]{v[1], v[2]}); break;
                case "account": accounts.add(v); break;
                case "spot": spots.add(v); break;
                case "update": update = v; latestVersionCode = Integer.parseInt(v[1]); break;
                case "report":
                    Report r = new Report();
                    r.id = Integer.parseInt(v[0]);
                    r.date = v[1]; r.userId = v[2]; r.departmentId = v[3]; r.spotId = v[4];
                    r.latitude = orNull(v[5]); r.longitude = orNull(v[6]); r.remarks = v[7];
                    r.users = list(v[8]); r.images = list(v[9]); r.fixations = list(v[10]);
                    for (String n : r.images) r.files.put(n, seedBytes(n));
                    for (String n : r.fixations) r.files.put(n, seedBytes(n));
                    reports.add(r);
            }
        }
        // Listens only on the loopback address, so just programs on this host can reach it, unlike
        // the servers it stands in for, which the app reaches over the network under their own
        // host names.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on port (0 = a free one) with stubs/server/seed.txt under the working directory. */
    public static PfmServer start(int port) throws IOException {
        return new PfmServer(port, Paths.get("stubs/server/seed.txt"));
    }

    public static void main(String[] a) throws IOException {
        PfmServer s = new PfmServer(Integer.parseInt(a[0]), Paths.get(a.length > 1 ? a[1] : "stubs/server/seed.txt"));
        System.out.println("PFM server stand-in on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/app/uploads/")) {
                byte[] b = file(path);
                send(ex, b == null ? 404 : 200, b == null ? "Not found".getBytes(UTF_8) : b,
                        b == null ? "text/plain" : URLConnection.guessContentTypeFromName(path));
                return;
            }
            String json = path.equals("/api/reports/store")
                    ? store(body, ex.getRequestHeaders().getFirst("Content-Type"))
                    : answer(path, form((q == null ? "" : q) + "&" + new String(body, UTF_8)));
            send(ex, json == null ? 404 : 200, (json == null ? FAIL : json).getBytes(UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, FAIL.getBytes(UTF_8), "application/json; charset=utf-8");
        }
    }

    private synchronized String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/pfm/public/app_update/apk/update.json":
                return "{\"latestVersion\":" + q(update[0]) + ",\"latestVersionCode\":" + latestVersionCode
                        + ",\"url\":" + q(update[3]) + ",\"releaseNotes\":" + q(update[2]) + "}";
            case "/api/users/login":
                if (!auth(p, "pfm")) return FAIL;
                for (String[] a : accounts)
                    if (a[2].equals(p.get("username")) && a[3].equals(p.get("password")))
                        return "{\"success\":1,\"data\":{\"user_id\":" + q(a[0]) + ",\"title\":" + q(a[1])
                                + ",\"department_id\":" + q(a[4]) + ",\"district_id\":" + q(a[5]) + "}}";
                return "{\"success\":0,\"message\":\"Invalid username or password\"}";
            case "/api/users/district_wise_users":
                if (!auth(p, "ipms")) return FAIL;
                StringJoiner u = new StringJoiner(",", "[", "]");
                for (String[] a : accounts)
                    if (a[5].equals(p.get("district_id")))
                        u.add("{\"user_id\":" + q(a[0]) + ",\"user_title\":" + q(a[1]) + "}");
                return u.toString();
        }
        if (!path.startsWith("/api/")) return null;
        if (!auth(p, "pfm")) return FAIL;
        StringJoiner j = new StringJoiner(",", "{\"success\":1,\"data\":[", "]}");
        j.setEmptyValue(FAIL);
        switch (path) {
            case "/api/spots/spot_list":
                for (String[] s : spots)
                    if (s[0].equals(p.get("district_id")))
                        j.add("{\"spot_id\":" + s[1] + ",\"spot_title\":" + q(s[2]) + "}");
                return j.toString();
            case "/api/reports/all":
                String f = p.get("filter"), m = LocalDate.now().toString().substring(0, 7);
                if (f != null && f.contains("/")) {
                    String[] mm = f.split("/");
                    m = mm[1].trim() + "-" + String.format("%02d", Integer.parseInt(mm[0].trim()));
                }
                String user = p.getOrDefault("user_id", "");
                for (int i = reports.size() - 1; i >= 0; i--) {
                    Report r = reports.get(i);
                    if (r.departmentId.equals(p.get("department_id")) && r.date.startsWith(m)
                            && (r.userId.equals(user) || r.users.contains(user))) j.add(json(r, false));
                }
                return j.toString();
            case "/api/reports/show":
                for (Report r : reports) if (String.valueOf(r.id).equals(p.get("report_id"))) j.add(json(r, true));
                return j.toString();
        }
        return null;
    }

    private String json(Report r, boolean full) {
        String spot = "null";
        for (String[] s : spots)
            if (s[1].equals(r.spotId)) spot = "{\"id\":" + s[1] + ",\"title\":" + q(s[2]) + "}";
        StringBuilder b = new StringBuilder("{\"id\":" + r.id + ",\"report_date\":" + q(r.date) + ",\"remarks\":" + q(r.remarks)
                + ",\"latitude\":" + q(r.latitude) + ",\"longitude\":" + q(r.longitude) + ",\"user_id\":" + r.userId + ",\"spot\":" + spot);
        if (full) {
            StringJoiner u = new StringJoiner(",", "[", "]");
            for (String id : r.users)
                for (String[] a : accounts) if (a[0].equals(id)) u.add("{\"title\":" + q(a[1]) + "}");
            b.append(",\"images\":").append(files(r.images, r.id * 100)).append(",\"fixations\":")
                    .append(files(r.fixations, r.id * 100 + 50)).append(",\"users\":").append(u);
        }
        return b.append("}").toString();
    }

    private static String files(List<String> names, int base) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (int i = 0; i < names.size(); i++)
            j.add("{\"id\":" + (base + i + 1) + ",\"title\":" + q(names.get(i)) + ",\"file\":" + q(names.get(i)) + "}");
        return j.toString();
    }

    private String store(byte[] body, String type) {
        Map<String, String> p = new HashMap<>();
        Report r = new Report();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (bm.find()) {
            byte[] d = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            int i = indexOf(all, d, 0), e;
            while (i >= 0 && (e = indexOf(all, d, i + d.length)) >= 0) {
                int h = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), i + d.length);
                String head = new String(all, i + d.length, h - i - d.length, UTF_8), name = attr(head, "name"), fn = attr(head, "filename");
                byte[] v = Arrays.copyOfRange(all, h + 4, e);
                if (fn == null) p.put(name, new String(v, UTF_8));
                else if (name.equals("report_fixation") || name.startsWith("report_images")) {
                    (name.equals("report_fixation") ? r.fixations : r.images).add(fn);
                    r.files.put(fn, v);
                }
                i = e;
            }
        }
        if (!auth(p, "pfm")) return FAIL;
        if (!digits(p.get("user_id")) || !digits(p.get("department_id")) || !digits(p.get("spot_id")))
            return "{\"success\":0,\"message\":\"Missing fields\"}";
        r.date = LocalDate.now().toString();
        r.userId = p.get("user_id"); r.departmentId = p.get("department_id"); r.spotId = p.get("spot_id");
        r.latitude = orNull(p.get("latitude")); r.longitude = orNull(p.get("longitude"));
        r.remarks = p.getOrDefault("remarks", ""); r.users = list(p.getOrDefault("users", ""));
        synchronized (this) {
            for (Report o : reports) r.id = Math.max(r.id, o.id);
            r.id++;
            reports.add(r);
        }
        return "{\"success\":1,\"report_id\":" + r.id + "}";
    }

    private synchronized byte[] file(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (Report r : reports)
            if ((path.startsWith("/app/uploads/report_images/") ? r.images : r.fixations).contains(name)) return r.files.get(name);
        return null;
    }

    private boolean auth(Map<String, String> p, String name) {
        String[] k = keys.get(name);
        return k != null && k[0].equals(p.get("public_key")) && k[1].equals(p.get("hash"));
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&"))
            if (!kv.isEmpty()) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
            }
        return m;
    }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] d, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - d.length; i++) {
            for (int k = 0; k < d.length; k++) if (a[i + k] != d[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static boolean digits(String s) {
        return s != null && s.matches("\\d+");
    }

    private static String orNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    /** Bytes for a seeded file: a plain 16x16 green PNG for image names, a line of text otherwise. */
    private static byte[] seedBytes(String name) throws IOException {
        if (!name.matches("(?i).*\\.(png|jpe?g)")) return ("Seeded file " + name + "\n").getBytes(UTF_8);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, 0x2E7D32);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }
}
