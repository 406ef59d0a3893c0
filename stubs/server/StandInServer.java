// Stand-in for the app's own server (api.teldetix.net and www.teldetix.net), which can't be had
// here. It keeps accounts, sessions, uploaded points, tower overrides and verified purchases in
// memory and answers each call from them. It serves HTTPS on port 443 of this machine with its own
// certificate (teldetix.p12); the JVM is pointed at it by the hosts file beside this class
// (jdk.net.hosts.file) and trusts it through javax.net.ssl.trustStore.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.GsmBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LteBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.NrBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.RadioCell;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UmtsBand;

public class StandInServer {
    /** Map data requests a client may make within a minute before it must solve a CAPTCHA. */
    static final int REQUESTS_BEFORE_CAPTCHA = 100;

    static class Account {
        String name, passwordHash, hash;
        boolean premium;
        int towersMoved;
    }

    public static class Point {
        public String user, rat;
        public int mcc, mnc, lac, signal;
        public long cid, time;
        public double latitude, longitude;
        public JsonObject extras;

        long site() {
            if ("LTE".equals(rat) || "NR".equals(rat)) return node()[0];
            if ("GSM".equals(rat) || "UMTS".equals(rat)) return (cid & 0xFFFF) / 10;
            return cid;
        }

        long sector() {
            if ("LTE".equals(rat) || "NR".equals(rat)) return node()[1];
            if ("GSM".equals(rat) || "UMTS".equals(rat)) return (cid & 0xFFFF) % 10;
            return 0;
        }

        /** The eNB or gNB and its cell as the app shows them ("gNB 1000:5"); gNB bits vary by operator. */
        private long[] node() {
            String[] parts = AppUtils.formatNodeId(cid, rat, mcc, mnc).replaceAll("[^0-9:]", "").split(":");
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        }

        String siteKey() {
            return StandInServer.siteKey(String.valueOf(mcc), String.valueOf(mnc), rat, String.valueOf(lac), String.valueOf(site()));
        }

