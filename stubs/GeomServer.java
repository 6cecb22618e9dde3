/*
 * Replacement of Geomer's web server (not the real one), for the tests and tries of the app. It
 * serves get_data.php, get_msg.php and like.php over HTTPS on 127.0.0.1:443 for both of the app's
 * host names, in the formats the app's parsers read, and keeps users, geoms (marks and messages),
 * votes and pictures in memory.
 * Start: java stubs/GeomServer.java KEYSTORE.p12 (store password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeomServer {

    static class User {
        int id;
        String name, password;
    }

    static class Geom {
        int id, type, access, user, rcp, likes, dislikes;
        double lat, lon;
        long time;
        String note, imgName = "";
        byte[] img;
        // user id -> 1 or -1
        Map<Integer, Integer> votes = new HashMap<>();
    }

    static final List<User> users = new ArrayList<>();
    static final List<Geom> geoms = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // one thread: requests are served one at a time
        server.createContext("/example/", GeomServer::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath();
        String out;
        if (path.endsWith("/get_data.php")) out = getData(f);
        else if (path.endsWith("/get_msg.php")) out = getMsg(f);
        else if (path.endsWith("/like.php")) out = like(f);
        else out = "unknown";
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static User login(Map<String, String> f) {
        for (User u : users)
            if (u.name.equals(f.get("username")) && u.password.equals(f.get("password"))) return u;
        return null;
    }

    static String getData(Map<String, String> f) {
        User u;
        if (f.getOrDefault("username", "").isEmpty()) {
            u = new User();
            u.id = users.size() + 1;
            u.name = "user" + u.id;
            // ends in characters that a form must encode
            u.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + "&+%";
            users.add(u);
        } else {
            u = login(f);
            if (u == null) return "Ошибка входа";
        }
        String note = f.getOrDefault("note", "");
        if (!note.isEmpty()) {
            Geom g = new Geom();
            g.id = geoms.size() + 1;
            g.user = u.id;
            g.type = Integer.parseInt(f.get("type"));
            g.access = Integer.parseInt(f.get("access"));
            g.rcp = Integer.parseInt(f.get("id_rcp"));
            g.lat = Double.parseDouble(f.get("lat"));
            g.lon = Double.parseDouble(f.get("lon"));
            g.time = System.currentTimeMillis();
            g.note = note;
            if (f.containsKey("img")) {
                g.img = Base64.getDecoder().decode(f.get("img"));
                g.imgName = String.format("geom%021d.jpg", g.id);
            }
            geoms.add(g);
        }
        double lat = Double.parseDouble(f.get("lat_s")), lon = Double.parseDouble(f.get("lon_s"));
        List<Geom> seen = new ArrayList<>();
        int count = 0;
        for (Geom g : geoms) {
            if (g.access == 0 || g.user == u.id || g.rcp == u.id) seen.add(g);
            if (g.rcp == u.id) count++;
        }
        seen.sort(Comparator.comparingDouble(g -> Math.hypot(g.lat - lat, (g.lon - lon) * Math.cos(Math.toRadians(lat)))));
        StringBuilder sb = new StringBuilder(u.id + "-" + u.name + "." + u.password + "/" + count + ":");
        for (Geom g : seen) sb.append(g.imgName).append(record(g));
        return sb.toString();
    }

    static String getMsg(Map<String, String> f) {
        User u = login(f);
        if (u == null) return "Ошибка входа";
        StringBuilder sb = new StringBuilder();
        for (Geom g : geoms)
            if (g.rcp != 0 && (g.user == u.id || g.rcp == u.id)) sb.append(record(g));
        return sb.toString();
    }

    static String like(Map<String, String> f) {
        User u = login(f);
        int id = Integer.parseInt(f.get("id_geom"));
        if (u == null || id < 1 || id > geoms.size()) return "Ошибка";
        int vote = Integer.parseInt(f.get("like"));
        Geom g = geoms.get(id - 1);
        g.votes.put(u.id, vote);
        g.likes = 0;
        g.dislikes = 0;
        for (int v : g.votes.values()) {
            if (v > 0) g.likes++;
            else g.dislikes++;
        }
        return vote + ".";
    }

    // type?id!lat-lon:user@timeMs;rcp|dislikes`likes#note<br>
    static String record(Geom g) {
        return g.type + "?" + g.id + "!" + BigDecimal.valueOf(g.lat).toPlainString() + "-"
                + BigDecimal.valueOf(g.lon).toPlainString() + ":" + g.user + "@" + g.time + ";" + g.rcp + "|"
                + g.dislikes + "`" + g.likes + "#" + g.note + "<br>";
    }
}
