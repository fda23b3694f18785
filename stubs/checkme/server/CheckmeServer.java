/*
 * Stand-in for the Checkme API server (https://api.service.example/cmapi/v2/), which can't be had.
 * A small HTTP server on 127.0.0.1 that answers the 17 POST endpoints the app's ApiRequest calls,
 * keeping its state (users and their points, invite codes, channels, missions and the runs each
 * user has left, sites, beacons, gifts, redeemed exchanges, transaction logs, promotions, mobile
 * numbers and their one-time codes) in memory, seeded from seed.json beside this file. GET /img/..
 * answers a plain one-colour picture for the image addresses the data hands out.
 * Usage: CheckmeServer server = CheckmeServer.start();
 *        System.setProperty("checkme.api", server.url());  // the setting ApiRequest reads
 */
package checkme.server;

import com.alnovik.checkme.util.Checksums;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckmeServer {
    public static final String SEED = "stubs/checkme/server/seed.json";

    /** The whole state: the seed as loaded, changed by the calls (guard with synchronized (data)). */
    public final JSONObject data;
    private final HttpServer http;
    private final Random random = new Random();

    private static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static CheckmeServer start() throws IOException, JSONException {
        return new CheckmeServer(new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8"));
    }

    /** seed: the text of a seed file; its image paths "/img/.." become addresses on this server. */
    public CheckmeServer(String seed) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        data = new JSONObject(seed.replace("\"/img/", "\"http://127.0.0.1:" + http.getAddress().getPort() + "/img/"));
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base address of the API, as ApiRequest joins it with each endpoint. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/cmapi/v2/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        if (path.startsWith("/img/")) {
            out = picture(path);
        } else {
            JSONObject reply;
            try {
                String body = read(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                JSONObject req = type != null && type.startsWith("application/json") ? new JSONObject(body) : form(body);
                synchronized (data) {
                    reply = answer(path.replaceFirst("^/cmapi/v2/", ""), req);
                }
            } catch (Refused e) {
                reply = error(e.code, e.getMessage());
            } catch (JSONException | RuntimeException e) {
                reply = error("9000", "bad request: " + e);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            out = reply.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject answer(String endpoint, JSONObject req) throws Refused, JSONException {
        // Every call is signed as ApiRequest signs it, with one timestamp in date and auth_code.
        if (req.optString("identifier").isEmpty() || !req.optString("auth_code").equals(
                Checksums.hash(Checksums.hash("SALT_PLACEHOLDER") + req.optString("date") + ",SUFFIX_PLACEHOLDER"))) {
            throw new Refused("1000", "the request is not signed");
        }
        JSONObject r = new JSONObject().put("status", true);
        JSONObject app = data.getJSONObject("app");
        switch (endpoint) {
            case "system/preload":
                r.put("mobile_bonus", app.getString("mobile_bonus"));
                boolean old = older(req.optString("app_ver", "0"), app.getString("latest_ver"));
                r.put("need_update", old ? 1 : 0);
                return old ? r.put("update_url", app.getString("update_url")).put("show_msg", app.getString("show_msg")) : r;
            case "user/auth_login":
                return login(req, "user_token", r);
            case "user/login":
                return login(req, "email", r);
            case "user/fb_login":
                return login(req, "fbuid", r);
        }
        JSONObject user = find("users", "account_id", req.optString("account_id"));
        if (user == null) {
            throw new Refused("1001", "unknown account");
        }
        switch (endpoint) {
            case "user/info":
                return r.put("point", user.getString("point")).put("total_point", user.getString("total_point"))
                        .put("invite_code", user.getString("invite_code"));
            case "user/tran_log":
                return r.put("tran_log_list", list(user, "tran_log"));
            case "assign/list":
                return missions(user, r);
            case "assign/commit_batch":
                return commit(user, req.getJSONArray("assign_records"), r);
            case "corp/site":
                return sites(req.optString("site_id"), r);
            case "sensor/list":
                return r.put("ver_id", version("sensor")).put("sensors", copy(data.getJSONArray("sensors"), version("sensor")));
            case "promotion/list":
                return r.put("ver_id", version("promotion")).put("list", data.getJSONArray("promotions"));
            case "gift/list":
                return r.put("ver_id", version("gift")).put("gifts", copy(data.getJSONArray("gifts"), version("gift")));
            case "gift/redeem":
                return redeem(user, req.optString("remote_pid"), r);
            case "user/redeem_record":
                String since = req.has("query_month") ? date(Calendar.MONTH, -req.getInt("query_month")) : "";
                JSONArray records = new JSONArray();
                for (JSONObject e : each(list(user, "exchanges"))) {
                    if (e.getString("cdt").compareTo(since) >= 0) {
                        records.put(e);
                    }
                }
                return r.put("gift_list", records);
            case "user/invite_code":
                String code = req.optString("invite_code");
                JSONObject owner = find("users", "invite_code", code);
                if (user.has("invited_by")) {
                    throw new Refused("1801", "an invite code was already entered");
                } else if (owner == null || owner == user) {
                    throw new Refused("1802", "unknown invite code");
                }
                user.put("invited_by", code);
                award(user, app.getInt("invite_bonus"), "Invite code " + code);
                return r.put("response_msg", "+" + app.getInt("invite_bonus") + " points").put("user_point", user.getString("point"));
            case "user/update/mobile":
                if (user.optBoolean("mobile_confirmed")) {
                    throw new Refused("702", "the mobile number is already certified");
                } else if (!req.optString("mobile").matches("09\\d{8}")) {
                    throw new Refused("1301", "not a mobile number");
                }
                user.put("pending_mobile", req.getString("mobile")).put("otp", String.format(Locale.US, "%04d", random.nextInt(10000)));
                return r.put("otp", user.getString("otp"));
            case "user/confirm/mobile":
                if (!user.has("otp") || !req.optString("mobile").equals(user.getString("pending_mobile"))
                        || !req.optString("otp").equals(user.getString("otp"))) {
                    throw new Refused("1401", "wrong one-time code");
                }
                user.put("mobile", user.remove("pending_mobile")).put("mobile_confirmed", true).remove("otp");
                award(user, app.getInt("mobile_bonus"), "Mobile number certified");
                return r;
        }
        return null;
    }

    /** Logs in by the request field key (also the user's field), signing up an unknown user. */
    private JSONObject login(JSONObject req, String key, JSONObject r) throws Refused, JSONException {
        String id = req.optString(key);
        if (id.isEmpty()) {
            throw new Refused("1101", key + " is missing");
        }
        JSONObject user = find("users", key, id);
        if (user == null) {
            int next = 1001;
            for (JSONObject u : each(data.getJSONArray("users"))) {
                next = Math.max(next, u.getInt("account_id") + 1);
            }
            user = new JSONObject().put(key, id).put("account_id", String.valueOf(next)).put("invite_code", "CM" + next)
                    .put("point", 0).put("total_point", 0);
            data.getJSONArray("users").put(user);
        }
        if (req.has("passwd")) {
            if (user.has("passwd") && !user.getString("passwd").equals(req.getString("passwd"))) {
                throw new Refused("1102", "wrong password");
            }
            user.put("passwd", req.getString("passwd"));
        }
        for (String k : new String[] {"nickname", "gender"}) {
            if (req.has(k)) {
                user.put(k, req.getString(k));
            }
        }
        return r.put("account_id", user.getString("account_id")).put("invite_code", user.getString("invite_code"));
    }

    private JSONObject missions(JSONObject user, JSONObject r) throws JSONException {
        JSONArray channels = new JSONArray();
        int runs = 0;
        for (JSONObject c : each(data.getJSONArray("channels"))) {
            JSONArray list = new JSONArray();
            int reward = 0;
            for (JSONObject m : each(data.getJSONArray("missions"))) {
                if (m.getString("channel_id").equals(c.getString("channel_id"))) {
                    list.put(new JSONObject(m.toString()).put("status", remaining(user, m)).put("ver_id", version("mission"))
                            .put("channel_id_set", new JSONArray().put(c.getString("channel_id"))));
                    reward += m.getInt("reward");
                    runs += user.optJSONObject("done") == null ? 0 : user.getJSONObject("done").optInt(m.getString("id"));
                }
            }
            channels.put(new JSONObject(c.toString()).put("reward", String.valueOf(reward)).put("data", list));
        }
        JSONArray news = new JSONArray();
        for (int i = 0; i < data.getJSONArray("new").length(); i++) {
            news.put(new JSONObject().put("id", data.getJSONArray("new").getString(i)));
        }
        // The version changes with the user's runs, so the app rebuilds its missions after a run.
        return r.put("ver_id", version("mission") + "." + runs).put("new", news).put("data", channels);
    }

    private JSONObject commit(JSONObject user, JSONArray records, JSONObject r) throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject record : each(records)) {
            JSONObject m = find("missions", "id", record.optString("assign_id"));
            String refusal = m == null ? "unknown mission" : remaining(user, m) <= 0 ? "no runs left for this mission" : null;
            if (refusal == null) {
                if (!user.has("done")) {
                    user.put("done", new JSONObject());
                }
                user.getJSONObject("done").put(m.getString("id"), user.getJSONObject("done").optInt(m.getString("id")) + 1);
                award(user, m.getInt("reward"), m.getString("name"));
                list(user, "assign_records").put(record);
            }
            results.put(new JSONObject().put("sync_status", refusal == null).put("sync_message", refusal == null ? "OK" : refusal));
        }
        return r.put("results", results).put("user_point", user.getString("point"));
    }

    private JSONObject sites(String ids, JSONObject r) throws JSONException {
        JSONArray sites = new JSONArray();
        for (JSONObject s : each(data.getJSONArray("sites"))) {
            if (ids.isEmpty() || ("," + ids + ",").contains("," + s.getString("id") + ",")) {
                int reward = 0;
                for (JSONObject m : each(data.getJSONArray("missions"))) {
                    if (m.getJSONArray("available_site_id_set").toString().contains("\"" + s.getString("id") + "\"")) {
                        reward += m.getInt("reward");
                    }
                }
                sites.put(new JSONObject(s.toString()).put("reward", String.valueOf(reward)));
            }
        }
        return r.put("ver_id", version("site")).put("sites", sites);
    }

    private JSONObject redeem(JSONObject user, String pid, JSONObject r) throws Refused, JSONException {
        JSONObject gift = find("gifts", "remote_pid", pid);
        if (gift == null) {
            throw new Refused("5101", "unknown gift");
        } else if (!user.optBoolean("mobile_confirmed")) {
            throw new Refused("5106", "certify your mobile number first");
        } else if (user.getInt("point") < gift.getInt("point_cost")) {
            throw new Refused("5105", "not enough points");
        }
        award(user, -gift.getInt("point_cost"), "Gift: " + gift.getString("name"));
        data.put("serial", data.getInt("serial") + 1);
        JSONObject exchange = new JSONObject().put("gift_remote_pid", pid).put("gift_name", gift.getString("name"))
                .put("cdt", date(Calendar.DATE, 0)).put("expire_date", date(Calendar.DATE, gift.getInt("valid_days")))
                .put("gift_content", String.format(Locale.US, "%s-%06d", pid, data.getInt("serial")))
                .put("img", gift.getString("img")).put("notice_txt", gift.getString("notice_txt")).put("url", gift.optString("url"));
        list(user, "exchanges").put(exchange);
        JSONObject content = new JSONObject().put("id", pid).put("name", gift.getString("name")).put("start_date", exchange.getString("cdt"))
                .put("end_date", exchange.getString("expire_date")).put("serial", exchange.getString("gift_content"));
        return r.put("user_point", user.getString("point")).put("content", new JSONArray().put(content));
    }

    private int remaining(JSONObject user, JSONObject mission) throws JSONException {
        JSONObject done = user.optJSONObject("done");
        return mission.getInt("runs") - (done == null ? 0 : done.optInt(mission.getString("id")));
    }

    private void award(JSONObject user, int points, String comment) throws JSONException {
        user.put("point", user.getInt("point") + points);
        if (points > 0) {
            user.put("total_point", user.getInt("total_point") + points);
        }
        list(user, "tran_log").put(new JSONObject().put("cdt", date(Calendar.DATE, 0)).put("comment", comment)
                .put("point", String.format(Locale.US, "%+d", points)));
    }

    private JSONArray list(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject o : each(data.getJSONArray(table))) {
            if (!value.isEmpty() && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private String version(String table) throws JSONException {
        return data.getJSONObject("versions").getString(table);
    }

    private static JSONArray copy(JSONArray rows, String version) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : each(rows)) {
            out.put(new JSONObject(o.toString()).put("ver_id", version));
        }
        return out;
    }

    private static JSONObject[] each(JSONArray array) throws JSONException {
        JSONObject[] out = new JSONObject[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getJSONObject(i);
        }
        return out;
    }

    private static boolean older(String version, String latest) {
        String[] a = version.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /** Now moved by amount of field, as the app writes dates ("yyyyMMdd HH:mm:ss"). */
    private static String date(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).format(c.getTime());
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("status", false).put("error", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject form(String body) throws IOException, JSONException {
        JSONObject o = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                o.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return o;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A 64x64 picture in one colour taken from its path, so that different images look different. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, (path.hashCode() & 0x7f7f7f) + 0x404040);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
