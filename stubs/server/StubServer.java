/*
 * StubServer: a stand-in for the publisher's server, for running and testing the app here. It is
 * not part of the app. Run it with `java stubs/server/StubServer.java stubs/server/data` (or the
 * `start` script beside this file). It serves HTTPS on 127.0.0.1:443 with the certificate in
 * keystore.jks, and JVM settings (the hosts file and truststore.jks) point app.publisher.example at
 * it. Every answer is computed from the data folder and the request:
 *   data/app.properties      the application name the app connects with, share text
 *   data/licence.txt         licence text of the connect answer
 *   data/accounts.txt        email;password;issues ("*" = every issue, or folder names by ",")
 *   data/subscriptions.txt   id;title;price;sort
 *   data/banners/            hor.png, vert.png
 *   data/pages/NAME.html     plain pages at /NAME (privacy, resetpass, banner tap page, app page)
 *   data/issues/ID/          issue.properties, cover.png, content.pdf, epub/ (plain files, zipped
 *                            on request)
 * Uploaded crash logs and push tokens are kept in received/ beside the data folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String COOKIE = "SID";
    static File data, received;
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger logCount = new AtomicInteger();

    static class Session {
        volatile String udid = "";
        volatile String account; // e-mail of the logged-in account, null when logged out
    }

    public static void main(String[] args) throws Exception {
        data = new File(args[0]).getCanonicalFile();
        File home = data.getParentFile();
        received = new File(home, "received");
        new File(received, "crashlogs").mkdirs();

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(home, "keystore.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:443, data " + data);
    }

    static void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", e.toString());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> q = params(ex, body);
        System.out.println(new Date() + " " + ex.getRequestMethod() + " " + path);

        if (path.endsWith("/Android/User/Connect")) {
            connect(ex, q);
            return;
        }
        if (path.matches("/[a-z]+")) { // plain pages need no session (a WebView loads them)
            file(ex, "text/html; charset=utf-8", new File(data, "pages" + path + ".html"));
            return;
        }
        if (!path.startsWith("/api/")) {
            notFound(ex);
            return;
        }
        Session s = session(ex);
        if (s == null) { // the short answer FileLoadTask reconnects on
            send(ex, 200, "text/plain", "disconnected");
            return;
        }
        String[] p = path.substring("/api/".length()).split("/");
        String call = p[0] + (ex.getRequestMethod().equals("POST") ? " POST" : "");
        switch (call) {
            case "issues":
                if (p.length == 1)
                    issueList(ex, s);
                else
                    issueFile(ex, s, p.length == 3 ? issueDir(p[1]) : null, p[p.length - 1]);
                return;
            case "banners":
                file(ex, "image/png", p.length == 2 ? listed(new File(data, "banners"), p[1]) : null);
                return;
            case "subscriptions":
                subscriptions(ex);
                return;
            case "push POST":
                push(ex, q);
                return;
            case "authorize POST":
                String[] acc = account(q.getOrDefault("email", ""));
                if (acc != null && acc[1].equals(q.getOrDefault("password", ""))) {
                    s.account = acc[0];
                    result(ex, 0, "");
                } else
                    result(ex, 1, "Wrong e-mail or password");
                return;
            case "deauthorize POST":
                s.account = null;
                result(ex, 0, "");
                return;
            case "crashlog POST":
                crashLog(ex, body);
                return;
        }
        notFound(ex);
    }

    // POST (or GET) application, udid, version: starts a session, or keeps the one the cookie names
    static void connect(HttpExchange ex, Map<String, String> q) throws IOException {
        Properties app = props(new File(data, "app.properties"));
        String application = q.getOrDefault("application", "");
        if (!application.equals(app.getProperty("application"))) {
            xml(ex, "<c><lg>0</lg><i>" + esc("Unknown application \"" + application + "\"") + "</i></c>");
            return;
        }
        Session s = session(ex);
        if (s == null) {
            String id = UUID.randomUUID().toString();
            s = new Session();
            sessions.put(id, s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; Secure; HttpOnly");
        }
        s.udid = q.getOrDefault("udid", "");

        String api = base(ex) + "/api";
        StringBuilder x = new StringBuilder("<c><lg>1</lg>");
        x.append(el("bil", api + "/issues")).append(el("au", api + "/authorize")).append(el("dau", api + "/deauthorize"))
                .append(el("pl", api + "/subscriptions")).append(el("cl", api + "/crashlog")).append(el("nut", api + "/push"))
                .append(el("sp", String.valueOf(lines(new File(data, "subscriptions.txt")).size())));
        File lic = new File(data, "licence.txt");
        if (lic.isFile())
            x.append(el("lic", new String(Files.readAllBytes(lic.toPath()), StandardCharsets.UTF_8).trim()));
        if (new File(data, "banners/hor.png").isFile())
            x.append(el("bah", api + "/banners/hor.png"));
        if (new File(data, "banners/vert.png").isFile())
            x.append(el("bav", api + "/banners/vert.png"));
        if (new File(data, "pages/banner.html").isFile())
            x.append(el("bau", base(ex) + "/banner"));
        if (new File(data, "pages/app.html").isFile())
            x.append(el("al", base(ex) + "/app")).append(el("sm", app.getProperty("share", "")));
        xml(ex, x.append("</c>").toString());
    }

    static void issueList(HttpExchange ex, Session s) throws IOException {
        StringBuilder x = new StringBuilder("<issues>");
        for (File dir : issueDirs()) {
            Properties p = props(new File(dir, "issue.properties"));
            String url = base(ex) + "/api/issues/" + dir.getName();
            LocalDate date = LocalDate.parse(p.getProperty("date"));
            x.append("<i>").append(el("g", dir.getName()))
                    .append(el("d", date + "T00:00:00.000+0000"))
                    .append(el("ds", date.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))))
                    .append(el("n", p.getProperty("name", ""))).append(el("de", p.getProperty("description", "")))
                    .append(el("ic", url + "/ic.xml")).append(el("s", readable(s, dir) ? "1" : "0"))
                    .append(el("spi", p.getProperty("productId", ""))).append(el("pc", p.getProperty("price", "")));
            if (new File(dir, "cover.png").isFile())
                x.append(el("pr", url + "/cover.png"));
            if (new File(dir, "epub").isDirectory())
                x.append(el("emd", utc(lastModified(new File(dir, "epub")))));
            if (new File(dir, "content.pdf").isFile())
                x.append(el("pdmd", utc(new File(dir, "content.pdf").lastModified())));
            x.append("</i>");
        }
        xml(ex, x.append("</issues>").toString());
    }

    static void issueFile(HttpExchange ex, Session s, File dir, String name) throws IOException {
        if (dir == null) {
            notFound(ex);
            return;
        }
        File pdf = new File(dir, "content.pdf"), epub = new File(dir, "epub");
        String url = base(ex) + "/api/issues/" + dir.getName();
        switch (name) {
            case "ic.xml":
                StringBuilder x = new StringBuilder("<ic>");
                if (epub.isDirectory())
                    x.append(el("eu", url + "/content.epub")).append(el("es", String.valueOf(zip(epub).length)))
                            .append(el("emd", utc(lastModified(epub))));
                if (pdf.isFile())
                    x.append(el("pdu", url + "/content.pdf")).append(el("pds", String.valueOf(pdf.length())))
                            .append(el("pdmd", utc(pdf.lastModified())));
                xml(ex, x.append("</ic>").toString());
                return;
            case "cover.png":
                file(ex, "image/png", new File(dir, name));
                return;
            case "content.pdf":
            case "content.epub":
                boolean isPdf = name.equals("content.pdf");
                if (!(isPdf ? pdf.isFile() : epub.isDirectory()))
                    break;
                if (!readable(s, dir))
                    send(ex, 403, "text/plain", "Not allowed");
                else if (isPdf)
                    send(ex, 200, "application/pdf", Files.readAllBytes(pdf.toPath()));
                else
                    send(ex, 200, "application/epub+zip", zip(epub));
                return;
        }
        notFound(ex);
    }

    static void subscriptions(HttpExchange ex) throws IOException {
        StringBuilder x = new StringBuilder("<pl>");
        for (String[] f : lines(new File(data, "subscriptions.txt")))
            x.append("<sp>").append(el("id", f[0])).append(el("t", f[1])).append(el("p", f[2])).append(el("s", f[3])).append("</sp>");
        xml(ex, x.append("</pl>").toString());
    }

    // push token per udid, kept in received/tokens.properties
    static synchronized void push(HttpExchange ex, Map<String, String> q) throws IOException {
        String udid = q.getOrDefault("udid", ""), token = q.getOrDefault("token", "");
        if (udid.isEmpty() || token.isEmpty()) {
            result(ex, 1, "Missing udid or token");
            return;
        }
        File f = new File(received, "tokens.properties");
        Properties tokens = props(f);
        tokens.setProperty(udid, token);
        try (OutputStream out = new FileOutputStream(f)) {
            tokens.store(out, "push tokens by udid");
        }
        result(ex, 0, "");
    }

    static void crashLog(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] text = body;
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : form(new String(body, StandardCharsets.UTF_8)).entrySet())
                b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            text = b.toString().getBytes(StandardCharsets.UTF_8);
        }
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + logCount.incrementAndGet() + ".txt";
        Files.write(new File(received, "crashlogs/" + name).toPath(), text);
        result(ex, 0, "");
    }

    // ----- data -----

    static List<File> issueDirs() {
        List<File> list = new ArrayList<>();
        File[] dirs = new File(data, "issues").listFiles();
        if (dirs != null)
            for (File d : dirs)
                if (new File(d, "issue.properties").isFile())
                    list.add(d);
        // newest first
        list.sort((a, b) -> props(new File(b, "issue.properties")).getProperty("date")
                .compareTo(props(new File(a, "issue.properties")).getProperty("date")));
        return list;
    }

    static File issueDir(String id) {
        for (File d : issueDirs())
            if (d.getName().equals(id))
                return d;
        return null;
    }

    static boolean readable(Session s, File dir) {
        if (Boolean.parseBoolean(props(new File(dir, "issue.properties")).getProperty("free")))
            return true;
        String[] acc = s.account != null ? account(s.account) : null;
        return acc != null && (acc[2].equals("*") || Arrays.asList(acc[2].split(",")).contains(dir.getName()));
    }

    static String[] account(String email) {
        for (String[] f : lines(new File(data, "accounts.txt")))
            if (f[0].equalsIgnoreCase(email))
                return f;
        return null;
    }

    // lines of fields split by ';', without blank lines and # comments
    static List<String[]> lines(File f) {
        List<String[]> list = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(f.toPath()))
                if (!line.isBlank() && !line.startsWith("#"))
                    list.add(line.trim().split("\\s*;\\s*", -1));
        } catch (IOException ignored) {
        }
        return list;
    }

    static Properties props(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        return p;
    }

    static File listed(File dir, String name) {
        String[] names = dir.list();
        return names != null && Arrays.asList(names).contains(name) ? new File(dir, name) : null;
    }

    static long lastModified(File dir) {
        long t = dir.lastModified();
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                t = Math.max(t, f.isDirectory() ? lastModified(f) : f.lastModified());
        return t;
    }

    // EPUB container zipped from a folder of plain files; "mimetype" goes first, stored
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<File> files = new ArrayList<>();
            collect(dir, files);
            files.sort((a, b) -> a.getName().equals("mimetype") ? -1 : b.getName().equals("mimetype") ? 1 : a.compareTo(b));
            for (File f : files) {
                byte[] content = Files.readAllBytes(f.toPath());
                ZipEntry e = new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                e.setTime(f.lastModified());
                if (e.getName().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(content);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(content.length);
                    e.setCrc(crc.getValue());
                }
                zip.putNextEntry(e);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void collect(File dir, List<File> files) {
        for (File f : dir.listFiles())
            if (f.isDirectory())
                collect(f, files);
            else
                files.add(f);
    }

    // ----- HTTP -----

    static Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null)
            for (String header : cookies)
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1]))
                        return sessions.get(kv[1]);
                }
        return null;
    }

    static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        return q;
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "app.publisher.example");
    }

    // a file of the data folder, or 404 when there is none
    static void file(HttpExchange ex, String type, File f) throws IOException {
        if (f != null && f.isFile())
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        else
            notFound(ex);
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found");
    }

    static void result(HttpExchange ex, int res, String msg) throws IOException {
        xml(ex, "<r>" + el("res", String.valueOf(res)) + el("msg", msg) + "</r>");
    }

    static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    // text answers are gzipped when the client asks for it, as the app does
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (type.startsWith("text/") && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(body);
            }
            body = gz.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        System.out.println("  -> " + code + " " + type + " " + body.length + " bytes");
    }

    static String utc(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