        Integer arfcn() {
            try {
                return extras.has("ARFCN") ? Integer.valueOf(extras.get("ARFCN").getAsString()) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private static StandInServer instance;
    private final HttpsServer httpServer;
    private final Gson gson = new Gson();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final List<Point> points = new ArrayList<>();
    /** Moved tower positions by site key; {0, 0} marks a deleted tower. */
    final Map<String, double[]> overrides = new HashMap<>();
    final Set<String> paidPurchaseTokens = new HashSet<>();
    private final Map<String, List<Long>> requestTimes = new HashMap<>();

    /** Starts the server once per process; later calls return the running one. */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    private StandInServer() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server/teldetix.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        httpServer = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        httpServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpServer.setExecutor(Executors.newFixedThreadPool(4));
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public synchronized void addAccount(String name, String password) {
        Account account = new Account();
        account.name = name;
        account.passwordHash = sha256(password);
        account.hash = UUID.randomUUID().toString().replace("-", "");
        accounts.put(name, account);
    }

    /** What a paid Google Play subscription would be; only a test's own call records one. */
    public synchronized void recordPaidPurchase(String purchaseToken) {
        paidPurchaseTokens.add(purchaseToken);
    }

    public synchronized boolean isPremium(String name) {
        return accounts.get(name).premium;
    }

    public synchronized List<Point> getPoints() {
        return new ArrayList<>(points);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        Account user = sessionUser(exchange);
        String client = user != null ? user.name : "anonymous";
        try {
            switch (path) {
                case "/v6/login": login(exchange, parseForm(new String(body, StandardCharsets.UTF_8))); return;
                case "/v6/getIsLoggedIn":
                    respond(exchange, "OKAY", map("loginCheckResponseCode", user != null ? "LOGGEDIN" : "NOTLOGGEDIN"));
                    return;
                case "/v6/logOff":
                    sessions.remove(cookie(exchange, "JSESSIONID"));
                    respond(exchange, "OKAY", map("loggedOff", true));
                    return;
                case "/v6/getUserInfo": userInfo(exchange, user); return;
                case "/v6/upload": upload(exchange, body, true); return;
                case "/api/v4/upload": upload(exchange, body, false); return;
                case "/v6/recaptcha": captcha(exchange, query.get("code"), client); return;
                case "/v6/verifyGPlayPurchase": verifyPurchase(exchange, user, parseForm(new String(body, StandardCharsets.UTF_8))); return;
            }
            if (needsCaptcha(client)) {
                respond(exchange, "NEED_RECAPTCHA", null);
                return;
            }
            switch (path) {
                case "/v6/getTowers": towers(exchange, query); return;
                case "/v6/getSite": site(exchange, query); return;
                case "/v6/getTowerCoverage": coverage(exchange, query); return;
                case "/v6/getTowerInformation": towerInformation(exchange, query); return;
                case "/v6/getCountryFromLatLng": country(exchange, query); return;
                case "/v6/getEstimatedBand": estimatedBand(exchange, query); return;
                case "/v6/overrideData": override(exchange, query, user); return;
            }
            send(exchange, 404, "text/plain", "Not found: " + path);
        } catch (RuntimeException e) {
            respond(exchange, "ERROR", String.valueOf(e));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = accounts.get(form.get("User"));
        if (account == null || !account.passwordHash.equals(sha256(form.get("Pass")))) {
            respond(exchange, "OKAY", map("loginResponseCode", "BAD_LOGIN"));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.name);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "hash=" + account.hash + "; Path=/; Max-Age=31536000");
        respond(exchange, "OKAY", map("loginResponseCode", "OKAY"));
    }

    private void userInfo(HttpExchange exchange, Account user) throws IOException {
        if (user == null) {
            respond(exchange, "AUTH_EXPIRED", "Not logged in");
            return;
        }
        int total = 0;
        Set<String> cells = new HashSet<>();
        for (Point p : points) {
            if (user.name.equals(p.user)) {
                total++;
                cells.add(p.mcc + "-" + p.mnc + "-" + p.cid);
            }
        }
        Map<String, Object> info = map("userName", user.name);
        info.put("totalPoints", total);
        info.put("totalCells", cells.size());
        info.put("totalLocatedTowers", user.towersMoved);
        info.put("premium", user.premium);
        respond(exchange, "OKAY", info);
    }

    /** Stores the records of a batch; the last element may carry the uploader's hash. */
    private void upload(HttpExchange exchange, byte[] body, boolean compressed) throws IOException {
        JsonArray batch;
        try {
            byte[] json = compressed ? gunzip(body) : body;
            batch = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (Exception e) {
            sendJson(exchange, map("status", "ERROR", "error", "Unreadable upload: " + e.getMessage()));
            return;
        }
        String uploader = null;
        for (JsonElement element : batch) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has("hash") && !entry.get("hash").isJsonNull()) {
                for (Account account : accounts.values()) {
                    if (account.hash.equals(entry.get("hash").getAsString())) uploader = account.name;
                }
            }
        }
        List<Long> ids = new ArrayList<>();
        for (JsonElement element : batch) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("id") || !entry.has("latitude")) continue;
            Point p = new Point();
            p.user = uploader;
            p.mcc = entry.get("MCC").getAsInt();
            p.mnc = entry.get("MNC").getAsInt();
            p.lac = entry.get("LAC").getAsInt();
            p.cid = entry.get("CID").getAsLong();
            p.signal = entry.get("signal").getAsInt();
            p.rat = entry.get("type").getAsString();
            p.latitude = entry.get("latitude").getAsDouble();
            p.longitude = entry.get("longitude").getAsDouble();
            p.extras = entry;
            p.time = LocalDateTime.parse(entry.get("timestamp").getAsString().replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
            points.add(p);
            ids.add(entry.get("id").getAsLong());
        }
        if (ids.isEmpty()) {
            sendJson(exchange, map("status", "ERROR", "error", "No data points in the upload"));
        } else {
            sendJson(exchange, map("status", "OK", "IDs", ids));
        }
    }

    /** A token from the reCAPTCHA client stand-in reads "siteKey:action:nonce". */
    private void captcha(HttpExchange exchange, String token, String client) throws IOException {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length == 3 && !parts[1].isEmpty() && !parts[2].isEmpty()) {
            requestTimes.remove(client);
            respond(exchange, "OKAY", "CAPTCHA solved");
        } else {
            respond(exchange, "ERROR", "Invalid CAPTCHA token");
        }
    }

