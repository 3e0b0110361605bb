/*
 * Stand-in for the blog service (livejournal.com: XML-RPC, feeds, post pages, comments, friend
 * data) and for the readability proxy, used only by the tests and the start command. It listens
 * on 127.0.0.1:80 (a JVM hosts file points the service's host names here), keeps its state in
 * memory, loaded from the data file named by -Dljstub.data (default stubs/data/service.json), and
 * computes every answer from that state.
 */
package ljstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StubServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static HttpServer server;
    private static XmlRpcStreamServer xmlrpc;
    private static Map<String, User> users;
    private static Map<String, String> pages;
    private static Map<String, Path> images;
    private static Set<String> challenges;

    static class User {
        int userid;
        String name, password, fullname;
        boolean plainStyle; // a journal in its own design: its pages have none of the usual classes
        List<String> friends = new ArrayList<>();
        List<Entry> posts = new ArrayList<>();
    }

    static class Entry {
        int itemid;
        String journal, subject, body;
        LocalDateTime time;
        boolean pub = true;
        List<Comment> comments = new ArrayList<>();

        /**
         * The real service puts itemid*256+anum in a post's URL and picks anum at random; here the
         * URL carries the bare itemid and anum is computed from it, e.g. itemid 3 gives 3*97%256 =
         * 35.
         */
        String url() {
            return "http://" + journal + ".livejournal.com/" + itemid + ".html";
        }

        int anum() {
            return itemid * 97 % 256;
        }

        String html() {
            return body.replace("\n", "<br />");
        }
    }

    static class Comment {
        int id, parent;
        String user, body, state;
        LocalDateTime time;
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            load(Paths.get(System.getProperty("ljstub.data", "stubs/data/service.json")));
            xmlrpc = new XmlRpcStreamServer() {};
            xmlrpc.setHandlerMapping(name -> {
                if (!name.startsWith("LJ.XMLRPC.")) throw new XmlRpcNoSuchHandlerException("No such method: " + name);
                return request -> call(name.substring(10), request.getParameterCount() > 0
                        ? (Map<String, Object>) request.getParameter(0) : new HashMap<>());
            });
            xmlrpc.setErrorLogger(new XmlRpcErrorLogger() {
                @Override public void log(String message, Throwable t) { }
                @Override public void log(String message) { }
            });
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", StubServer::handle);
            server.start();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("stand-in blog service failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in blog service listening on 127.0.0.1:80");
    }

    private static void load(Path file) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        users = new LinkedHashMap<>();
        pages = new HashMap<>();
        images = new HashMap<>();
        challenges = new HashSet<>();
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            User u = new User();
            u.userid = i + 1;
            u.name = o.getString("name");
            u.password = o.getString("password");
            u.fullname = o.getString("fullname");
            u.plainStyle = "plain".equals(o.optString("style"));
            JSONArray friends = o.optJSONArray("friends");
            for (int j = 0; friends != null && j < friends.length(); j++) u.friends.add(friends.getString(j));
            JSONArray posts = o.optJSONArray("posts");
            for (int j = 0; posts != null && j < posts.length(); j++) {
                JSONObject p = posts.getJSONObject(j);
                Entry e = new Entry();
                e.journal = u.name;
                e.itemid = p.getInt("itemid");
                e.subject = p.optString("subject");
                e.body = p.getString("body");
                e.time = LocalDateTime.parse(p.getString("time"), TIME);
                e.pub = p.optBoolean("public", true);
                JSONArray comments = p.optJSONArray("comments");
                for (int k = 0; comments != null && k < comments.length(); k++) {
                    JSONObject c = comments.getJSONObject(k);
                    Comment m = new Comment();
                    m.id = c.getInt("id");
                    m.parent = c.optInt("parent");
                    m.user = c.getString("user");
                    m.body = c.getString("body");
                    m.state = c.optString("state", "expanded");
                    m.time = LocalDateTime.parse(c.getString("time"), TIME);
                    e.comments.add(m);
                }
                u.posts.add(e);
            }
            users.put(u.name, u);
        }
        JSONObject o = data.optJSONObject("pages");
        for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            String url = it.next();
            pages.put(url, o.getString(url));
        }
        o = data.optJSONObject("images");
        for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            String url = it.next();
            images.put(url, file.toAbsolutePath().getParent().resolve(o.getString(url)));
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String url = "http://" + host + path;
            String lj = host.replaceFirst("^www\\.", "");
            User journal = lj.endsWith(".livejournal.com") ? users.get(lj.substring(0, lj.indexOf('.'))) : null;
            User named = users.get(String.valueOf(param(query, "user")).toLowerCase());
            String html;
            if (lj.equals("livejournal.com") && path.equals("/interface/xmlrpc") && ex.getRequestMethod().equals("POST")) {
                xmlrpc(ex);
            } else if (lj.equals("livejournal.com") && path.equals("/top/rss")) {
                send(ex, 200, "text/xml; charset=utf-8", rss("Top posts", "http://livejournal.com/", latest(null)));
            } else if (lj.equals("livejournal.com") && path.equals("/stats/latest-rss.bml")) {
                send(ex, 200, "text/xml; charset=utf-8", latestRss());
            } else if (lj.equals("livejournal.com") && path.equals("/misc/fdata.bml") && named != null) {
                send(ex, 200, "text/plain; charset=utf-8", fdata(named));
            } else if (journal != null && path.equals("/data/rss")) {
                send(ex, 200, "text/xml; charset=utf-8", rss(journal.fullname, "http://" + journal.name + ".livejournal.com/", latest(journal)));
            } else if (journal != null && path.equals("/" + journal.name + "/__rpc_get_thread") && entry(journal, param(query, "itemid")) != null) {
                send(ex, 200, "application/json; charset=utf-8", comments(entry(journal, param(query, "itemid")), param(query, "thread")));
            } else if (host.equals("readability.com") && path.equals("/m") && query != null && query.contains("url=")
                    && (html = page(URLDecoder.decode(query.substring(query.indexOf("url=") + 4), "UTF-8"))) != null) {
                send(ex, 200, "text/html; charset=utf-8", readability(html));
            } else if ((html = page(url)) != null) {
                send(ex, 200, "text/html; charset=utf-8", html);
            } else if (images.containsKey(url)) {
                send(ex, 200, URLConnection.guessContentTypeFromName(url), Files.readAllBytes(images.get(url)));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found: " + url);
            }
        } catch (Exception e) {
            if (e instanceof IOException) return; // the client went away
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    /** Public posts of one journal, or of every journal for null, newest first, at most 20. */
    private static List<Entry> latest(User journal) {
        List<Entry> list = new ArrayList<>();
        for (User u : users.values()) {
            for (Entry e : u.posts) if (e.pub && (journal == null || journal == u)) list.add(e);
        }
        list.sort(Comparator.comparing((Entry e) -> e.time).reversed());
        return list.subList(0, Math.min(20, list.size()));
    }

    private static Entry entry(User journal, String itemid) {
        for (Entry e : journal.posts) if (e.pub && String.valueOf(e.itemid).equals(itemid)) return e;
        return null;
    }

    /** The HTML page for a URL: an outside page of the data or a journal's public post. */
    private static String page(String url) {
        if (pages.containsKey(url)) return pages.get(url);
        for (User u : users.values()) {
            for (Entry e : u.posts) {
                if (e.pub && e.url().equals(url) && u.plainStyle) {
                    return "<html><head><title>" + esc(e.subject) + "</title></head><body><h2>" + esc(e.subject) + "</h2><p>"
                            + u.name + " @ " + TIME.format(e.time) + "</p><div>" + e.html() + "</div></body></html>";
                }
                if (e.pub && e.url().equals(url)) {
                    return "<html><head><title>" + esc(e.subject) + "</title></head><body><div class=\"entry\">"
                            + "<h2 class=\"entry-title\"><a href=\"" + e.url() + "\">" + esc(e.subject) + "</a></h2>"
                            + "<p class=\"entry-meta\">" + u.name + " @ " + TIME.format(e.time) + "</p>"
                            + "<div class=\"entry-content\">" + e.html() + "</div>"
                            + "<p class=\"entry-comments\">" + e.comments.size() + " comments</p></div></body></html>";
                }
            }
        }
        return null;
    }

    private static String rss(String title, String link, List<Entry> entries) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        sb.append("<title>").append(esc(title)).append("</title><link>").append(link).append("</link><description>")
                .append(esc(title)).append("</description>\n");
        for (Entry e : entries) {
            sb.append("<item><title>").append(esc(e.subject)).append("</title><link>").append(e.url()).append("</link><pubDate>")
                    .append(RFC822.format(e.time.atZone(ZoneId.systemDefault()))).append("</pubDate><description>")
                    .append(esc(e.html())).append("</description></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /**
     * A notice item, then items titled "journal:subject" with a dc:date, the post URL in the
     * description (in parentheses on every other item).
     */
    private static String latestRss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Latest posts</title>"
                + "<link>http://www.livejournal.com/stats/latest-rss.bml</link><description>Latest posts</description>\n"
                + "<item><title>Posts of the last hour</title><description>From every journal</description></item>\n");
        int i = 0;
        for (Entry e : latest(null)) {
            String url = i++ % 2 == 0 ? "(" + e.url() + ")" : e.url();
            sb.append("<item><title>").append(esc(e.journal + ":" + e.subject)).append("</title><dc:date>")
                    .append(UTC.format(e.time.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)))
                    .append("</dc:date><description>").append(esc(url + " " + e.html())).append("</description></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private static String fdata(User user) {
        StringBuilder sb = new StringBuilder("# Friends of " + user.name + ": '>' listed by them, '<' listing them\n");
        for (String f : user.friends) sb.append("> ").append(f).append('\n');
        for (User u : users.values()) if (u.friends.contains(user.name)) sb.append("< ").append(u.name).append('\n');
        return sb.toString();
    }

    /** Thread 0 is every comment of the post; another thread is that comment and its replies. */
    private static String comments(Entry e, String thread) throws Exception {
        int id = thread == null ? 0 : Integer.parseInt(thread);
        JSONArray out = new JSONArray();
        for (Comment c : e.comments) {
            if (id == 0 ? c.parent == 0 : c.id == id) {
                int depth = 1;
                for (Comment p = c; p.parent != 0; depth++) p = comment(e, p.parent);
                thread(e, c, depth, out);
            }
        }
        return out.toString();
    }

    private static Comment comment(Entry e, int id) {
        for (Comment c : e.comments) if (c.id == id) return c;
        throw new IllegalStateException("no comment " + id);
    }

    private static void thread(Entry e, Comment c, int depth, JSONArray out) throws Exception {
        String time = TIME.format(c.time);
        String html = "<div class=\"comment-wrap\" style=\"margin-left: " + (depth - 1) * 30 + "px\">"
                + "<span class=\"ljuser\" lj:user=\"" + c.user + "\"><a href=\"http://" + c.user + ".livejournal.com/\"><b>" + c.user + "</b></a></span> "
                + "<a class=\"comment-permalink\" href=\"" + e.url() + "?thread=" + c.id + "#t" + c.id + "\"><span title=\"" + time + "\">" + time + "</span></a>"
                + "<div class=\"comment-text\">" + c.body + "</div></div>";
        out.put(new JSONObject().put("thread", c.id).put("depth", depth).put("state", c.state).put("html", html));
        for (Comment r : e.comments) if (r.parent == c.id) thread(e, r, depth + 1, out);
    }

    /** The page reduced to its title and its article (a post's content, else the whole body). */
    private static String readability(String html) {
        Document doc = Jsoup.parse(html);
        Element content = doc.selectFirst(".entry-content");
        if (content == null) content = doc.body();
        return "<html><head><title>" + esc(doc.title()) + "</title></head><body><h1 id=\"rdb-article-title\">" + esc(doc.title())
                + "</h1><div id=\"rdb-article-content\">" + content.html() + "</div></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- XML-RPC ----

    private static void xmlrpc(HttpExchange ex) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        xmlrpc.execute(config, new ServerStreamConnection() {
            public InputStream newInputStream() { return ex.getRequestBody(); }
            public OutputStream newOutputStream() { return out; }
            public void close() { }
        });
        send(ex, 200, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static Object call(String method, Map<String, Object> p) throws XmlRpcException {
        switch (method) {
            case "getchallenge": {
                int now = (int) (System.currentTimeMillis() / 1000);
                String challenge = "c0:" + now + ":" + UUID.randomUUID().toString().replace("-", "");
                // Challenges are only ever added to this set, never removed, so one stays valid
                // past its stated expire_time and can be reused; the real service accepts each
                // challenge once, before it expires.
                challenges.add(challenge);
                return map("auth_scheme", "c0", "challenge", challenge, "expire_time", now + 60, "server_time", now);
            }
            case "login": {
                User u = auth(p, true);
                // friendgroups is always an empty list here, while the real login lists the user's
                // friend groups.
                return map("userid", u.userid, "username", u.name, "fullname", u.fullname, "friendgroups", new ArrayList<>());
            }
            case "getevents": {
                User viewer = auth(p, false);
                User journal = journal(p, viewer);
                List<Entry> list = new ArrayList<>();
                for (Entry e : journal.posts) if (e.pub || journal == viewer) list.add(e);
                if ("lastn".equals(p.get("selecttype"))) {
                    list.sort(Comparator.comparing((Entry e) -> e.time).reversed());
                    list = list.subList(0, Math.min(integer(p, "howmany", 20), list.size()));
                } else if ("day".equals(p.get("selecttype"))) {
                    LocalDate day = LocalDate.of(integer(p, "year", 0), integer(p, "month", 0), integer(p, "day", 0));
                    list.removeIf(e -> !e.time.toLocalDate().equals(day));
                    list.sort(Comparator.comparing((Entry e) -> e.time));
                } else {
                    // Only lastn and day are served; the real service also has other selecttypes
                    // such as one, syncitems and multiple, which fail here.
                    throw new XmlRpcException(203, "Invalid selecttype: " + p.get("selecttype"));
                }
                int truncate = integer(p, "truncate", 0);
                List<Object> events = new ArrayList<>();
                for (Entry e : list) {
                    String body = truncate > 3 && e.body.length() > truncate ? e.body.substring(0, truncate - 3) + "..." : e.body;
                    events.add(map("itemid", e.itemid, "anum", e.anum(), "eventtime", TIME.format(e.time), "event", body,
                            "subject", e.subject, "url", e.url()));
                }
                return map("events", events);
            }
            case "postevent": {
                User u = auth(p, true);
                if (journal(p, u) != u) throw new XmlRpcException(300, "Don't have access to requested journal");
                String body = p.get("event") == null ? "" : p.get("event").toString().replace("\r\n", "\n").replace('\r', '\n');
                if (body.trim().isEmpty()) throw new XmlRpcException(151, "Post body is empty");
                Entry e = new Entry();
                e.journal = u.name;
                e.itemid = u.posts.stream().mapToInt(x -> x.itemid).max().orElse(0) + 1;
                e.subject = p.get("subject") == null ? "" : p.get("subject").toString();
                e.body = body;
                e.time = LocalDateTime.of(integer(p, "year", 0), integer(p, "mon", 0), integer(p, "day", 0),
                        integer(p, "hour", 0), integer(p, "min", 0));
                // Any security other than private, usemask included, makes a public post here; the
                // real service limits a usemask post to the chosen friend groups.
                e.pub = !"private".equals(p.get("security"));
                u.posts.add(e);
                return map("itemid", e.itemid, "anum", e.anum(), "url", e.url());
            }
            case "editfriends": {
                User u = auth(p, true);
                List<User> adds = new ArrayList<>();
                for (Object o : array(p.get("add"))) {
                    Object name = o instanceof Map ? ((Map<?, ?>) o).get("username") : o;
                    User f = users.get(String.valueOf(name).toLowerCase());
                    if (f == null) throw new XmlRpcException(203, "Invalid username: " + name);
                    adds.add(f);
                }
                for (Object o : array(p.get("delete"))) u.friends.remove(String.valueOf(o).toLowerCase());
                List<Object> added = new ArrayList<>();
                for (User f : adds) {
                    if (!u.friends.contains(f.name)) u.friends.add(f.name);
                    added.add(map("username", f.name, "fullname", f.fullname));
                }
                return map("added", added);
            }
            default:
                throw new XmlRpcNoSuchHandlerException("No such method: LJ.XMLRPC." + method);
        }
    }

    /** The user the call authenticates by challenge-response, or null for an anonymous call. */
    private static User auth(Map<String, Object> p, boolean required) throws XmlRpcException {
        if (p.get("username") == null && !required) return null;
        User u = users.get(String.valueOf(p.get("username")).toLowerCase());
        if (u == null) throw new XmlRpcException(100, "Invalid username");
        String challenge = String.valueOf(p.get("auth_challenge"));
        // Only the challenge method is accepted; the real service also takes a clear or MD5-hashed
        // password.
        if (!"challenge".equals(p.get("auth_method")) || !challenges.contains(challenge)
                || !md5(challenge + md5(u.password)).equals(p.get("auth_response"))) {
            throw new XmlRpcException(101, "Invalid password");
        }
        return u;
    }

    private static User journal(Map<String, Object> p, User viewer) throws XmlRpcException {
        User journal = p.get("usejournal") == null ? viewer : users.get(p.get("usejournal").toString().toLowerCase());
        if (journal == null) throw new XmlRpcException(206, "Invalid journal: " + p.get("usejournal"));
        return journal;
    }

    private static int integer(Map<String, Object> p, String key, int otherwise) {
        Object v = p.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return v == null || v instanceof Boolean ? otherwise : Integer.parseInt(v.toString().trim());
    }

    private static Object[] array(Object v) {
        return v == null ? new Object[0] : v instanceof List ? ((List<?>) v).toArray() : (Object[]) v;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
