/*
 * Stand-in for the bookkeeping app's own server, which can't be had. A small HTTP server on
 * 127.0.0.1 that keeps its state in memory, seeded from seed.json beside this file: the users
 * (md5 passwords, Google/Facebook e-mails), each user's cloud backup and synced records, the
 * devices and user states reported to it, and the data the app downloads (ad box height, currency
 * rates, config, keywords, items, replies, daily replies, invoice winning numbers). The register,
 * forgot-password and edit-user pages are plain HTML forms that really create or change a user;
 * /voice/<reply id> answers a short WAV tone of its own pitch for each reply.
 * Usage: NaggingServer server = NaggingServer.start();
 *        System.setProperty("naggingmoney.server", server.url());  // the setting App.setServerPort reads
 */
package naggingmoney.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaggingServer {
    public static final String SEED = "stubs/naggingmoney/server/seed.json";

    /** The seed as loaded, changed by the calls; guard with synchronized (data). */
    public final JSONObject data;
    /** Cloud backups and their times, synced records, reported states: by user id. */
    public final Map<String, byte[]> backups = new HashMap<>();
    public final Map<String, String> backupTimes = new HashMap<>();
    public final Map<String, String> synced = new HashMap<>();
    public final Map<String, String> states = new HashMap<>();
    public final JSONArray devices = new JSONArray();
    private final HttpServer http;

    public static NaggingServer start() throws IOException, JSONException {
        return new NaggingServer(new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8"));
    }

    public NaggingServer(String seed) throws IOException, JSONException {
        data = new JSONObject(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        Map<String, String> req = form(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (post && type != null && type.startsWith("application/x-www-form-urlencoded"))
            req.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        Object out;
        try {
            synchronized (data) {
                out = answer(path, req, post, body);
            }
        } catch (JSONException | RuntimeException e) {
            out = null;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes("UTF-8");
        String mime = path.startsWith("/voice/") ? "audio/wav" : out instanceof byte[] ? "application/zip"
                : out instanceof JSONObject || out instanceof JSONArray ? "application/json; charset=utf-8"
                : out.toString().startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object answer(String path, Map<String, String> req, boolean post, byte[] body) throws JSONException {
        String id = value(req, "id");
        JSONObject user = find("id", id);
        boolean signedIn = user != null && user.getString("password").equals(value(req, "password"));
        switch (path) {
            case "/alive":
                return "ok";
            case "/login":
                user = find("user", value(req, "user").toLowerCase(Locale.ROOT));
                if (user == null)
                    return new JSONObject().put("res", "0");
                if (!user.getString("password").equals(value(req, "pass")))
                    return new JSONObject().put("res", "2");
                return answerUser(user, "1");
            case "/login_social":
                return loginSocial(value(req, "type"), value(req, "email"), value(req, "check"));
            case "/check_social":
                user = social(value(req, "type"), value(req, "email"));
                return user == null ? "" : user.getString("id");
            case "/connect_user":
                if (!signedIn || social(value(req, "type"), value(req, "email")) != null)
                    return "0";
                user.put(value(req, "type"), value(req, "email"));
                return "1";
            case "/register":
                if (!post)
                    return page("註冊帳號", "<input name=user placeholder=帳號><input name=password type=password placeholder=密碼><input name=name placeholder=暱稱>");
                if (value(req, "user").isEmpty() || value(req, "password").length() < 6)
                    return page("帳號不可空白，密碼至少6碼", "");
                if (find("user", value(req, "user").toLowerCase(Locale.ROOT)) != null)
                    return page("帳號已存在", "");
                addUser(value(req, "user").toLowerCase(Locale.ROOT), md5(value(req, "password")), value(req, "name"));
                return page("註冊完成，請回到程式登入", "");
            case "/forget":
                if (!post)
                    return page("忘記密碼", "<input name=user placeholder=帳號><input name=name placeholder=暱稱><input name=new_password type=password placeholder=新密碼>");
                user = find("user", value(req, "user").toLowerCase(Locale.ROOT));
                if (user == null || !user.getString("name").equals(value(req, "name")) || value(req, "new_password").length() < 6)
                    return page("帳號或暱稱不符", "");
                user.put("password", md5(value(req, "new_password")));
                return page("密碼已變更，請回到程式登入", "");
            case "/edit_user":
                if (!signedIn)
                    return page("請先登入", "");
                if (!post)
                    return page("修改帳號資料", "<input type=hidden name=id value=" + id + "><input type=hidden name=password value="
                            + value(req, "password") + "><input name=name value='" + user.getString("name").replace("'", "&#39;")
                            + "'><input name=new_password type=password placeholder=新密碼>");
                user.put("name", value(req, "name"));
                if (value(req, "new_password").length() >= 6)
                    user.put("password", md5(value(req, "new_password")));
                return page("資料已更新", "");
            case "/restore":
                if (!signedIn)
                    return "";
                if (value(req, "action").equals("upload") && post) {
                    backups.put(id, body);
                    backupTimes.put(id, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                    return "ok";
                }
                if (value(req, "action").equals("download"))
                    return backups.containsKey(id) ? backups.get(id) : null;
                return backupTimes.containsKey(id) ? backupTimes.get(id) : "";
            case "/sync":
                if (!signedIn)
                    return "";
                if (post) {
                    synced.put(id, new String(body, StandardCharsets.UTF_8));
                    return "ok";
                }
                return synced.containsKey(id) ? synced.get(id) : "{}";
            case "/device":
                devices.put(new JSONObject(req));
                return "ok";
            case "/user_info":
                states.put(id, value(req, "state"));
                return "ok";
            case "/ad_config":
                return data.getJSONObject("ad");
            case "/currency":
            case "/config":
            case "/keyword":
            case "/item":
            case "/reply":
            case "/reply_daily":
                return data.getJSONArray(path.substring(1));
            case "/winning":
                JSONObject term = data.getJSONObject("winning").optJSONObject(value(req, "term"));
                return term == null ? new JSONObject() : term;
        }
        if (path.startsWith("/voice/"))
            return voice(path.substring("/voice/".length()));
        return null;
    }

    /** type is google or facebook; check is the md5 of the e-mail reversed. */
    private JSONObject loginSocial(String type, String email, String check) throws JSONException {
        if (!(type.equals("google") || type.equals("facebook")) || email.isEmpty()
                || !check.equals(md5(new StringBuilder(email).reverse().toString())))
            return new JSONObject().put("res", "0");
        JSONObject user = social(type, email);
        if (user != null)
            return answerUser(user, "1");
        user = find("user", email.toLowerCase(Locale.ROOT));
        if (user != null) {
            user.put(type, email);
            return answerUser(user, "3");
        }
        user = addUser(email.toLowerCase(Locale.ROOT), md5(String.valueOf(System.nanoTime())), email.replaceAll("@.*", ""));
        user.put(type, email);
        return answerUser(user, "4");
    }

    private JSONObject answerUser(JSONObject user, String res) throws JSONException {
        user.put("login_count", String.valueOf(Integer.parseInt(user.optString("login_count", "0")) + 1));
        JSONObject r = new JSONObject(user.toString());
        return r.put("res", res);
    }

    private JSONObject addUser(String name, String password, String nick) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        int next = 101;
        for (int i = 0; i < users.length(); i++)
            next = Math.max(next, users.getJSONObject(i).getInt("id") + 1);
        JSONObject user = new JSONObject().put("id", String.valueOf(next)).put("user", name).put("name", nick)
                .put("password", password).put("sex", "0").put("role", "1").put("login_count", "0")
                .put("google", "").put("facebook", "");
        users.put(user);
        return user;
    }

    private JSONObject social(String type, String email) throws JSONException {
        return (type.equals("google") || type.equals("facebook")) && !email.isEmpty() ? find(type, email) : null;
    }

    private JSONObject find(String key, String value) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optString(key).equals(value))
                return users.getJSONObject(i);
        return null;
    }

    private static String page(String title, String fields) {
        String form = fields.isEmpty() ? "" : "<form method=post>" + fields + "<button type=submit>送出</button></form>";
        return "<html><head><meta charset=utf-8><title>" + title + "</title></head><body><h3>" + title + "</h3>" + form + "</body></html>";
    }

    /** 0.4 s of a tone whose pitch follows the reply id, as 8 kHz 16-bit mono WAV. */
    private static byte[] voice(String replyId) {
        int rate = 8000, samples = rate * 2 / 5;
        double pitch = 300 + Math.abs(replyId.hashCode() % 20) * 25;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = samples * 2;
        out.write("RIFF".getBytes(), 0, 4);
        le(out, 36 + size, 4);
        out.write("WAVEfmt ".getBytes(), 0, 8);
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write("data".getBytes(), 0, 4);
        le(out, size, 4);
        for (int i = 0; i < samples; i++)
            le(out, (int) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((v >> (8 * i)) & 0xff);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> req, String key) {
        String v = req.get(key);
        return v == null ? "" : v;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty())
            return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