    private void verifyPurchase(HttpExchange exchange, Account user, Map<String, String> form) throws IOException {
        if (user == null) {
            respond(exchange, "AUTH_EXPIRED", "Not logged in");
            return;
        }
        boolean paid = paidPurchaseTokens.contains(form.get("token"));
        if (paid) user.premium = true;
        respond(exchange, "OKAY", map("gPlayResponseCode", paid ? "OKAY" : "NOT_PURCHASED"));
    }

    /** More than REQUESTS_BEFORE_CAPTCHA map requests within a minute need a solved CAPTCHA. */
    private boolean needsCaptcha(String client) {
        long now = System.currentTimeMillis();
        List<Long> times = requestTimes.computeIfAbsent(client, k -> new ArrayList<>());
        times.removeIf(t -> t < now - 60000);
        times.add(now);
        return times.size() > REQUESTS_BEFORE_CAPTCHA;
    }

    private void towers(HttpExchange exchange, Map<String, String> q) throws IOException {
        double north = Double.parseDouble(q.get("boundsNELatitude")), east = Double.parseDouble(q.get("boundsNELongitude"));
        double south = Double.parseDouble(q.get("boundsSWLatitude")), west = Double.parseDouble(q.get("boundsSWLongitude"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> site : sites(q.get("MCC"), q.get("MNC"), q.get("RAT"), null, null)) {
            double latitude = (double) site.get("latitude"), longitude = (double) site.get("longitude");
            if (latitude >= south && latitude <= north && longitude >= west && longitude <= east) found.add(site);
        }
        respond(exchange, "OKAY", found);
    }

    private void site(HttpExchange exchange, Map<String, String> q) throws IOException {
        respond(exchange, "OKAY", sites(q.get("MCC"), q.get("MNC"), q.get("RAT"), q.get("Region"), q.get("Site")));
    }

    /** The sites of a provider, from the points uploaded for them and the users' overrides. */
    private List<Map<String, Object>> sites(String mcc, String mnc, String rat, String region, String siteId) {
        Map<String, List<Point>> bySite = new LinkedHashMap<>();
        for (Point p : points) {
            if (String.valueOf(p.mcc).equals(mcc) && String.valueOf(p.mnc).equals(mnc)
                    && (rat == null || rat.equals("ANY") || rat.equals(p.rat))
                    && (siteId == null || String.valueOf(p.site()).equals(siteId))
                    && (region == null || p.siteKey().equals(siteKey(mcc, mnc, p.rat, region, siteId)))) {
                bySite.computeIfAbsent(p.siteKey(), k -> new ArrayList<>()).add(p);
            }
        }
        List<Map<String, Object>> sites = new ArrayList<>();
        for (Map.Entry<String, List<Point>> entry : bySite.entrySet()) {
            List<Point> sitePoints = entry.getValue();
            Point first = sitePoints.get(0);
            double[] position = overrides.get(entry.getKey());
            if (position != null && position[0] == 0 && position[1] == 0) continue;
            if (position == null) position = center(sitePoints);
            Map<String, Object> site = map("siteID", String.valueOf(first.site()));
            site.put("regionID", String.valueOf(first.lac));
            site.put("RAT", first.rat);
            site.put("latitude", position[0]);
            site.put("longitude", position[1]);
            site.put("visible", sitePoints.size() >= 3);
            site.put("firstseendate", sitePoints.stream().mapToLong(p -> p.time).min().getAsLong());
            site.put("lastseendate", sitePoints.stream().mapToLong(p -> p.time).max().getAsLong());
            site.put("bandNumbers", bands(sitePoints));
            site.put("towerMover", overrides.containsKey(entry.getKey()) ? 1 : 0);
            sites.add(site);
        }
        return sites;
    }

    /** The average position of the site's 25 strongest points. */
    private static double[] center(List<Point> sitePoints) {
        List<Point> strongest = new ArrayList<>(sitePoints);
        strongest.sort((a, b) -> b.signal - a.signal);
        strongest = strongest.subList(0, Math.min(25, strongest.size()));
        double latitude = 0, longitude = 0;
        for (Point p : strongest) {
            latitude += p.latitude / strongest.size();
            longitude += p.longitude / strongest.size();
        }
        return new double[]{latitude, longitude};
    }

    private static List<Integer> bands(List<Point> sitePoints) {
        Set<Integer> bands = new HashSet<>();
        for (Point p : sitePoints) {
            Integer band = band(p, p.arfcn());
            if (band != null) bands.add(band);
        }
        List<Integer> sorted = new ArrayList<>(bands);
        Collections.sort(sorted);
        return sorted;
    }

    private static Integer band(Point p, Integer arfcn) {
        if (arfcn == null) return null;
        RadioCell cell;
        switch (p.rat) {
            case "LTE": cell = new LteBandInfo(arfcn); break;
            case "NR": cell = new NrBandInfo(arfcn); break;
            case "UMTS": cell = new UmtsBand(arfcn); break;
            case "GSM": cell = new GsmBand(arfcn); break;
            default: return null;
        }
        cell.setMcc(p.mcc);
        cell.selectBand();
        return cell.bandNo > 0 ? cell.bandNo : null;
    }

    private List<Point> sitePoints(Map<String, String> q, String siteParameter) {
        List<Point> found = new ArrayList<>();
        for (Point p : points) {
            if (p.siteKey().equals(siteKey(q, q.get(siteParameter)))) {
                found.add(p);
            }
        }
        return found;
    }

    /** One polygon per sector: the convex hull of the sector's points. */
    private void coverage(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<Long, List<Point>> bySector = new TreeMap<>();
        for (Point p : sitePoints(q, "Site")) bySector.computeIfAbsent(p.sector(), k -> new ArrayList<>()).add(p);
        Map<String, Object> polygons = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Point>> sector : bySector.entrySet()) {
            List<double[]> hull = convexHull(sector.getValue());
            if (hull.size() >= 3) polygons.put(String.valueOf(sector.getKey()), hull);
        }
        respond(exchange, "OKAY", polygons);
    }

