// Stands in for the app's API server (www.photoapp.example: accounts, OAuth2 tokens, pics, places,
// sharing services, follows, push, events) and the print lab's web API (FujiPub, under /spa/v2),
// which can't be reached from here: one in-memory HTTP server on 127.0.0.1.
package com.jalbevia.stubserver;

import com.jalbevia.rangefinder.PostPicLinkAccountViaWebActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    /**
     * The print lab key is a fixed placeholder. fujiPub only accepts an Authorization header equal
     * to "ApiKey=" plus this exact value. Any other header gets a JSON body with Status.Code 401,
     * and that body is still sent with HTTP status 200.
     */
    static final String FUJIPUB_API_KEY = "YOUR_FUJIPUB_API_KEY";
    static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final int FEED_PAGE_SIZE = 20;
    private static final long NEARBY_METERS = 5000;

    /** service_type, description, link_action, username_field_text, link_web_url */
    private static final String[][] SERVICES = {
        {"facebook", "Facebook", "fb_dialog", "Email", null},
        {"twitter", "Twitter", "native", "Username", null},
        {"tumblr", "Tumblr", "launch_web", "Email", "/connect/tumblr/"},
    };
    /** ProductCode, Name, UnitPrice */
    private static final Object[][] PRODUCTS = {
        {"Print;65030", "5x7", 0.99}, {"Print;64020", "4x6", 0.29}, {"Print;81020", "8x10", 3.99},
    };
    /** where a link page sends the browser back to the app */
    private static final String LINK_RETURN = PostPicLinkAccountViaWebActivity.SCHEME + "://connected/";
    private static final Map<String, Double> TAX_RATES = Map.of("CA", 0.0725, "NY", 0.04, "WA", 0.065);

    private static class Account {
        long id;
        String username, email, password, fullName;
        Set<Long> follows = new HashSet<>();
        List<JSONObject> linked = new ArrayList<>();
    }

    private static class Pic {
        long id, owner;
        int width, height, accepts;
        JSONObject info;
        byte[] file;
        boolean cancelled;
    }

    private static class Refusal extends RuntimeException {
        final int status;
        final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private static class Req {
        HttpExchange ex;
        String method, path, body, auth;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
    }

    private HttpServer http;
    private String url;
    private long nextId = 1;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> autologins = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> identities = new HashMap<>();
    private final Map<String, String[]> signups = new HashMap<>();
    private final Map<Long, Pic> pics = new LinkedHashMap<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, String> push = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Set<String> placedOrders = new HashSet<>();
    /**
     * This flag starts false. Until acceptPayments(true) is called, a checkout with complete card
     * fields and a matching TotalPrice is still answered with Status.Code 4002.
     */
    private boolean acceptPayments;
    private boolean failNextUpload;
    /**
     * The catalog date is fixed when the server is constructed. Every Catalogs/MailOrder answer
     * carries this same GenerationDateTime for the life of the server.
     */
    private final String catalogDate = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    private byte[] icon;

    public StubServer start() throws IOException {
        return start(0);
    }

    public synchronized StubServer start(int port) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x3b5998));
        g.fillRect(4, 4, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        icon = out.toByteArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** e.g. http://127.0.0.1:8123, the value for jalbevia.api.url and fujipub.api.url */
    public String url() {
        return url;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("StubServer listening on " + new StubServer().start(Integer.parseInt(args[0])).url());
    }

    // ---- for tests and the launcher

    public synchronized long addAccount(String username, String email, String password, String fullName) {
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.email = email;
        a.password = password;
        a.fullName = fullName;
        accounts.put(a.id, a);
        return a.id;
    }

    public synchronized long addPlace(String name, double lat, double lon) throws Exception {
        long id = nextId++;
        places.add(new JSONObject().put("id", id).put("place_type", "venue").put("name", name).put("lat", lat).put("lon", lon));
        return id;
    }

    /** Checkout answers "declined" until a test switches this on. */
    public synchronized void acceptPayments(boolean accept) {
        acceptPayments = accept;
    }

    /** The next pic file upload is answered with a server error. */
    public synchronized void failNextUpload() {
        failNextUpload = true;
    }

    /** null when no account has that username or e-mail */
    public synchronized Long accountId(String usernameOrEmail) {
        Account a = find(usernameOrEmail);
        return a == null ? null : a.id;
    }

    public synchronized Set<Long> following(long accountId) {
        return new HashSet<>(accounts.get(accountId).follows);
    }

    public synchronized List<String> linkedServices(long accountId) {
        List<String> types = new ArrayList<>();
        for (JSONObject l : accounts.get(accountId).linked) types.add(l.optString("service_type"));
        return types;
    }

    public synchronized List<Long> picIds(long accountId) {
        List<Long> ids = new ArrayList<>();
        for (Pic p : pics.values()) if (p.owner == accountId) ids.add(p.id);
        return ids;
    }

    /** the uploaded bytes, or null before the upload */
    public synchronized byte[] picFile(long picId) {
        return pics.get(picId).file;
    }

    /** the info sent with accept, or null before it */
    public synchronized JSONObject picInfo(long picId) {
        return pics.get(picId).info;
    }

    /** how many times accept was sent for the pic */
    public synchronized int picAccepts(long picId) {
        return pics.get(picId).accepts;
    }

    public synchronized boolean picCancelled(long picId) {
        return pics.get(picId).cancelled;
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** registration id -> device id */
    public synchronized Map<String, String> pushRegistrations() {
        return new HashMap<>(push);
    }

    public synchronized boolean orderPlaced(String orderId) {
        return placedOrders.contains(orderId);
    }

    /** the orders as the print lab stored them, in no set order */
    public synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders.values());
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 400;
        String body;
        try {
            Req r = read(ex);
            JSONObject out;
            synchronized (this) {
                out = route(r);
            }
            if (out == null) return;
            status = 200;
            body = out.toString();
        } catch (Refusal f) {
            status = f.status;
            body = error(f.code, f.getMessage());
        } catch (Exception e) {
            body = error("bad_request", String.valueOf(e.getMessage()));
        }
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String error(String code, String message) {
        return "{\"error\":{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // read in the charset the Content-Type names; ISO-8859-1, HTTP/1.1's default for text, when it names none
        Matcher charset = Pattern.compile("(?i)charset=\"?([^\";]+)").matcher(type);
        r.body = new String(body, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.US_ASCII), r.params);
        } else if (type.startsWith("multipart/form-data")) {
            byte[] delim = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            for (int pos = indexOf(all, delim, 0); pos >= 0 && all[pos + delim.length] != '-'; ) {
                int headers = pos + delim.length + 2, data = indexOf(all, crlf2, headers) + 4, end = indexOf(all, delim, data);
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(all, headers, data - headers, StandardCharsets.UTF_8));
                if (m.find()) {
                    r.parts.put(m.group(1), Arrays.copyOfRange(all, data, end));
                    r.params.put(m.group(1), new String(all, data, end - data, StandardCharsets.UTF_8));
                }
                pos = end;
            }
        }
        return r;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Answers itself and returns null, or returns the JSON body of a 200 answer. */
    private JSONObject route(Req r) throws Exception {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/spa/v2/")) {
            return fujiPub(r, p.substring(8));
        } else if (p.startsWith("/api/")) {
            return new JSONObject().put("value", api(r, p.substring(5)));
        } else if (p.equals("/oauth/access_token")) {
            if (!"password".equals(r.params.get("grant_type"))) throw new Refusal(400, "unsupported_grant_type", "Only the password grant is supported.");
            // client_id must be non-empty, but its value is never checked here. Tokens issued by
            // issueToken stay in the tokens map, and stay valid, until the server stops.
            need(r, "client_id");
            Account a = find(need(r, "username"));
            if (a == null || !a.password.equals(need(r, "password"))) throw new Refusal(401, "invalid_grant", "Wrong username or password.");
            return new JSONObject().put("oauth_token", issueToken(a));
        } else if (p.startsWith("/icons/") || p.startsWith("/spa/assets/")) {
            send(r.ex, 200, "application/octet-stream", icon);
        } else if ((m = Pattern.compile("/pics/(\\d+)/(\\d+)r\\.jpg").matcher(p)).matches()) {
            Pic pic = pics.get(Long.parseLong(m.group(1)));
            if (pic == null || pic.file == null || pic.cancelled) throw new Refusal(404, "not_found", "No such pic.");
            send(r.ex, 200, "image/jpeg", scaled(pic, Integer.parseInt(m.group(2))));
        } else if (p.equals("/autologin")) {
            Long id = autologins.remove(need(r, "token"));
            if (id == null) throw new Refusal(403, "invalid_token", "This sign-in link has expired.");
            String next = need(r, "next"), session = random();
            sessions.put(session, id);
            r.ex.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
            r.ex.getResponseHeaders().set("Location", next.startsWith("/") ? url + next : next);
            r.ex.sendResponseHeaders(302, -1);
            r.ex.close();
        } else if ((m = Pattern.compile("/connect/(\\w+)/").matcher(p)).matches()) {
            // a service's link page: links it to the account the autologin signed the browser in as, and sends it back to the app
            Long id = sessions.get(String.valueOf(r.ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*session=([^;]*).*", "$1"));
            if (id == null) throw new Refusal(401, "auth_required", "Please sign in.");
            Account a = accounts.get(id);
            link(a, service(m.group(1))[0], a.username, a.username);
            r.ex.getResponseHeaders().set("Location", LINK_RETURN + m.group(1));
            r.ex.sendResponseHeaders(302, -1);
            r.ex.close();
        } else {
            throw new Refusal(404, "not_found", "Not found: " + p);
        }
        return null;
    }

    private Object api(Req r, String method) throws Exception {
        Matcher m;
        switch (method) {
        case "account/create": {
            String username = need(r, "username"), email = need(r, "email"), password = need(r, "password"), fullName = need(r, "full_name");
            if (find(username) != null) throw new Refusal(409, "username_taken", "That username is already taken.");
            if (find(email) != null) throw new Refusal(409, "email_taken", "An account with that e-mail address already exists.");
            String token = r.params.get("assisted_signup_token");
            String[] signup = token == null ? null : signups.remove(token);
            if (token != null && signup == null) throw new Refusal(400, "invalid_signup_token", "The sign-up has expired, please start again.");
            Account a = accounts.get(addAccount(username, email, password, fullName));
            if (signup != null) link(a, signup[0], signup[1], signup[2]);
            return new JSONObject().put("user_id", String.valueOf(a.id)).put("username", a.username);
        }
        case "account/assist": {
            String[] service = service(need(r, "service_type"));
            String identity = credentials(r), display = r.params.containsKey("access_token") ? service[1] : identity;
            Long owner = identities.get(service[0] + ":" + identity);
            if (owner != null) {
                Account a = accounts.get(owner);
                return new JSONObject().put("action", "login").put("access_token", issueToken(a)).put("user_id", String.valueOf(a.id)).put("username", a.username);
            }
            String token = random();
            signups.put(token, new String[] {service[0], identity, display});
            // This stub always reports assisted_email_exists as false. It sets no other flag for
            // an e-mail match.
            JSONObject v = new JSONObject().put("action", "signup").put("access_token", JSONObject.NULL).put("assisted_signup_token", token).put("assisted_email_exists", false);
            if (!r.params.containsKey("access_token")) {
                // only a user name is known from the service; suggest it, made unique
                String suggested = identity;
                for (int n = 2; find(suggested) != null; n++) suggested = identity + n;
                v.put("suggested_name", identity).put("suggested_username", suggested).put("suggested_username_changed", !suggested.equals(identity));
            }
            return v;
        }
        case "sharing_services": {
            Account a = authed(r, false);
            JSONArray list = new JSONArray();
            for (int i = 0; i < SERVICES.length; i++) {
                String[] s = SERVICES[i];
                list.put(new JSONObject().put("id", String.valueOf(i + 1)).put("service_type", s[0]).put("is_linked", a != null && linkedTo(a, s[0]))
                        .put("icon_url", url + "/icons/" + s[0] + ".png").put("icon_2x_url", url + "/icons/" + s[0] + "@2x.png")
                        .put("link_action", s[2]).putOpt("username_field_text", s[3]).putOpt("link_web_url", s[4]));
            }
            return list;
        }
        case "facebook/app_info":
            // The app id and the permission list are fixed values, whatever the request carries.
            return new JSONObject().put("app_id", FACEBOOK_APP_ID).put("perms", new JSONArray(Arrays.asList("email", "publish_stream", "offline_access")));
        case "events/log": {
            authed(r, false);
            JSONArray list = new JSONArray(need(r, "events"));
            for (int i = 0; i < list.length(); i++) events.add(list.getJSONObject(i));
            return new JSONObject().put("received", list.length());
        }
        }
        Account a = authed(r, true);
        switch (method) {
        case "account":
            return new JSONObject().put("user_id", String.valueOf(a.id)).put("username", a.username).put("linked_accounts", new JSONArray(a.linked));
        case "account/ping":
            return new JSONObject().put("user_id", String.valueOf(a.id));
        case "account/link": {
            String[] service = service(need(r, "service_type"));
            String identity = credentials(r);
            return link(a, service[0], identity, r.params.containsKey("access_token") ? service[1] : identity);
        }
        case "account/autologin": {
            String next = need(r, "uri"), token = random();
            autologins.put(token, a.id);
            return new JSONObject().put("autologin_uri", "/autologin?token=" + token + "&next=" + URLEncoder.encode(next, StandardCharsets.UTF_8));
        }
        case "push/register": {
            String id = need(r, "registration_id"), device = need(r, "device_id");
            // app_id and platform must be present and non-empty, but they are otherwise ignored.
            // The registration stores only registration_id mapped to device_id.
            need(r, "app_id");
            need(r, "platform");
            if (!"1".equals(r.params.get("unregister"))) {
                push.put(id, device);
            } else if (!device.equals(push.get(id))) {
                throw new Refusal(404, "not_registered", "This device is not registered for push.");
            } else {
                push.remove(id);
            }
            return new JSONObject().put("registration_id", id);
        }
        case "friends/search": {
            JSONObject ppl = new JSONObject(need(r, "ppl")).getJSONObject("ppl"), found = new JSONObject();
            for (Iterator<String> it = ppl.keys(); it.hasNext(); ) {
                String contact = it.next();
                JSONArray emails = ppl.getJSONObject(contact).optJSONArray("e");
                for (int i = 0; emails != null && i < emails.length(); i++) {
                    Account f = find(emails.getString(i));
                    if (f != null && f != a && f.email.equalsIgnoreCase(emails.getString(i))) {
                        found.put(contact, new JSONObject().put("person_id", f.id).put("username", f.username).put("display_name", f.fullName)
                                .put("icon_url", url + "/icons/user.png").put("following", a.follows.contains(f.id)));
                        break;
                    }
                }
            }
            return found;
        }
        case "places/search":
            return searchPlaces(a, r.params.get("lat"), r.params.get("lon"), r.params.get("q"));
        case "pics/create": {
            Pic pic = new Pic();
            pic.id = nextId++;
            pic.owner = a.id;
            pics.put(pic.id, pic);
            return new JSONObject().put("pic_id", pic.id);
        }
        }
        if ((m = Pattern.compile("pics/(\\d+)/(accept|cancel|file)").matcher(method)).matches()) {
            Pic pic = pics.get(Long.parseLong(m.group(1)));
            if (pic == null || pic.owner != a.id) throw new Refusal(404, "not_found", "No such pic.");
            if (m.group(2).equals("accept")) {
                pic.info = new JSONObject(need(r, "info"));
                pic.accepts++;
            } else if (m.group(2).equals("cancel")) {
                pic.cancelled = true;
            } else {
                if (failNextUpload) {
                    failNextUpload = false;
                    throw new Refusal(503, "unavailable", "Try again later.");
                }
                byte[] file = r.parts.get("file");
                BufferedImage img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
                if (img == null) throw new Refusal(400, file == null ? "missing_field" : "bad_image", file == null ? "Missing field: file" : "The file is not an image.");
                pic.file = file;
                pic.width = img.getWidth();
                pic.height = img.getHeight();
            }
            return new JSONObject().put("pic_id", pic.id);
        }
        if ((m = Pattern.compile("users/(\\d+)/(follow|unfollow)").matcher(method)).matches()) {
            Account f = accounts.get(Long.parseLong(m.group(1)));
            if (f == null) throw new Refusal(404, "not_found", "No such user.");
            if (f == a) throw new Refusal(400, "cannot_follow_self", "You can't follow yourself.");
            if (m.group(2).equals("follow")) a.follows.add(f.id); else a.follows.remove(f.id);
            return new JSONObject().put("user_id", f.id).put("following", a.follows.contains(f.id));
        }
        if ((m = Pattern.compile("users/(self|\\d+)").matcher(method)).matches()) {
            Account u = m.group(1).equals("self") ? a : accounts.get(Long.parseLong(m.group(1)));
            if (u == null) throw new Refusal(404, "not_found", "No such user.");
            JSONObject user = new JSONObject().put("user_id", String.valueOf(u.id)).put("username", u.username);
            if ("true".equals(r.params.get("include_profile"))) user.put("display_name", u.fullName);
            if ("true".equals(r.params.get("include_pics"))) feed(user, u, Long.parseLong(r.params.getOrDefault("ref_pic_id", "0")), r.params.getOrDefault("pic_sizes", "1024r"));
            return new JSONObject().put("users", new JSONArray().put(user));
        }
        throw new Refusal(404, "not_found", "No such method: " + method);
    }

    private static String need(Req r, String key) {
        String v = r.params.get(key);
        if (v == null || v.isEmpty()) throw new Refusal(400, "missing_field", "Missing field: " + key);
        return v;
    }

    /** Either an access token, or a username with its password; the service's identity. */
    private static String credentials(Req r) {
        if (r.params.containsKey("access_token")) return need(r, "access_token");
        need(r, "password");
        return need(r, "username");
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String issueToken(Account a) {
        String token = "1|oauth_secret=" + random() + "&oauth_token=" + random();
        tokens.put(token, a.id);
        return token;
    }

    /** The account of the "Authorization: OAuth2 <token>" header; null when optional and absent. */
    private Account authed(Req r, boolean required) {
        if (r.auth == null && !required) return null;
        if (r.auth == null || !r.auth.startsWith("OAuth2 ")) throw new Refusal(401, "auth_required", "Please sign in.");
        Long id = tokens.get(r.auth.substring(7));
        if (id == null) throw new Refusal(401, "invalid_token", "Your session has expired, please sign in again.");
        return accounts.get(id);
    }

    private Account find(String usernameOrEmail) {
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(usernameOrEmail) || a.email.equalsIgnoreCase(usernameOrEmail)) return a;
        }
        return null;
    }

    private static String[] service(String type) {
        for (String[] s : SERVICES) if (s[0].equals(type)) return s;
        throw new Refusal(400, "unknown_service", "Unknown service: " + type);
    }

    private static boolean linkedTo(Account a, String type) {
        for (JSONObject l : a.linked) if (type.equals(l.optString("service_type"))) return true;
        return false;
    }

    private JSONObject link(Account a, String type, String identity, String displayName) throws Exception {
        Long owner = identities.get(type + ":" + identity);
        if (owner != null && owner != a.id) throw new Refusal(409, "already_linked", "That account is already linked to another user.");
        // linking the same identity again changes nothing
        for (JSONObject l : a.linked) if (owner != null && type.equals(l.optString("service_type"))) return l;
        JSONObject l = new JSONObject().put("id", nextId++).put("display_name", displayName).put("service_type", type)
                .put("service_description", service(type)[1]).put("prefs", new JSONObject().put("auto_share", false));
        a.linked.add(l);
        identities.put(type + ":" + identity, a.id);
        return l;
    }

    /** Favorites are the found places this account has posted pics from; the rest are nearby ones. */
    private JSONObject searchPlaces(Account a, String lat, String lon, String q) throws Exception {
        if (q == null && (lat == null || lon == null)) throw new Refusal(400, "missing_field", "Missing field: " + (lat == null ? "lat" : "lon"));
        Set<Long> used = new HashSet<>();
        for (Pic p : pics.values()) {
            if (p.owner == a.id && p.info != null && p.info.optJSONObject("geo") != null) used.add(p.info.getJSONObject("geo").optLong("place_id"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            JSONObject o = new JSONObject(place.toString());
            if (q != null && !o.getString("name").toLowerCase().contains(q.toLowerCase())) continue;
            if (lat != null && lon != null) {
                o.put("distance", meters(Double.parseDouble(lat), Double.parseDouble(lon), o.getDouble("lat"), o.getDouble("lon")));
                if (q == null && o.getLong("distance") > NEARBY_METERS) continue;
            }
            found.add(o);
        }
        found.sort(Comparator.comparingLong(o -> o.optLong("distance")));
        JSONArray favorites = new JSONArray(), nearby = new JSONArray();
        for (JSONObject o : found) (used.contains(o.getLong("id")) ? favorites : nearby).put(o);
        return new JSONObject().put("favorite_places", favorites).put("nearby_places", nearby);
    }

    private static long meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** The newest accepted, uploaded pics older than refPicId (0: the newest), one page. */
    private void feed(JSONObject user, Account u, long refPicId, String sizes) throws Exception {
        List<Pic> list = new ArrayList<>();
        for (Pic p : pics.values()) {
            if (p.owner == u.id && p.info != null && p.file != null && !p.cancelled && (refPicId <= 0 || p.id < refPicId)) list.add(p);
        }
        list.sort(Comparator.comparingLong((Pic p) -> p.id).reversed());
        JSONArray page = new JSONArray();
        for (Pic p : list.subList(0, Math.min(FEED_PAGE_SIZE, list.size()))) {
            JSONObject files = new JSONObject();
            for (String size : sizes.split(",")) {
                double k = Math.min(1.0, Integer.parseInt(size.replace("r", "")) / (double) Math.max(p.width, p.height));
                files.put(size, new JSONObject().put("url", url + "/pics/" + p.id + "/" + size + ".jpg")
                        .put("width", Math.max(1, Math.round(p.width * k))).put("height", Math.max(1, Math.round(p.height * k))));
            }
            page.put(new JSONObject().put("id", p.id).put("pic_files", files));
            user.put("last_pic_id", p.id);
        }
        user.put("pics", page).put("more_pics", list.size() > FEED_PAGE_SIZE);
    }

    private static byte[] scaled(Pic p, int box) throws IOException {
        double k = Math.min(1.0, box / (double) Math.max(p.width, p.height));
        BufferedImage out = new BufferedImage((int) Math.max(1, Math.round(p.width * k)), (int) Math.max(1, Math.round(p.height * k)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(ImageIO.read(new ByteArrayInputStream(p.file)), 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    // ---- print lab (FujiPub): the answer's Status.Code tells success (200) from failure

    private JSONObject fujiPub(Req r, String method) throws Exception {
        // Every failure on the print lab paths is returned as a JSON body rather than thrown.
        // handle therefore sends it with HTTP 200, and the client must read Status.Code to tell
        // success from failure.
        if (!("ApiKey=" + FUJIPUB_API_KEY).equals(r.auth)) return status(401, "Invalid API key");
        Matcher m = Pattern.compile("Orders/([^/]+)/(checkout/)?").matcher(method);
        if (method.equals("Catalogs/MailOrder")) {
            JSONArray products = new JSONArray();
            for (Object[] p : PRODUCTS) {
                String code = (String) p[0];
                products.put(new JSONObject().put("Name", p[1]).put("Description", p[1] + " glossy print").put("UnitPrice", p[2]).put("ProductCode", code)
                        .put("Assets", new JSONArray().put(new JSONObject().put("Type", "Marketing").put("Url", url + "/spa/assets/" + code.substring(6) + ".png"))));
            }
            return status(200, "OK").put("Catalog", new JSONObject().put("GenerationDateTime", catalogDate).put("Products", products));
        } else if (method.equals("Orders") && r.method.equals("POST")) {
            return priceOrder(new JSONObject(r.body), String.valueOf(nextId++));
        } else if (!m.matches()) {
            return status(404, "Not found");
        } else if (!orders.containsKey(m.group(1))) {
            return status(4404, "No such order");
        } else if (r.method.equals("GET")) {
            return status(200, "OK").put("Order", orders.get(m.group(1)));
        } else if (placedOrders.contains(m.group(1))) {
            return status(4600, "The order has already been placed");
        } else if (m.group(2) == null) {
            return priceOrder(new JSONObject(r.body), m.group(1));
        }
        JSONObject order = orders.get(m.group(1)), pay = new JSONObject(r.body);
        for (String key : new String[] {"CardNumber", "ExpDate", "SecurityCode"}) {
            if (pay.optString(key).isEmpty()) return status(4000, "Payment information is incomplete");
        }
        if (!(Math.abs(pay.optDouble("TotalPrice") - order.getDouble("Total")) < 0.005)) return status(4001, "The payment does not match the order total");
        if (!acceptPayments) return status(4002, "The card was declined");
        placedOrders.add(m.group(1));
        return status(200, "OK").put("OrderID", m.group(1));
    }

    private static JSONObject status(int code, String description) throws Exception {
        return new JSONObject().put("Status", new JSONObject().put("Code", code).put("Description", description));
    }

    /** Checks and prices the order from the catalog, and stores it under the id. */
    private JSONObject priceOrder(JSONObject in, String id) throws Exception {
        JSONObject ship = in.optJSONObject("ShipTo"), bill = in.optJSONObject("BillTo");
        if (incomplete(ship, "FirstName", "LastName", "Line1", "City", "State", "PostalCode", "Country")) return status(4100, "The shipping address is incomplete");
        if (incomplete(bill, "FirstName", "LastName", "Line1", "City", "State", "PostalCode", "Country", "Email", "Phone")) return status(4200, "The billing address is incomplete");
        for (JSONObject a : new JSONObject[] {ship, bill}) {
            if (!a.getString("Country").equals("US") || !a.getString("PostalCode").matches("\\d{5}(-\\d{4})?")) return status(4300, "Addresses must be in the US, with a valid ZIP code");
        }
        JSONArray lines = in.optJSONArray("Lines"), priced = new JSONArray();
        if (lines == null || lines.length() == 0) return status(4500, "The order has no prints");
        double subtotal = 0;
        int prints = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            Object[] product = null;
            for (Object[] p : PRODUCTS) if (p[0].equals(line.optString("ProductCode"))) product = p;
            int quantity = line.optInt("Quantity");
            // HiResUrl only has to be non-empty; this stub never fetches it. At the next step,
            // PreviewUrl is always set to an empty string.
            if (product == null || quantity < 1 || line.optString("HiResUrl").isEmpty()) return status(4501, "Line " + (i + 1) + " is not a valid print");
            subtotal += (Double) product[2] * quantity;
            prints += quantity;
            priced.put(new JSONObject(line.toString()).put("UnitPrice", product[2]).put("DisplayName", product[1] + " Print").put("PreviewUrl", ""));
        }
        // Shipping is 1.99 plus 0.10 per print. Tax uses only the three states in TAX_RATES; any
        // other state is taxed at 0. For example, two 4x6 prints shipped to CA give a subtotal of
        // 0.58, shipping cents(2.19) = 2.19, tax cents(0.04205) = 0.04, and a total of 2.81.
        double shipping = cents(1.99 + 0.10 * prints), tax = cents(subtotal * TAX_RATES.getOrDefault(ship.getString("State").toUpperCase(), 0.0));
        JSONObject order = new JSONObject().put("OrderID", id).put("BillTo", bill).put("ShipTo", ship).put("Lines", priced)
                .put("SubTotal", cents(subtotal)).put("Tax", tax).put("Shipping", shipping).put("Total", cents(subtotal + tax + shipping));
        orders.put(id, order);
        JSONObject result = status(200, "OK");
        for (String key : new String[] {"OrderID", "SubTotal", "Tax", "Shipping", "Total"}) result.put(key, order.get(key));
        return result;
    }

    private static boolean incomplete(JSONObject address, String... keys) {
        if (address == null) return true;
        for (String key : keys) if (address.optString(key).trim().isEmpty()) return true;
        return false;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
