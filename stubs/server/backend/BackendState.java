// A stand-in replacement of the app's backend, for local runs and tests: the in-memory state
// (users, SMS verifications, campaigns, driver-campaigns, sessions, route points, chat, images,
// news, notifications) and the API actions computed from it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class BackendState {

    /** An API error: the reply carries code, message and (optionally) a results object. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonObject results;

        ApiError(int code, String message, JsonObject results) {
            super(message);
            this.code = code;
            this.results = results;
        }
    }

    // Messages shown to the driver (Russian, as the app's own texts).
    static final String MODERATOR_NAME = "Модератор";
    static final String M_AUTH = "Необходима авторизация", M_TOKEN = "Сессия устарела, войдите снова",
            M_BLOCKED = "Пользователь заблокирован", M_PHONE = "Укажите номер телефона",
            M_SMS_LIMIT = "Превышен лимит SMS на сегодня", M_VERIFY = "Неизвестный запрос подтверждения",
            M_USED = "Код уже использован", M_TRIES = "Превышено число попыток, запросите новый код",
            M_WRONG = "Неверный код подтверждения", M_PHONE_TAKEN = "Этот номер уже зарегистрирован",
            M_NO_CAMPAIGN = "Кампания не найдена", M_NOT_READY = "Кампания недоступна для принятия",
            M_OVERLAP = "Даты кампании пересекаются с кампанией ", M_NOT_ACCEPTED = "Кампания не принята",
            M_NO_CANCEL = "Кампанию нельзя отменить", M_NOT_ACTIVE = "Кампания не активна",
            M_SESSION = "Сессия закрыта или не найдена", M_PHOTO = "Отправьте фотографию автомобиля",
            M_GPS = "Некорректные данные GPS";

    static final int MODERATOR_ID = 1000000, MAX_WRONG_CODES = 3, MAX_SMS_PER_DAY = 20;
    static final long GAP_MS = 5 * 60 * 1000L;
    static final String NOPHOTO = "/images/nophoto.png", NOPHOTO_MINI = "/images/mini/nophoto.png";
    /** A 1x1 grey PNG, served as nophoto.png. */
    static final byte[] NOPHOTO_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
    static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("auth", "verify-Phone", "verify-Change-Phone",
            "check-Sms-Status", "get-Profile", "change-Profile", "city", "get-Campaign-List", "get-My-Campaign-List",
            "find-Campaign", "accept-Campaign", "cancel-Campaign", "synch-campaign", "Start-Session", "update-Lat-Lng",
            "finish-Session", "get-Sessions", "get-Route-Points", "send-Message", "upload-Image", "listen-Chat",
            "get-News", "get-Notifications"));
    static final String[] PROFILE_FIELDS = {"first_name", "last_name", "middle_name", "mail", "brand", "model",
            "reg_number", "color", "type", "city", "year"};

    static final class User {
        int id;
        String phone, token, pushToken, registerDate, photo = NOPHOTO, photoMini = NOPHOTO_MINI;
        boolean finished, blocked;
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    static final class Sms {
        int id, wrong;
        String phone, code;
        Integer userId; // set for a phone change
        boolean used;
        long time;
    }

    static final class Dc {
        long id, campaignId;
        int userId;
        String status = "wait", cancelReason, updateAt;
        double traveled, earned, paiding;
        boolean waitPhoto;
    }

    static final class Sess {
        long id, dcId;
        String start, end;
        double traveled, earned;
        final List<Point> route = new ArrayList<>();
        final Set<Long> times = new HashSet<>();
    }

    static final class Point {
        long id, time;
        double lat, lng;
        int stopover;
    }

    static final class Msg {
        long id, dcId;
        int senderId, receiverId;
        String text, insertAt, micro, senderName, senderPhoto, senderMini;
        final List<String> attached = new ArrayList<>();
    }

    private final String dataPath;
    private final SecureRandom random = new SecureRandom();
    private volatile String base = "https://127.0.0.1:" + BackendServer.DEFAULT_PORT;
    private boolean stopped;
    private int generation, userSeq, smsSeq, imageSeq;
    private long dcSeq, sessSeq, pointSeq, msgSeq, lastMicro;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Sms> sms = new LinkedHashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<Long, JsonObject> campaigns = new LinkedHashMap<>();
    private final Map<Long, Dc> dcs = new LinkedHashMap<>();
    private final Map<Long, Sess> sessions = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<Integer, String> imageUrls = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>(), minis = new HashMap<>();
    private JsonArray cities, news, notifications;

    BackendState(String dataPath) {
        this.dataPath = dataPath;
        reset();
    }

    // ------------------------------------------------------------------ state, data file, images

    synchronized void reset() {
        generation++;
        userSeq = smsSeq = imageSeq = 0;
        dcSeq = sessSeq = pointSeq = msgSeq = 0;
        for (Map<?, ?> m : Arrays.asList(users, sms, outbox, campaigns, dcs, sessions, imageUrls, images, minis)) m.clear();
        messages.clear();
        images.put("nophoto.png", NOPHOTO_PNG);
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("backend: cannot read data file " + dataPath + ": " + e, e);
        }
        cities = arr(data, "cities");
        news = arr(data, "news");
        notifications = arr(data, "notifications");
        for (JsonElement e : arr(data, "campaigns")) campaigns.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        if (data.has("images")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("images").entrySet()) {
                byte[] bytes = Base64.getDecoder().decode(e.getValue().getAsString());
                images.put(e.getKey(), bytes);
                minis.put(e.getKey(), thumbnail(bytes));
            }
        }
        notifyAll(); // held polls answer "nothing new"
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key).deepCopy() : new JsonArray();
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    synchronized void started(String base) {
        this.base = base;
        stopped = false;
    }

    /** Absolute URL for a server-relative one ("/images/..."); others are kept. */
    String url(String u) {
        return u != null && u.startsWith("/") ? base + u : u;
    }

    synchronized byte[] image(String name, boolean mini) {
        byte[] b = mini ? minis.get(name) : null;
        return b != null ? b : images.get(name);
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A smaller copy of an image (longest side 200 px), or the bytes themselves when not decodable. */
    static byte[] thumbnail(byte[] bytes) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null || Math.max(src.getWidth(), src.getHeight()) <= 200) return bytes;
            double k = 200.0 / Math.max(src.getWidth(), src.getHeight());
            int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, "jpg", out) ? out.toByteArray() : bytes;
        } catch (Throwable t) {
            return bytes;
        }
    }

    private int storeImage(Multipart.Part p) {
        int id = ++imageSeq;
        String name = id + ".jpg";
        images.put(name, p.data);
        minis.put(name, p.mini != null ? p.mini : p.data);
        imageUrls.put(id, "/images/" + name);
        return id;
    }

    // ------------------------------------------------------------------ dispatch and helpers

    static ApiError err(int code, String message) {
        return new ApiError(code, message, null);
    }

    /** Runs one action; returns its results (object, array or null) or throws ApiError. */
    JsonElement handle(String action, JsonObject data, List<Multipart.Part> files) {
        if (!ACTIONS.contains(action)) throw err(2, "Unknown action: " + action);
        for (Multipart.Part p : files) p.mini = thumbnail(p.data); // outside the lock
        if (action.equals("listen-Chat")) return listenChat(data);
        synchronized (this) {
            if (action.equals("auth")) return auth(data);
            if (action.startsWith("verify-")) return verify(data, action.equals("verify-Change-Phone"));
            User u = requireUser(data);
            switch (action) {
                case "check-Sms-Status": return checkSmsStatus(data);
                case "get-Profile": return authInfo(u);
                case "change-Profile": return changeProfile(u, data, files);
                case "city": return cities.deepCopy();
                case "get-Campaign-List": return campaignList(u);
                case "get-My-Campaign-List": return myCampaignList(u);
                case "find-Campaign": return campaignJson(campaign(num(data, "id")), dcOf(u, num(data, "id")));
                case "accept-Campaign": return acceptCampaign(u, data);
                case "cancel-Campaign": return cancelCampaign(u, data);
                case "synch-campaign": return synchCampaign(u, data);
                case "Start-Session": return startSession(u, data);
                case "update-Lat-Lng": return updateLatLng(u, data);
                case "finish-Session": return finishSession(u, data);
                case "get-Sessions": return getSessions(u, data);
                case "get-Route-Points": return getRoutePoints(u, data);
                case "send-Message": return sendMessage(u, data);
                case "upload-Image": return uploadImage(files);
                case "get-News": return newestFirst(news.deepCopy());
                default: return newestFirst(notifications.deepCopy()); // get-Notifications
            }
        }
    }

    private User requireUser(JsonObject data) {
        JsonElement ue = data.get("user");
        if (ue == null || !ue.isJsonObject()) throw err(7, M_AUTH);
        User u;
        try {
            u = users.get((int) num(ue.getAsJsonObject(), "id"));
        } catch (ApiError e) {
            u = null;
        }
        if (u != null && u.blocked) throw err(13, M_BLOCKED);
        String token = str(ue.getAsJsonObject(), "auth_token");
        if (u == null || token == null || !token.equals(u.token)) throw err(7, M_TOKEN);
        return u;
    }

    static long num(JsonObject o, String key) {
        try {
            return o.get(key).getAsJsonPrimitive().getAsLong();
        } catch (RuntimeException e) {
            throw err(2, "Missing or bad parameter: " + key);
        }
    }

    /**
     * Sorts a list in place into the order the app reads its stored rows: highest id (the app's
     * _id) first, then highest driver_campaign_id.
     */
    private static JsonArray newestFirst(JsonArray rows) {
        rows.asList().sort(Comparator.comparingLong((JsonElement e) -> num(e.getAsJsonObject(), "id"))
                .thenComparingLong(e -> e.getAsJsonObject().has("driver_campaign_id") ? num(e.getAsJsonObject(), "driver_campaign_id") : 0)
                .reversed());
        return rows;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private JsonObject photo(String original, String mini) {
        return obj("original", url(original), "mini", url(mini));
    }

    private static double round(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    // ------------------------------------------------------------------ auth and profile

    private JsonElement auth(JsonObject data) {
        String phone = str(data, "phone");
        if (phone == null || phone.trim().isEmpty()) throw err(3, M_PHONE);
        User existing = userByPhone(phone);
        if (existing != null && existing.blocked) throw err(13, M_BLOCKED);
        return obj("sms_verify_id", sendSms(phone, null).id);
    }

    private Sms sendSms(String phone, Integer userId) {
        long now = System.currentTimeMillis();
        int today = 0;
        for (Sms s : sms.values()) if (s.phone.equals(phone) && now - s.time < 24 * 3600 * 1000L) today++;
        if (today >= MAX_SMS_PER_DAY) throw err(14, M_SMS_LIMIT);
        Sms s = new Sms();
        s.id = ++smsSeq;
        s.phone = phone;
        s.userId = userId;
        s.code = String.format("%04d", random.nextInt(10000));
        s.time = now;
        sms.put(s.id, s);
        outbox.put(phone, s.code);
        // This stub sends no SMS: the code only goes to the log and to the outbox map that
        // lastSmsCode reads, while the real backend that issues an sms_verify_id delivers the code
        // to the phone.
        BackendServer.log("SMS to " + phone + ": " + s.code);
        return s;
    }

    private JsonElement verify(JsonObject data, boolean changePhone) {
        Sms s = sms.get((int) num(data, "verify_id"));
        if (s == null) throw err(2, M_VERIFY);
        User target = s.userId != null ? users.get(s.userId) : changePhone ? requireUser(data) : null;
        User byPhone = userByPhone(s.phone);
        if ((target != null && target.blocked) || (byPhone != null && byPhone.blocked)) throw err(13, M_BLOCKED);
        if (s.used) throw err(6, M_USED);
        if (s.wrong >= MAX_WRONG_CODES) throw err(5, M_TRIES);
        if (!s.code.equals(str(data, "code"))) {
            s.wrong++;
            throw err(4, M_WRONG);
        }
        if (target != null) { // phone change
            if (byPhone != null && byPhone != target) throw err(8, M_PHONE_TAKEN);
            s.used = true;
            target.phone = s.phone;
            return obj("act", "change", "user", authInfo(target));
        }
        s.used = true;
        User u = byPhone;
        String act = u == null ? "register" : "auth";
        if (u == null) {
            u = new User();
            u.id = ++userSeq;
            u.phone = s.phone;
            u.registerDate = now();
            users.put(u.id, u);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        u.token = token.toString();
        return obj("act", act, "user", authInfo(u));
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private JsonElement checkSmsStatus(JsonObject data) {
        Sms s = sms.get((int) num(data, "verify_id"));
        if (s == null) throw err(2, M_VERIFY);
        return obj("status", s.used ? "verified" : "delivered");
    }

    private JsonObject authInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        put(o, "phone", u.phone);
        for (Map.Entry<String, String> f : u.fields.entrySet()) put(o, f.getKey(), f.getValue());
        put(o, "push_token", u.pushToken);
        put(o, "register_date", u.registerDate);
        o.add("photo", photo(u.photo, u.photoMini));
        double traveled = 0, earned = 0, paid = 0;
        int performed = 0, failed = 0;
        for (Dc d : dcs.values()) {
            if (d.userId != u.id) continue;
            traveled += d.traveled;
            earned += d.earned;
            paid += d.paiding;
            if (d.status.equals("done") || d.status.equals("finished")) performed++;
            if (d.status.equals("cancel")) failed++;
        }
        for (Map.Entry<String, JsonElement> e : obj("balance", round(paid),
                "rating", performed + failed == 0 ? 0f : 5f * performed / (performed + failed),
                "traveled", round(traveled), "earned", round(earned), "performed", performed, "failed", failed,
                "register_is_finished", u.finished ? 1 : 0, "auth_token", u.token, "is_block", u.blocked ? 1 : 0).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    private JsonElement changeProfile(User u, JsonObject data, List<Multipart.Part> files) {
        JsonObject r = new JsonObject();
        r.addProperty("sms_verify_id", 0);
        if (!files.isEmpty()) { // (c) profile photo upload, part "photo"
            int id = storeImage(files.get(0));
            u.photo = "/images/" + id + ".jpg";
            u.photoMini = "/images/mini/" + id + ".jpg";
        } else {
            JsonElement ude = data.get("userData");
            if (ude == null || !ude.isJsonObject()) throw err(2, "Missing parameter: userData");
            JsonObject ud = ude.getAsJsonObject();
            if (ud.has("role")) { // (b) push token update
                if (str(ud, "push_token") != null) u.pushToken = str(ud, "push_token");
            } else { // (a) profile form
                for (String f : PROFILE_FIELDS) if (str(ud, f) != null) u.fields.put(f, str(ud, f));
                String phone = str(ud, "phone");
                if (phone != null && !phone.isEmpty() && !phone.equals(u.phone)) {
                    if (userByPhone(phone) != null) throw err(8, M_PHONE_TAKEN);
                    r.addProperty("sms_verify_id", sendSms(phone, u.id).id);
                }
                u.finished = true;
            }
        }
        r.add("photo", photo(u.photo, u.photoMini));
        return r;
    }

    private JsonElement uploadImage(List<Multipart.Part> files) {
        JsonObject fl = new JsonObject();
        JsonArray errors = new JsonArray();
        for (Multipart.Part p : files) {
            if (p.data.length > 0) {
                int id = storeImage(p);
                fl.addProperty(String.valueOf(id), url(imageUrls.get(id)));
                continue;
            }
            errors.add(obj("name", p.filename, "code", 3, "message", "empty file"));
        }
        return obj("files", fl, "errors", errors);
    }

    // ------------------------------------------------------------------ campaigns

    private Dc dcOf(User u, long campaignId) {
        for (Dc d : dcs.values()) if (d.userId == u.id && d.campaignId == campaignId) return d;
        return null;
    }

    private Dc ownDc(User u, long dcId) {
        Dc d = dcs.get(dcId);
        if (d == null || d.userId != u.id) throw err(2, M_NO_CAMPAIGN);
        return d;
    }

    private JsonObject campaign(long id) {
        JsonObject c = campaigns.get(id);
        if (c == null) throw err(2, M_NO_CAMPAIGN);
        return c;
    }

    /** A campaign of the data file merged with this driver's driver-campaign row, if any. */
    private JsonObject campaignJson(JsonObject c, Dc d) {
        JsonObject o = c.deepCopy();
        for (String k : new String[]{"photo", "variant"}) {
            JsonObject p = o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
            o.add(k, photo(p.has("original") ? p.get("original").getAsString() : NOPHOTO,
                    p.has("mini") ? p.get("mini").getAsString() : NOPHOTO_MINI));
        }
        if (!o.has("description")) o.addProperty("description", "");
        o.remove("cancel_reason");
        if (d != null) {
            o.addProperty("status", d.status);
            put(o, "cancel_reason", d.cancelReason);
            put(o, "update_at", d.updateAt);
        }
        Dc z = d != null ? d : new Dc();
        o.addProperty("driver_campaign_id", z.id);
        o.addProperty("traveled", round(z.traveled));
        o.addProperty("earned", round(z.earned));
        o.addProperty("no_paid", round(z.earned - z.paiding));
        o.addProperty("paiding", round(z.paiding));
        o.addProperty("wait_photo", z.waitPhoto ? 1 : 0);
        return o;
    }

    private JsonElement campaignList(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject c : campaigns.values()) {
            if ("ready_to_accept".equals(str(c, "status")) && dcOf(u, c.get("id").getAsLong()) == null) a.add(campaignJson(c, null));
        }
        return a;
    }

    private JsonElement myCampaignList(User u) {
        JsonArray a = new JsonArray();
        for (Dc d : dcs.values()) if (d.userId == u.id) a.add(campaignJson(campaigns.get(d.campaignId), d));
        return newestFirst(a);
    }

    private static boolean isOpen(Dc d) {
        return !d.status.equals("cancel") && !d.status.equals("done") && !d.status.equals("finished");
    }

    private JsonElement acceptCampaign(User u, JsonObject data) {
        long id = num(data, "campaign_id");
        JsonObject c = campaign(id);
        if (!"ready_to_accept".equals(str(c, "status")) || dcOf(u, id) != null) throw err(9, M_NOT_READY);
        String s1 = str(c, "start_time"), e1 = str(c, "end_time");
        for (Dc d : dcs.values()) {
            if (d.userId != u.id || !isOpen(d)) continue;
            JsonObject o = campaigns.get(d.campaignId);
            String s2 = str(o, "start_time"), e2 = str(o, "end_time");
            if (s1 != null && e1 != null && s2 != null && e2 != null && s1.compareTo(e2) <= 0 && s2.compareTo(e1) <= 0) {
                throw err(11, M_OVERLAP + "\u00ab" + str(o, "name") + "\u00bb");
            }
        }
        Dc d = new Dc();
        d.id = ++dcSeq;
        d.campaignId = id;
        d.userId = u.id;
        d.updateAt = now();
        dcs.put(d.id, d);
        return obj("driver_campaign_id", d.id);
    }

    private JsonElement cancelCampaign(User u, JsonObject data) {
        long id = num(data, "id");
        campaign(id);
        Dc d = dcOf(u, id);
        if (d == null) throw err(2, M_NOT_ACCEPTED);
        if (!isOpen(d)) throw err(3, M_NO_CANCEL);
        setStatus(d, "cancel", str(data, "cancel_reason"));
        return null;
    }

    /** The driver's campaigns among those named whose update_at differs from the one given. */
    private JsonElement synchCampaign(User u, JsonObject data) {
        JsonArray a = new JsonArray();
        JsonElement ts = data.get("campaign_timestamp");
        if (ts == null || !ts.isJsonObject()) return a;
        for (Map.Entry<String, JsonElement> e : ts.getAsJsonObject().entrySet()) {
            JsonObject c = campaigns.get(e.getKey().matches("\\d{1,18}") ? Long.parseLong(e.getKey()) : -1L);
            if (c == null) continue;
            JsonObject merged = campaignJson(c, dcOf(u, c.get("id").getAsLong()));
            String known = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
            if (known == null || !known.equals(str(merged, "update_at"))) a.add(merged);
        }
        return a;
    }

    /** Sets a driver-campaign's status; its open sessions end when it is no longer active. */
    private void setStatus(Dc d, String status, String reason) {
        d.status = status;
        d.cancelReason = reason;
        d.updateAt = now();
        if (!status.equals("active")) closeSessions(d);
    }

    private void closeSessions(Dc d) {
        for (Sess s : sessions.values()) if (s.dcId == d.id && s.end == null) s.end = now();
    }

    // ------------------------------------------------------------------ sessions and points

    private JsonObject sessionJson(Sess s) {
        return obj("id", s.id, "start_time", s.start, "end_time", s.end, "traveled", round(s.traveled),
                "earned", round(s.earned), "driver_campaign_id", s.dcId);
    }

    private static ApiError notActive(Dc d) {
        return new ApiError(12, M_NOT_ACTIVE, obj("status", d.status, "cancel_reason", d.cancelReason == null ? "" : d.cancelReason));
    }

    private JsonElement startSession(User u, JsonObject data) {
        Dc d = ownDc(u, num(data, "driver_campaign_id"));
        if (!d.status.equals("active")) throw notActive(d);
        closeSessions(d);
        Sess s = new Sess();
        s.id = ++sessSeq;
        s.dcId = d.id;
        s.start = now();
        sessions.put(s.id, s);
        return sessionJson(s);
    }

    private JsonElement updateLatLng(User u, JsonObject data) {
        long dcId = num(data, "driver_campaign_id");
        Sess s = sessions.get(num(data, "session_id"));
        Dc d = dcs.get(dcId);
        if (s == null || d == null || d.userId != u.id || s.dcId != dcId) throw err(10, M_SESSION);
        if (!d.status.equals("active")) {
            closeSessions(d);
            throw notActive(d);
        }
        if (s.end != null) throw err(10, M_SESSION);
        if (d.waitPhoto) throw err(15, M_PHOTO);
        JsonElement pe = data.get("points");
        if (pe == null || !pe.isJsonArray()) throw err(2, "Missing parameter: points");
        List<double[]> pts = new ArrayList<>(); // [lat, lng, speed, time, accuracy, seq, bearing, altitude]
        for (JsonElement e : pe.getAsJsonArray()) {
            double lat, lng;
            long time;
            try {
                JsonArray p = e.getAsJsonArray();
                lat = p.get(0).getAsDouble();
                lng = p.get(1).getAsDouble();
                time = p.get(3).getAsLong();
            } catch (RuntimeException ex) {
                throw err(2, "Bad point: " + e);
            }
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw err(16, M_GPS);
            pts.add(new double[]{lat, lng, time});
        }
        JsonObject c = campaigns.get(d.campaignId);
        double cost = c.has("cost_per_unit_base") ? c.get("cost_per_unit_base").getAsDouble() : 0;
        JsonArray stop = new JsonArray(), zones = new JsonArray();
        for (double[] p : pts) {
            long time = (long) p[2];
            zones.add(1);
            if (!s.times.add(time)) { // (session, time) known: not stored again
                stop.add(-1);
                continue;
            }
            Point last = s.route.isEmpty() ? null : s.route.get(s.route.size() - 1);
            Point pt = new Point();
            pt.id = ++pointSeq;
            pt.lat = p[0];
            pt.lng = p[1];
            pt.time = time;
            pt.stopover = last == null || Math.abs(time - last.time) > GAP_MS ? 1 : 0;
            if (pt.stopover == 0) {
                double km = haversineKm(last.lat, last.lng, pt.lat, pt.lng);
                s.traveled += km;
                s.earned += km * cost;
                d.traveled += km;
                d.earned += km * cost;
            }
            s.route.add(pt);
            stop.add(pt.stopover);
        }
        return obj("stopover", stop, "tariff_zone_id", zones,
                "session", obj("traveled", round(s.traveled), "earned", round(s.earned)),
                "total", obj("traveled", round(d.traveled), "earned", round(d.earned)),
                "cost", cost, "no_paid", round(d.earned - d.paiding), "k", 1);
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private Sess ownSession(User u, long id) {
        Sess s = sessions.get(id);
        if (s == null || dcs.get(s.dcId).userId != u.id) throw err(10, M_SESSION);
        return s;
    }

    private JsonElement finishSession(User u, JsonObject data) {
        Sess s = ownSession(u, num(data, "id"));
        if (s.end == null) s.end = now();
        return null;
    }

    private JsonElement getSessions(User u, JsonObject data) {
        Dc d = ownDc(u, num(data, "id"));
        JsonArray a = new JsonArray();
        for (Sess s : sessions.values()) if (s.dcId == d.id && s.end != null) a.add(sessionJson(s));
        return newestFirst(a);
    }

    private JsonElement getRoutePoints(User u, JsonObject data) {
        Sess s = ownSession(u, num(data, "id"));
        List<Point> route = new ArrayList<>(s.route);
        route.sort((a, b) -> Long.compare(a.time, b.time));
        JsonArray a = new JsonArray();
        for (Point p : route) {
            a.add(obj("id", p.id, "latitude", p.lat, "longitude", p.lng, "session_id", s.id, "tariff_zone_id", 1,
                    "driver_campaign_id", s.dcId, "insert_at", date(p.time), "stopover", p.stopover));
        }
        return a;
    }

    // ------------------------------------------------------------------ chat

    private Msg addMessage(Dc d, int sender, String text, String name, String photo, String mini) {
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.dcId = d.id;
        m.senderId = sender;
        m.receiverId = sender == MODERATOR_ID ? d.userId : MODERATOR_ID;
        m.text = text;
        m.senderName = name;
        m.senderPhoto = photo;
        m.senderMini = mini;
        m.insertAt = now();
        lastMicro = Math.max(lastMicro + 1, System.currentTimeMillis() * 1000L);
        m.micro = String.format("%020d", lastMicro);
        messages.add(m);
        notifyAll(); // wakes held listen-Chat polls
        return m;
    }

    private Msg moderatorSays(Dc d, String text) {
        return addMessage(d, MODERATOR_ID, text, MODERATOR_NAME, NOPHOTO, NOPHOTO_MINI);
    }

    private JsonObject messageJson(Msg m) {
        JsonArray att = new JsonArray();
        for (String a : m.attached) att.add(url(a));
        return obj("id", m.id, "message", m.text, "sender_id", m.senderId, "receiver_id", m.receiverId, "status", "new",
                "driver_campaign_id", m.dcId, "insert_at", m.insertAt, "update_at", m.insertAt, "micro_timestamp", m.micro,
                "sender_name", m.senderName, "sender_photo", photo(m.senderPhoto, m.senderMini), "attached", att, "is_push", 0);
    }

    private JsonElement sendMessage(User u, JsonObject data) {
        Dc d = ownDc(u, num(data, "driver_campaign_id"));
        String text = str(data, "message");
        String name = ((u.fields.containsKey("first_name") ? u.fields.get("first_name") : "") + " "
                + (u.fields.containsKey("last_name") ? u.fields.get("last_name") : "")).trim();
        Msg m = addMessage(d, u.id, text == null ? "" : text, name.isEmpty() ? u.phone : name, u.photo, u.photoMini);
        JsonElement att = data.get("attached");
        if (att != null && att.isJsonArray()) {
            for (JsonElement e : att.getAsJsonArray()) {
                String url = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? imageUrls.get(e.getAsInt()) : null;
                if (url != null) m.attached.add(url); // unknown ids are ignored
            }
        }
        if (!m.attached.isEmpty()) d.waitPhoto = false;
        return obj("message_id", m.id);
    }

    private JsonElement listenChat(JsonObject data) {
        long deadline = System.currentTimeMillis() + BackendServer.longPollMillis;
        synchronized (this) {
            Dc d = ownDc(requireUser(data), num(data, "driver_campaign_id"));
            String ts = str(data, "timestamp");
            long after = -1;
            try {
                after = ts == null ? -1 : Long.parseLong(ts.trim());
            } catch (NumberFormatException e) {
                // not one of ours: everything is new
            }
            JsonElement dl = data.get("disableLongPool");
            boolean noWait = dl != null && dl.isJsonPrimitive() && dl.getAsBoolean();
            int gen = generation;
            List<Msg> found = new ArrayList<>();
            while (true) {
                if (gen == generation) for (Msg m : messages) if (m.dcId == d.id && Long.parseLong(m.micro) > after) found.add(m);
                long left = deadline - System.currentTimeMillis();
                if (!found.isEmpty() || noWait || stopped || gen != generation || left <= 0) break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            JsonArray a = new JsonArray();
            for (Msg m : found) a.add(messageJson(m));
            return obj("messages", a, "timestamp", !found.isEmpty() ? found.get(found.size() - 1).micro : ts != null ? ts : String.format("%020d", 0));
        }
    }

    // ------------------------------------------------------------------ moderator controls and accessors

    private Dc dc(long id) {
        Dc d = dcs.get(id);
        if (d == null) throw new IllegalArgumentException("no driver-campaign " + id);
        return d;
    }

    synchronized void moderatorStatus(long dcId, String status, String reason) {
        Dc d = dc(dcId);
        setStatus(d, status, reason);
        moderatorSays(d, "/change_status " + status + (reason == null || reason.isEmpty() ? "" : " " + reason));
    }

    synchronized long moderatorMessage(long dcId, String text) {
        return moderatorSays(dc(dcId), text).id;
    }

    synchronized void requestPhoto(long dcId) {
        Dc d = dc(dcId);
        d.waitPhoto = true;
        moderatorSays(d, "/request_photo");
    }

    synchronized boolean isPhotoRequested(long dcId) {
        return dc(dcId).waitPhoto;
    }

    synchronized void blockUser(int userId) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.blocked = true;
    }

    synchronized String lastSmsCode(String phone) {
        return outbox.get(phone);
    }

    synchronized int userIdByPhone(String phone) {
        User u = userByPhone(phone);
        return u == null ? 0 : u.id;
    }

    synchronized String dcStatus(long dcId) {
        return dc(dcId).status;
    }

    synchronized String dcCancelReason(long dcId) {
        return dc(dcId).cancelReason;
    }

    synchronized List<Long> dcIds(int userId) {
        List<Long> ids = new ArrayList<>();
        for (Dc d : dcs.values()) if (d.userId == userId) ids.add(d.id);
        return ids;
    }

    synchronized List<JsonObject> sessionsOf(long dcId) {
        List<JsonObject> l = new ArrayList<>();
        for (Sess s : sessions.values()) if (s.dcId == dcId) l.add(sessionJson(s));
        return l;
    }

    synchronized List<JsonObject> messagesOf(long dcId) {
        List<JsonObject> l = new ArrayList<>();
        for (Msg m : messages) if (m.dcId == dcId) l.add(messageJson(m));
        return l;
    }
}