    private static List<double[]> convexHull(List<Point> sectorPoints) {
        List<double[]> sorted = new ArrayList<>();
        for (Point p : sectorPoints) sorted.add(new double[]{p.latitude, p.longitude});
        sorted.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        List<double[]> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (double[] point : sorted) {
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(point);
            }
            hull.remove(hull.size() - 1);
            Collections.reverse(sorted);
        }
        return hull;
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** Sector by sector: strongest signal, first and last time seen, speeds and the channel. */
    private void towerInformation(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<Long, List<Point>> bySector = new TreeMap<>();
        for (Point p : sitePoints(q, "Site")) bySector.computeIfAbsent(p.sector(), k -> new ArrayList<>()).add(p);
        Map<String, Object> cells = new LinkedHashMap<>();
        List<Integer> channels = new ArrayList<>();
        for (Map.Entry<Long, List<Point>> sector : bySector.entrySet()) {
            List<Point> sectorPoints = sector.getValue();
            Map<String, Object> cell = map("Sector", sector.getKey());
            cell.put("Signal", sectorPoints.stream().mapToInt(p -> p.signal).max().getAsInt());
            cell.put("FirstSeen", sectorPoints.stream().mapToLong(p -> p.time).min().getAsLong());
            cell.put("LastSeen", sectorPoints.stream().mapToLong(p -> p.time).max().getAsLong());
            for (String direction : new String[]{"DOWNLINK", "UPLINK"}) {
                String key = "CURRENT_SPEED_" + direction + "_MBPS";
                double[] speeds = sectorPoints.stream().filter(p -> p.extras.has(key))
                        .mapToDouble(p -> p.extras.get(key).getAsDouble()).toArray();
                if (speeds.length > 0) {
                    cell.put("AVG_" + key, java.util.Arrays.stream(speeds).average().getAsDouble());
                    cell.put("MAX_" + key, java.util.Arrays.stream(speeds).max().getAsDouble());
                }
            }
            cells.put(String.valueOf(sector.getKey()), cell);
            channels.add(mostCommon(sectorPoints, "ARFCN"));
        }
        Map<String, Object> information = map("cells", cells);
        information.put("channels", channels);
        respond(exchange, "OKAY", information);
    }

    private static Integer mostCommon(List<Point> from, String extra) {
        Map<String, Integer> counts = new HashMap<>();
        for (Point p : from) {
            if (p.extras.has(extra)) counts.merge(p.extras.get(extra).getAsString(), 1, Integer::sum);
        }
        String best = null;
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            if (best == null || count.getValue() > counts.get(best)) best = count.getKey();
        }
        try {
            return best == null ? null : Integer.valueOf(best);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The country (MCC) of the uploaded point nearest to the place. */
    private void country(HttpExchange exchange, Map<String, String> q) throws IOException {
        double latitude = Double.parseDouble(q.get("latitude")), longitude = Double.parseDouble(q.get("longitude"));
        Point nearest = null;
        for (Point p : points) {
            if (nearest == null || Math.hypot(p.latitude - latitude, p.longitude - longitude)
                    < Math.hypot(nearest.latitude - latitude, nearest.longitude - longitude)) nearest = p;
        }
        if (nearest == null) {
            respond(exchange, "ERROR", "No data near this place");
        } else {
            respond(exchange, "OKAY", map("CountryID", nearest.mcc));
        }
    }

    /** The band and bandwidth seen most on an LTE sector. */
    private void estimatedBand(HttpExchange exchange, Map<String, String> q) throws IOException {
        List<Point> sector = new ArrayList<>();
        for (Point p : sitePoints(q, "SiteID")) {
            if (String.valueOf(p.sector()).equals(q.get("Sector"))) sector.add(p);
        }
        Integer arfcn = mostCommon(sector, "ARFCN");
        Integer band = sector.isEmpty() ? null : band(sector.get(0), arfcn);
        if (band == null) {
            respond(exchange, "ERROR", "No band known for this cell");
            return;
        }
        Map<String, Object> estimate = map("bandNumber", band);
        Integer width = mostCommon(sector, "LTE_DL_BW");
        if (width != null) estimate.put("bandWidth", width);
        respond(exchange, "OKAY", estimate);
    }

    /** Moves a tower; -1/-1 restores its computed position and 0/0 deletes it. */
    private void override(HttpExchange exchange, Map<String, String> q, Account user) throws IOException {
        if (user == null) {
            respond(exchange, "ERROR", "Log in to edit towers");
            return;
        }
        String site = q.get("Site");
        if (sites(q.get("MCC"), q.get("MNC"), q.get("RAT"), q.get("Region"), site).isEmpty() && !overrides.containsKey(siteKey(q, site))) {
            respond(exchange, "ERROR", "Unknown tower");
            return;
        }
        double latitude = Double.parseDouble(q.get("Latitude")), longitude = Double.parseDouble(q.get("Longitude"));
        if (latitude == -1 && longitude == -1) {
            overrides.remove(siteKey(q, site));
        } else {
            overrides.put(siteKey(q, site), new double[]{latitude, longitude});
        }
        user.towersMoved++;
        respond(exchange, "OKAY", "Tower updated");
    }

    /** GSM and UMTS site numbers repeat across location areas, so their towers are told apart by LAC. */
    static String siteKey(String mcc, String mnc, String rat, String region, String site) {
        return mcc + "/" + mnc + "/" + rat + "/" + ("GSM".equals(rat) || "UMTS".equals(rat) ? region + "/" : "") + site;
    }

    private static String siteKey(Map<String, String> q, String site) {
        return siteKey(q.get("MCC"), q.get("MNC"), q.get("RAT"), q.get("Region"), site);
    }

    private Account sessionUser(HttpExchange exchange) {
        String name = sessions.get(cookie(exchange, "JSESSIONID"));
        if (name != null) return accounts.get(name);
        String hash = cookie(exchange, "hash");
        for (Account account : accounts.values()) {
            if (account.hash.equals(hash)) return account;
        }
        return null;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private void respond(HttpExchange exchange, String statusCode, Object responseData) throws IOException {
        Map<String, Object> envelope = map("statusCode", statusCode);
        envelope.put("responseData", responseData);
        sendJson(exchange, envelope);
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return readAll(in);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) return values;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
